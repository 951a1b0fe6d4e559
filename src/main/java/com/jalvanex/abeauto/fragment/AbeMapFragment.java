/*
 * Shows points of interest and the user's position on a Google map, and passes marker, info window
 * and map clicks to the fragment handler cast in onAttach. A MapAdapter reports changes through
 * DataFragmentObserver, which posts an empty message to a main-looper Handler. The handler's
 * refreshUI reads the adapter's location and force flag and calls updateUILocation, which has
 * POIDrawerHelper refresh its markers and then animates the camera. Marker bitmaps live in a
 * static SparseArray shared by every instance; onActivityCreated fills it before building the
 * helper from it. setAdapter must run before onDetach or any refresh, because those read mAdapter
 * without a null check.
 */
package com.jalvanex.abeauto.fragment;

import abe.android.entity.AbePoiEntity;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvanex.abeauto.adapters.MapAdapter;
import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.POIDrawerHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dgirard.radar.R;

public class AbeMapFragment extends ABaseMapFragment implements
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnMyLocationButtonClickListener {

    /********************************************************************************
     * Poi Entity Icons
     ********************************************************************************/
	private static final SparseArray<Bitmap> mMarkers = new SparseArray<Bitmap>();


	/********************************************************************************
	 *
	 * POI display limit
	 * 
	 ********************************************************************************/
	/* POIs farther than this limit are not drawn on the map */
	private static final int DISPLAY_DISTANCE_LIMIT = 50000;

	/* No more than this limit of POIs are drawn on the map */
	private static final int DISPLAY_COUNT_LIMIT = 30;

	private static final String TAG = AbeMapFragment.class.getCanonicalName();

	/**
	 * Null until setUpMapIfNeeded gets it from getMap, and set back to null in onDestroy; each use
	 * below checks it for null first.
	 */
	private GoogleMap mMap;

	/**
	 * setAdapter replaces this with a new instance before registering it, and onDetach unregisters
	 * whichever instance is current.
	 */
	private DataFragmentObserver mObserver = new DataFragmentObserver();
	private MapAdapter mAdapter;
	private AbeMapFragment_EventListener mListener;

	private POIDrawerHelper mPOIDrawerHelper;

	/**
	 * True until the first camera animation after each onCreateView; that first animation uses a
	 * bearing and tilt of 0.
	 */
	private boolean mFirstUpdate = true;


    /**
     * Set once the camera is seen at the default zoom. After that, updateUILocation keeps whatever
     * zoom the camera has. onMyLocationButtonClick clears it so the next update goes back to the
     * default zoom.
     */
    private boolean mMapWasZoomed = false;


    public interface AbeMapFragment_EventListener{
        void onMarkerClick(AbePoiEntity entity);
        void onInfoMarkerClick(AbePoiEntity entity);
        void onMapClick();
    }


	@Override
	public void onAttach(ABaseFragmentHandler fragmentHandler) {
        ABELog.d(TAG, "onAttach");
        try {
            // If the handler does not implement the listener interface, this throws a
            // ClassCastException whose message names the required interface.
            mListener = (AbeMapFragment_EventListener) fragmentHandler;
        } catch (ClassCastException e) {
            throw new ClassCastException(ABaseFragmentHandler.class.getCanonicalName()
                            + " must extends " + getClass().getCanonicalName() + "_EventListener"
            );
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ABELog.d(TAG, "onCreateView");
		View root = super.onCreateView(inflater, container, savedInstanceState);
		// Reset for each new view, so the first camera move on it is flat and north-up.
		mFirstUpdate = true;	
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		ABELog.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// getMap may return null; in that case no listeners, bitmaps or POIDrawerHelper are set
		// up, and later callbacks skip the helper work.
		setUpMapIfNeeded();
		if (mMap != null) {
			// Must run before the helper is built, because the helper receives mMarkers.
			createMarkers();
			mMap.setMyLocationEnabled(true);
			mMap.setTrafficEnabled(true);
			mMap.setOnMarkerClickListener(this);
			mMap.setOnMapClickListener(this);
			mMap.setOnInfoWindowClickListener(this);
            mMap.setOnMyLocationButtonClickListener(this);
			mMap.getUiSettings().setAllGesturesEnabled(true);
			// The helper gets the distance limit of 50000 and the count limit of 30 along with the
			// shared bitmaps.
			mPOIDrawerHelper = new POIDrawerHelper(getFragmentHandler().getApplicationContext(), mMap, mMarkers, DISPLAY_DISTANCE_LIMIT, DISPLAY_COUNT_LIMIT);
		}
	}

	public void setAdapter(MapAdapter adapter) {
        ABELog.d(TAG, "setAdapter");
        mAdapter = adapter;
		mObserver = new DataFragmentObserver();
		mAdapter.registerObserver(mObserver);
		// Forces an immediate refresh, so the map shows the adapter's current state without
		// waiting for its first change.
		mObserver.onChanged();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		ABELog.d(TAG, "onMarkerClick marker = " + marker);
		if (mPOIDrawerHelper != null) {
			// The helper maps the marker id back to its entity; a null entity is not forwarded.
			AbePoiEntity entity = mPOIDrawerHelper.getEntity(marker.getId());
			if (mListener!=null && entity != null) 
				mListener.onMarkerClick(entity);
		}
		// Returning false lets the map run its default marker behaviour: it centres on the marker
		// and opens its info window.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		ABELog.d(TAG, "onInfoWindowClick marker = " + marker);
		if (mPOIDrawerHelper != null) {
			AbePoiEntity entity = mPOIDrawerHelper.getEntity(marker.getId());
			if (mListener!=null && entity != null) 
				mListener.onInfoMarkerClick(entity);
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		ABELog.d(TAG, "onMapClick point = " + point);
		if (mListener != null)
			mListener.onMapClick();
	}

	@Override
	public void onDetach() {
		ABELog.d(TAG, "onDetach");
		mAdapter.unregisterObserver(mObserver);
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		ABELog.d(TAG, "onDestroy unregister observer");
		if (mPOIDrawerHelper != null) {
			mPOIDrawerHelper.reset();
		}
		if (mMap != null) {
			mMap.clear();
			mMap = null;
		}
		// Drops any pending refresh messages, so refreshUI does not run after the map has been
		// cleared.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Fetches the map if it has not already been set.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = getMap();
		}
	}

	/**
	 * First gives the location to POIDrawerHelper, then animates the camera to it.
	 * mMustForceMapToRefresh is cleared at the end even when the location is null, so a forced
	 * refresh is used only once.
	 */
	private void updateUILocation(Location location, boolean forceRefresh) {
		ABELog.d(TAG, "updateUILocation forceRefresh = " + forceRefresh);
		if (location != null) {
			ABELog.e(TAG, "updateUILocation location NOT null = " + location);
			ABELog.d(TAG, "updateUILocation mMapWasZoomed= " + mMapWasZoomed);

			double geoLat = location.getLatitude();
			double geoLng = location.getLongitude();

			LatLng latLg = new LatLng(geoLat, geoLng);
			if (mPOIDrawerHelper != null) {
				mPOIDrawerHelper.refreshData(location, forceRefresh);
			}

			setUpMapIfNeeded();
			if (mMap != null) {
                /* Zoom full only if user has not chosen himself a zoom */
                float wantedZoomLevel = (mMap.getMaxZoomLevel()-7);

                // Example: with a max zoom of 21 the target is 14. If the camera already sits at
                // 14, the flag is set. From then on, a camera at another zoom, say 16 after a
                // pinch, stays at 16.
                if (mMap.getCameraPosition().zoom == wantedZoomLevel) {
                    mMapWasZoomed = true; //map is at the zoom level set here
                }
                else {
                    if (mMapWasZoomed) {
                        //keep user zoom level
                        wantedZoomLevel = mMap.getCameraPosition().zoom;
                    }
                }

				ABELog.d(TAG, "updateUILocation animation with zoom");
				float bearing = location.getBearing();
				// Later updates use the location's bearing and a 30 degree tilt.
				float tilt = 30;
				if (mFirstUpdate) { 
					bearing = 0; // first update, angle is 0
					tilt = 0;
					mFirstUpdate = false;
				}

				CameraPosition cameraPosition = new CameraPosition.Builder().target(latLg).bearing(bearing) //angle
						.zoom(wantedZoomLevel).tilt(tilt).build();

				mMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
			}
		} else 
			ABELog.e(TAG, "updateUILocation location IS null");
		mAdapter.mMustForceMapToRefresh = false;
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			refreshUI();
		}
	};

	private void refreshUI() {
		// While the adapter's resetUI is set, refreshes are skipped entirely.
		if (!mAdapter.resetUI) {
			ABELog.d(TAG, "refreshUI");
			if (mAdapter.mLocation != null) {
				ABELog.d(TAG, "refreshUI adapter location");
				updateUILocation(mAdapter.mLocation, mAdapter.mMustForceMapToRefresh);
			}
			else {
				ABELog.d(TAG, "refreshUI with map location");
				if (mMap != null) {
					// With no adapter location, this falls back to the map's own location and
					// always forces the helper refresh.
					updateUILocation(mMap.getMyLocation(), true);
				}
			}
		}
	}

	private void createMarkers() {
		// Fills keys 0, 1, 2, 4, 5 and 6 only. Because the array is static, each bitmap is decoded
		// once and reused by later instances.
		if (mMarkers.get(0) == null) {
			mMarkers.put(0,
					BitmapFactory.decodeResource(getResources(),
							R.drawable.marker_mobile));
		}
		if (mMarkers.get(1) == null) {
			mMarkers.put(1,
					BitmapFactory.decodeResource(getResources(),
							R.drawable.marker_fixe));
		}
		if (mMarkers.get(4) == null) {
			mMarkers.put(4, BitmapFactory
					.decodeResource(getResources(), R.drawable.marker_feu));
		}
		if (mMarkers.get(6) == null) {
			mMarkers.put(
					6,
					BitmapFactory.decodeResource(getResources(),
							R.drawable.marker_troncon));
		}
		if (mMarkers.get(2) == null) {
			mMarkers.put(2, BitmapFactory.decodeResource(
					getResources(), R.drawable.marker_danger));
		}
		if (mMarkers.get(5) == null) {
			mMarkers.put(5, BitmapFactory
					.decodeResource(getResources(), R.drawable.marker_bouchon));
		}
	}

    /*
    *
    * Called when button to center and update my location is clicked, as a way to come back to current location
    */
    @Override
    public boolean onMyLocationButtonClick() {
        // Clearing the flag makes the next updateUILocation return to the default zoom. Returning
        // false lets the map run its own centring.
        mMapWasZoomed = false;
        return false;
    }


    private class DataFragmentObserver extends DataSetObserver {

		DataFragmentObserver() {}

		@Override
		public void onChanged() {
			ABELog.d(TAG, "DataFragmentObserver onChanged");

			// Only posts a message; the refresh itself runs later on mHandler.
			mHandler.sendEmptyMessage(0);
		}
	}
}
