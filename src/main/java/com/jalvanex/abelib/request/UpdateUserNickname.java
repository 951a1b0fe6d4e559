/*
 * Sends a nickname change for the current user to the Abe service as a request task whose result
 * is Void.
 */
package com.jalvanex.abelib.request;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.Abe;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class UpdateUserNickname extends RequestTask<Void> {
	private static final String TAG = UpdateUserNickname.class.toString();

	private String mNickName;
	
	/**
	 * Constructs a new instance of {@link UpdateUserNickname}.
	 * 
	 * @param listener
	 *            The listener.
	 * @param nickName
	 *            The new nickname.
	 */
	public UpdateUserNickname(RequestTaskListener<Void> listener, String nickName) {
		super(listener);
		mNickName = nickName;
	}

	@Override
	public Void doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork mNickName : " + mNickName);
		
		// A new client is built on every call from the credential CreditManager holds at that
		// moment, so setAccountCredential must run before this task.
		Abe.Builder builder = new Abe.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
				CreditManager.getInstance().getAccountCredential());
		
		Abe service = builder.build();
		
		// execute() runs the request synchronously on the calling thread, and any IOException it
		// throws passes straight up.
		return service.users().changenickname(mNickName).execute();
	}

}
