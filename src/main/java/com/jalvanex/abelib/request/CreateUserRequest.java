/*
 * Calls users create on the Abe service client with no argument besides the listener. The only
 * caller-specific input is the account credential attached to the client.
 */
package com.jalvanex.abelib.request;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class CreateUserRequest extends RequestTask<Void> {
	
	private static final String TAG = CreateUserRequest.class.toString();

	public CreateUserRequest(RequestTaskListener<Void> listener) {
		super(listener);
	}

	@Override
	public Void doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		// The builder arguments match the other network requests here: an Android-compatible HTTP
		// transport, a Gson JSON factory and CreditManager's shared credential.
		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		return service.users().create().execute();	
	}

}
