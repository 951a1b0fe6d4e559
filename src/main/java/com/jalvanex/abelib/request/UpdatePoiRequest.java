/*
 * Sends a POIEntity4Update through the pois update call of the Abe service client, authenticated
 * with CreditManager's credential, and reports the Void result to the listener. The entity is
 * already in the client model, so unlike POI creation no ABEPoiConverter step is needed.
 */
package com.jalvanex.abelib.request;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.appspot.eileiquio.abe.model.POIEntity4Update;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

/**
 * Update des caracteristiques controlees par l'utilisateur d'une POI
 *
 */
public class UpdatePoiRequest extends RequestTask<Void> {

	private static final String TAG = UpdatePoiRequest.class.toString();
	
	private POIEntity4Update mPoiEntity;

	public UpdatePoiRequest(RequestTaskListener<Void> listener, POIEntity4Update entity) {
		super(listener);
		mPoiEntity = entity;
	}

	@Override
	public Void doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		// Building the client here rather than in the constructor means CreditManager's credential
		// is read only when the task actually runs.
		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		return service.pois().update(mPoiEntity).execute();		
	}

}
