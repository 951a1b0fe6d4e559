// Stand-in for Google Play services' GooglePlayServicesUtil: the host service is always present,
// and the error dialog is a plain alert naming the code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services unavailable (" + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
