/*
 * Fetches a UserEntity through the users get call of the Abe service client, authenticated with
 * CreditManager's account credential, and returns it as the task result.
 */
package com.jalvanex.abelib.request;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.appspot.eileiquio.abe.model.UserEntity;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class GetUserRequest extends RequestTask<UserEntity> {

	private static final String TAG = GetUserRequest.class.toString();
	
	public GetUserRequest(RequestTaskListener<UserEntity> listener) {
		super(listener);
	}

	@Override
	public UserEntity doSpecificWork() throws IOException {
		ABELog.d(TAG, "GetUserRequest");

		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), 
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();

		// The UserEntity is returned as parsed by the client's Gson factory, with no conversion
		// step, unlike the POI list requests.
		return service.users().get().execute();

	}

}
