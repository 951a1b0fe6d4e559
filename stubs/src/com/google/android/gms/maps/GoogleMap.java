// Stand-in for Google Maps' GoogleMap: draws nothing, but keeps its markers, camera, settings and
// listeners. A camera move replaces the camera position at once and tells the
// OnCameraChangeListener. getMarkers() lets tests read what the app put on the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, camera, settings and listeners in memory without drawing anything; the click
 * listeners it stores are never invoked by this stub.
 */
public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private static final float MAX_ZOOM_LEVEL = 21f;

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
	private int mNextMarkerId;
	private boolean mMyLocationEnabled;
	private boolean mTrafficEnabled;
	private Context mContext;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMapClickListener mOnMapClickListener;
	private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;

	GoogleMap() {
	}

	/** The context whose LocationManager answers getMyLocation; set by SupportMapFragment. */
	void setContext(Context context) {
		mContext = context;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + mNextMarkerId++, options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public void clear() {
		mMarkers.clear();
	}

	/** A copy of the markers now on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		// The library's GoogleMap has no getMarkers; it exists only in this stub.
		return new ArrayList<Marker>(mMarkers);
	}

	public void animateCamera(CameraUpdate update) {
		// The camera jumps at once and the listener is called synchronously, where the library
		// animates over time.
		mCameraPosition = update.applyTo(mCameraPosition);
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCameraPosition);
		}
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public float getMaxZoomLevel() {
		// Fixed at 21 here, while the library's value depends on map type and location.
		return MAX_ZOOM_LEVEL;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		mTrafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return mTrafficEnabled;
	}

	/** With the my-location layer on, the device's newest last known fix; otherwise null. */
	public Location getMyLocation() {
		if (!mMyLocationEnabled || mContext == null) {
			return null;
		}
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		mOnMyLocationButtonClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}
}
