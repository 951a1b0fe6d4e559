// Stand-in for Google Play services' ConnectionResult: the result codes the app switches on and the
// two members LocationService reads from a failed connection.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SERVICE_INVALID = 9;

	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	/** The stand-in has no resolution to offer. */
	public boolean hasResolution() {
		return false;
	}
}
