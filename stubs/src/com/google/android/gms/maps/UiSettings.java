// Stand-in for Google Maps' UiSettings: keeps the gesture and control switches the app sets.
package com.google.android.gms.maps;

/**
 * Only stores these switches, so setting one changes no map behaviour, unlike Google Maps, where
 * they enable or disable user gestures.
 */
public final class UiSettings {

	private boolean mScrollGesturesEnabled = true;
	private boolean mZoomGesturesEnabled = true;
	private boolean mTiltGesturesEnabled = true;
	private boolean mRotateGesturesEnabled = true;
	private boolean mZoomControlsEnabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		mScrollGesturesEnabled = enabled;
		mZoomGesturesEnabled = enabled;
		mTiltGesturesEnabled = enabled;
		mRotateGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return mScrollGesturesEnabled;
	}

	public boolean isZoomGesturesEnabled() {
		return mZoomGesturesEnabled;
	}

	public boolean isTiltGesturesEnabled() {
		return mTiltGesturesEnabled;
	}

	public boolean isRotateGesturesEnabled() {
		return mRotateGesturesEnabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}
}
