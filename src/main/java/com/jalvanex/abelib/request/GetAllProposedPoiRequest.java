/*
 * Fetches the collection returned by pois getAllProposed. It converts it into a list of
 * AbePoiEntity with ABEPoiConverter and returns that list as the task result, using a client built
 * per run with CreditManager's credential.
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

public class GetAllProposedPoiRequest extends RequestTask<List<AbePoiEntity>> {

	private static final String TAG = GetAllProposedPoiRequest.class.toString();
	
	public GetAllProposedPoiRequest(RequestTaskListener<List<AbePoiEntity>> listener) {
		super(listener);
	}

	@Override
	public List<AbePoiEntity> doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		// If execute() throws, nothing is converted and the IOException leaves doSpecificWork
		// unhandled here.
		return ABEPoiConverter.toListABEPoiEntity(service.pois().getAllProposed().execute());
	}

}
