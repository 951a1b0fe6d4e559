// Stand-in for Google Play services' GoogleAuthException: the root of the auth exceptions that
// google-api-client-android's GoogleAccountCredential catches and wraps (GoogleAuthIOException).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException() {
	}

	public GoogleAuthException(String message) {
		super(message);
	}
}
