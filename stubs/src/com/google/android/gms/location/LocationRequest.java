// Stand-in for Google Play services' LocationRequest: the interval, fastest interval and priority
// LocationService sets; LocationClient reads the interval.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long mInterval = 3600000;
	private long mFastestInterval = 600000;
	private int mPriority = PRIORITY_HIGH_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public long getFastestInterval() {
		return mFastestInterval;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public int getPriority() {
		return mPriority;
	}
}
