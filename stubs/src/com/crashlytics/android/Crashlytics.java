// Stand-in for the Crashlytics crash reporting service: start() does nothing, nothing is reported.
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {

	private Crashlytics() {
	}

	public static void start(Context context) {
	}
}
