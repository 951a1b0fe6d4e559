/*
 * Creates a POI on the server. The AbePoiEntity passed in is converted by ABEPoiConverter into the
 * client model and sent through the pois create call. The server's ResultCreatePOI becomes the
 * task result.
 */
package com.jalvanex.abelib.request;

import abe.android.entity.ABEPoiConverter;
import abe.android.entity.AbePoiEntity;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.appspot.eileiquio.abe.model.ResultCreatePOI;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class CreateNewPoiRequest extends RequestTask<ResultCreatePOI> {

	private static final String TAG = CreateNewPoiRequest.class.toString();

	/**
	 * Only the reference is kept, so the entity is read when the task runs rather than at
	 * construction.
	 */
	AbePoiEntity mPoiEntity;
	
	public CreateNewPoiRequest(RequestTaskListener<ResultCreatePOI> listener, AbePoiEntity poiEntity) {
		super(listener);
		mPoiEntity =poiEntity;
	}

	@Override
	public ResultCreatePOI doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		// Conversion happens at execution time, so edits made to the entity after construction but
		// before the task runs are included in what is sent.
		return service.pois().create(ABEPoiConverter.fromABEPoiEntity(mPoiEntity)).execute();

	}

}
