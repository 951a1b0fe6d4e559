/*
 * Downloads the fixed POI collection through pois getAllFixed. It converts the returned
 * POIEntityCollection with ABEPoiConverter into a list of AbePoiEntity, which becomes the task
 * result handed to the listener on success.
 */
package com.jalvanex.abelib.request;

import abe.android.entity.ABEPoiConverter;
import abe.android.entity.AbePoiEntity;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.appspot.eileiquio.abe.model.POIEntityCollection;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.util.List;

public class FixedHotspotRequest extends RequestTask<List<AbePoiEntity>> {

	private static final String TAG = FixedHotspotRequest.class.toString();

	/**
	 * This field hides the inherited mListener. Both hold the same listener, and RequestTask's
	 * callbacks read the superclass field, not this one.
	 */
	RequestTaskListener<List<AbePoiEntity>> mListener;
	
	public FixedHotspotRequest(RequestTaskListener<List<AbePoiEntity>> listener) {
		super(listener);
		mListener = listener;
	}

	@Override
	public List<AbePoiEntity> doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		POIEntityCollection poiCollection = service.pois().getAllFixed().execute();

		// Whatever ABEPoiConverter returns for the collection is passed on unchanged, with no
		// empty or null check here.
		List<AbePoiEntity> result = ABEPoiConverter.toListABEPoiEntity(poiCollection); 
		return result;
	}

}
