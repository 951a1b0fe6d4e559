/*
 * Fetches a POI list through pois getMyPOIDeclaration, the same endpoint GetUserPoiAddedRequest
 * calls. It converts the collection with ABEPoiConverter into AbePoiEntity objects returned as the
 * task result, using CreditManager's credential on a per-run client.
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

public class GetUserThankedPoiRequest extends RequestTask<List<AbePoiEntity>> {

	private static final String TAG = GetUserThankedPoiRequest.class.toString();
	
	public GetUserThankedPoiRequest(RequestTaskListener<List<AbePoiEntity>> listener) {
		super(listener);
	}

	@Override
	public List<AbePoiEntity> doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		// If execute() throws, the converter is never reached and the IOException leaves
		// doSpecificWork.
		return ABEPoiConverter.toListABEPoiEntity(service.pois().getMyPOIDeclaration().execute());
	}

}
