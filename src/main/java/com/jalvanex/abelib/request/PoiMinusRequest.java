/*
 * Sends a hash string to the reputations minus call of the Abe service client, authenticated with
 * CreditManager's credential. The Void outcome is reported through RequestTask's listener
 * forwarding.
 */
package com.jalvanex.abelib.request;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class PoiMinusRequest extends RequestTask<Void> {

	private static final String TAG = PoiMinusRequest.class.toString();
	
	/**
	 * This holds the constructor's poiHash, sent verbatim as the only argument when the task runs.
	 */
	private String mGeoHash;

	public PoiMinusRequest(RequestTaskListener<Void> listener, String poiHash) {
		super(listener);
		mGeoHash = poiHash;
	}

	@Override
	public Void doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		return service.reputations().minus(mGeoHash).execute();		
	}

}
