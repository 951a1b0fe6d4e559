/*
 * Sends a hash string to the reputations inc call of the Abe service client, authenticated with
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

public class ReputationIncRequest extends RequestTask<Void> {

	private static final String TAG = ReputationIncRequest.class.toString();
	
	/**
	 * This holds the constructor's poiHash, passed verbatim as the only argument of the inc call.
	 */
	private String mGeoHash;

	public ReputationIncRequest(RequestTaskListener<Void> listener, String poiHash) {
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

		return service.reputations().inc(mGeoHash).execute();		
	}

}
