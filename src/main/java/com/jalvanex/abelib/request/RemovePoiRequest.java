/*
 * Sends the geoHash given at construction to the pois delete call of the Abe service client,
 * authenticated with CreditManager's credential. The Void outcome goes to the listener through
 * RequestTask.
 */
package com.jalvanex.abelib.request;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class RemovePoiRequest extends RequestTask<Void> {

	private static final String TAG = RemovePoiRequest.class.toString();
	
	private String mGeoHash;

	public RemovePoiRequest(RequestTaskListener<Void> listener, String geoHash) {
		super(listener);
		mGeoHash = geoHash;
	}

	@Override
	public Void doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		// execute() is synchronous, and an IOException from it propagates out of doSpecificWork
		// uncaught.
		return service.pois().delete(mGeoHash).execute();		
	}

}
