/*
 * Sends the Caillou given at construction to the users caillou call of the Abe service client,
 * signed with CreditManager's account credential. The Void outcome goes back through RequestTask's
 * listener forwarding.
 */
package com.jalvanex.abelib.request;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.appspot.eileiquio.abe.model.Caillou;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class AddCaillouRequest extends RequestTask<Void> {

	private static final String TAG = AddKmRequest.class.toString();
	
	private Caillou mCaillou;

	public AddCaillouRequest(RequestTaskListener<Void> listener, Caillou caillou) {
		super(listener);
		mCaillou = caillou;
	}

	@Override
	public Void doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		// A new transport, JSON factory and client are built on each run, so the credential read
		// here is whichever CreditManager holds when the task executes, not at construction.
		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		return service.users().caillou(mCaillou).execute();		
	}

}
