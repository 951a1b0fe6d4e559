/*
 * Sends the int amount fixed at construction to the users addKms call of the Abe service client,
 * using CreditManager's account credential. Success or failure reaches the caller through
 * RequestTask's listener forwarding.
 */
package com.jalvanex.abelib.request;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class AddKmRequest extends RequestTask<Void> {

	private static final String TAG = AddKmRequest.class.toString();
	
	private int mKmToAdd;

	public AddKmRequest(RequestTaskListener<Void> listener, int kmToAdd) {
		super(listener);
		mKmToAdd = kmToAdd;
	}

	@Override
	public Void doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		// execute() makes the HTTP call synchronously, and an IOException from it leaves
		// doSpecificWork without being caught here.
		return service.users().addKms(mKmToAdd).execute();		
	}

}
