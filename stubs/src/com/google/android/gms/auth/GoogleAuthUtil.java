// Stand-in for Google Play services' GoogleAuthUtil, as google-api-client-android's
// GoogleAccountCredential calls it: the token is the account's name itself, which the local Abe
// server stand-in reads from the bearer token as the caller's email.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		return accountName;
	}

	/** Nothing is cached, so there is nothing to clear. */
	public static void clearToken(Context context, String token)
			throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
	}
}
