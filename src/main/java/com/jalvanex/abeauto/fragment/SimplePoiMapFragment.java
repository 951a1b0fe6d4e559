/*
 * Shows a map that can be panned and zoomed but not rotated, and passes each new camera centre to
 * the hosting activity, which onAttach requires to implement Listener.
 */
package com.jalvanex.abeauto.fragment;

import android.app.Activity;

import com.jalvanex.abelib.util.ABELog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Show a map with the danger markers and notify the listener each time the camera moves.
 */
public class SimplePoiMapFragment  extends AMapFragment implements GoogleMap.OnCameraChangeListener {
    private static final String TAG = "CreateNewPoiMapFragment";

    @Override
    public void refreshUI() {
        // Clearing first stops the redrawn markers from stacking on the old ones.
        mMap.clear();
        updateDangerMarkers(mAdapter.mLocation);
        updateUILocation(mAdapter.mLocation, mAdapter.mZoomAtFirst);
    }

    public interface Listener {
        public void onLocationChange(LatLng in_location);
    }

    private Listener mListener;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement Listener.
        mListener = (Listener) activity;
    }

    @Override
    public void onElementsDrawn() {
    }

    @Override
    protected void setUpMapIfNeeded() {

        // The map is fetched and configured only once, but createDangerMarkers runs on every call.
        if (mMap == null) {
            mMap = getMap();

            mMap.getUiSettings().setAllGesturesEnabled(true);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            mMap.setOnCameraChangeListener(this);
        }
        createDangerMarkers();
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        ABELog.d(TAG, "onCameraChange position lat = " + position.target.latitude);
        // Before onAttach there is no listener, so the move is only logged.
        if (mListener != null)
            mListener.onLocationChange(position.target);
    }
}
