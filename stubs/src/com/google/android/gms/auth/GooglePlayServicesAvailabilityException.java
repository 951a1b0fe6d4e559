// Stand-in for Google Play services' GooglePlayServicesAvailabilityException: the recoverable auth
// failure caused by the host service itself (google-api-client-android's
// GooglePlayServicesAvailabilityIOException reads getConnectionStatusCode).
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	private final int mConnectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		mConnectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return mConnectionStatusCode;
	}
}
