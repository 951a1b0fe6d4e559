/*
 * Abstract map fragment that shows POI markers and follows a location. Its host must be an
 * APoiActivity, and setAdapter links a MapAdapter whose change notifications call the subclass's
 * refreshUI. In onActivityCreated, setUpMapIfNeeded runs first, then a POIDrawerHelper is built
 * over the map and a static, shared marker-bitmap table. updateDangerMarkers later asks that
 * helper to redraw, with this fragment as its listener.
 */
package com.jalvanex.abeauto.fragment;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;

import com.jalvanex.abeauto.activity.APoiActivity;
import com.jalvanex.abeauto.adapters.MapAdapter;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.POIDrawerHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import dgirard.radar.R;

public abstract class AMapFragment extends SupportMapFragment implements POIDrawerHelper.POIDrawerHelper_listener {

    private static final String TAG = AMapFragment.class.getCanonicalName();
    /**
     * Passed unchanged to POIDrawerHelper as its distance and count limits.
     */
    private static final int DISPLAY_DISTANCE_LIMIT = 20000;
    private static final int DISPLAY_COUNT_LIMIT = 5;
    protected GoogleMap mMap;
    protected MapAdapter mAdapter;
    private APoiActivity mActivity;
    private DataFragmentObserver mObserver;
    private POIDrawerHelper mPOIDrawerHelper;

    /**
     * Static, so the decoded bitmaps are shared by every instance and kept for the life of the
     * process.
     */
    private static final SparseArray<Bitmap> mDangerMarkers = new SparseArray<Bitmap>();

    public AMapFragment(){
        super();
        mObserver = new DataFragmentObserver();
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host activity is not an APoiActivity.
        mActivity = (APoiActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        if (mMap != null)
            mMap.clear();
        if (mAdapter != null)
            mAdapter.unregisterObserver(mObserver);
        super.onDetach();
    }

    public void setAdapter(MapAdapter adapter) {
        ABELog.d(TAG, "setAdapter");
        mAdapter = adapter;
        // Removes every observer on this adapter, including other fragments' observers, so only
        // this fragment is notified; notifyChanged then triggers refreshUI at once.
        mAdapter.unregisterAll();
        mAdapter.registerObserver(mObserver);
        mAdapter.notifyChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpMapIfNeeded();
        // Built with whatever mMap holds after setUpMapIfNeeded, so the subclass must assign the
        // map there; the limits and the shared marker table go along.
        mPOIDrawerHelper = new POIDrawerHelper(this.mActivity, mMap, mDangerMarkers, DISPLAY_DISTANCE_LIMIT, DISPLAY_COUNT_LIMIT);

        if (mActivity != null)
            mActivity.onInitFragment(this);
    }

    protected void updateDangerMarkers(Location newLocalisation) {
        ABELog.d(TAG, "updateDangerMarkers");
        // Does nothing before onActivityCreated has built the helper or before setAdapter has been
        // called.
        if (mPOIDrawerHelper != null && mAdapter != null)
        {
            mPOIDrawerHelper.setListener(this);
            mPOIDrawerHelper.refreshData(newLocalisation, true);
        }
    }

    protected void updateUILocation(Location location, boolean isMyPosition) {
        ABELog.d(TAG, "updateUILocation");
        double geoLat = location.getLatitude();
        double geoLng = location.getLongitude();
        LatLng latLg = new LatLng(geoLat,geoLng);

        CameraUpdate cu = null;
        // Own position zooms relative to the map's maximum, e.g. a maximum of 21 gives level 14;
        // any other position uses the fixed level 4.
        if (isMyPosition)
            cu = CameraUpdateFactory.newLatLngZoom(latLg, mMap.getMaxZoomLevel() - 7);
        else
            cu = CameraUpdateFactory.newLatLngZoom(latLg, 4);

        mMap.animateCamera(cu);

    }

    // Marker bitmaps keyed by POI type id
    protected void createDangerMarkers() {

        // Each bitmap is decoded only if its key is still empty, so repeated calls and new
        // instances reuse the static table.
        if (mDangerMarkers.get(0) == null)
            mDangerMarkers.put(0, BitmapFactory.decodeResource(getResources(), R.drawable.marker_mobile));
        if (mDangerMarkers.get(1) == null)
            mDangerMarkers.put(1, BitmapFactory.decodeResource(getResources(), R.drawable.marker_fixe));
        if (mDangerMarkers.get(4) == null)
            mDangerMarkers.put(4, BitmapFactory.decodeResource(getResources(), R.drawable.marker_feu));
        if (mDangerMarkers.get(6) == null)
            mDangerMarkers.put(6, BitmapFactory.decodeResource(getResources(), R.drawable.marker_troncon));
        if (mDangerMarkers.get(2) == null)
            mDangerMarkers.put(2, BitmapFactory.decodeResource(getResources(), R.drawable.marker_danger));
        if (mDangerMarkers.get(5) == null)
            mDangerMarkers.put(5, BitmapFactory.decodeResource(getResources(), R.drawable.marker_bouchon));
    }

    protected abstract void setUpMapIfNeeded();
    protected abstract void refreshUI();


    public class DataFragmentObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            ABELog.d(TAG, "DataFragmentObserver onChanged");
            // Invoked on adapter change notifications, including the one sent from setAdapter.
            refreshUI();
        }
    }

}
