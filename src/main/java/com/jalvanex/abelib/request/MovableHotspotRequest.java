/*
 * Fetches the collection returned by pois getAllTransient. It converts it with ABEPoiConverter
 * into a list of AbePoiEntity and returns that list as the task result, authenticating with
 * CreditManager's credential on a client built each run.
 */
package com.jalvanex.abelib.request;

import abe.android.entity.ABEPoiConverter;
import abe.android.entity.AbePoiEntity;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.List;

public class MovableHotspotRequest extends RequestTask<List<AbePoiEntity>>{

	private static final String TAG = MovableHotspotRequest.class.toString();
	
	public MovableHotspotRequest(RequestTaskListener<List<AbePoiEntity>> listener) {
		super(listener);
	}

	@Override
	public List<AbePoiEntity> doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		// Conversion runs only after a successful execute(), so a failed call never yields a
		// partial list.
		return ABEPoiConverter.toListABEPoiEntity(service.pois().getAllTransient().execute());
	}

}
