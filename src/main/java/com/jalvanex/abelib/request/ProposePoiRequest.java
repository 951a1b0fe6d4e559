/*
 * Sends the hash given at construction to the pois stick call of the Abe service client,
 * authenticated with CreditManager's account credential. The Void result or any failure is
 * reported through RequestTask's listener forwarding.
 */
package com.jalvanex.abelib.request;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

/**
 * Propose le hotspot au serveur (stick)
 */
public class ProposePoiRequest extends RequestTask<Void> {

	private static final String TAG = ProposePoiRequest.class.toString();
	
	private String mGeoHash;

	public ProposePoiRequest(RequestTaskListener<Void> listener, String hash) {
		super(listener);
		mGeoHash = hash;
	}

	@Override
	public Void doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		// The client is built on each run, so CreditManager's credential is read when the task
		// executes rather than when the request is created.
		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		return service.pois().stick(mGeoHash).execute();		
	}

}
