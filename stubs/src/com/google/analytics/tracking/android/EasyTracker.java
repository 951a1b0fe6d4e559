// Stand-in for Google Analytics' EasyTracker: the activity start/stop hooks HomeActivity calls do
// nothing, nothing is tracked.
package com.google.analytics.tracking.android;

import android.app.Activity;

public final class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
