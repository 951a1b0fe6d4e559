// Stand-in for Google Play services' UserRecoverableAuthException: an auth failure the user can
// fix through the intent it carries (google-api-client-android's UserRecoverableAuthIOException
// reads getIntent).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
