/*
 * Map fragment that disables gestures and zoom controls, draws danger markers, and marks the
 * user's position with a rotated icon. refreshUI clears the map, redraws danger markers and moves
 * to the adapter's location. onElementsDrawn then adds the user marker. The user icons live in a
 * static cache of front, back and unknown bitmaps keyed by getFrontOrBack.
 */
package com.jalvanex.abeauto.fragment;

import abe.android.entity.AbePoiEntity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.util.SparseArray;

import com.jalvanex.abelib.util.ABELog;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import dgirard.radar.R;

public class PoiMapWithUserFragment extends AMapFragment{

	private final static String TAG = PoiMapWithUserFragment.class.getCanonicalName(); 
	
	private static final SparseArray<Bitmap> mUserMarkers = new SparseArray<Bitmap>();
	
	@Override
	protected void setUpMapIfNeeded() {
		
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// The map is fetched and configured only once, but the marker caches are checked on
			// every call.
			mMap = getMap();
			mMap.getUiSettings().setAllGesturesEnabled(false);
			mMap.getUiSettings().setZoomControlsEnabled(false);
		}
		createUserMarkers();
		createDangerMarkers();
	}

	@Override
	protected void refreshUI(){
		ABELog.d(TAG, "refreshUI");
		// Clearing removes the user marker too, which onElementsDrawn adds back after the redraw.
		mMap.clear();
		updateDangerMarkers(mAdapter.mLocation);
		updateUILocation(mAdapter.mLocation, mAdapter.mZoomAtFirst);
	}

	@Override
	public void onElementsDrawn(){
		updateUserUIMarker(mAdapter.mLocation, mAdapter.mEntity);
	}

	private void updateUserUIMarker(Location location, AbePoiEntity entity){

		MarkerOptions markerOption = new MarkerOptions();

		// Keys 0, 1 and 3 have bitmaps; any other value leaves the marker with the default map
		// icon and no rotation.
		Bitmap bitmap = mUserMarkers.get(entity.getFrontOrBack()); 
		if(bitmap != null){
			String rotation = entity.getBearing();
			float bearing = 0;
			// A null or empty bearing keeps rotation 0, and the direction string is read only when
			// a bearing is present.
			if(rotation != null && rotation.length() > 0){
				bearing = Float.valueOf(rotation);
				String sens = entity.getSens();
				int sensInt = Integer.valueOf(sens);
				// A direction of -1 turns the icon around; for example, a bearing of 270 becomes
				// (270+180)%360 = 90.
				if(sensInt == -1)
					bearing = (bearing+180)%360;
			}
			Matrix matrix = new Matrix();
			matrix.setRotate(bearing);
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
			markerOption.icon(bitmapDescriptor);
		}
		// Centring the anchor keeps the rotated icon centred on the location.
		markerOption.anchor(0.5f, 0.5f);
		double geoLat = location.getLatitude();
		double geoLng = location.getLongitude();
		LatLng latLg = new LatLng(geoLat, geoLng);
		markerOption.position(latLg);
		mMap.addMarker(markerOption);
	}
	
	/**
	 * Each bitmap is decoded once per process and shared through the static cache.
	 */
	private void createUserMarkers(){
		if(mUserMarkers.get(0) == null){
			mUserMarkers.put(0, BitmapFactory.decodeResource(getResources(), R.drawable.marker_detail_front));
		}
		if(mUserMarkers.get(1) == null){
			mUserMarkers.put(1, BitmapFactory.decodeResource(getResources(), R.drawable.marker_detail_back));
		}
		if(mUserMarkers.get(3) == null){
			mUserMarkers.put(3, BitmapFactory.decodeResource(getResources(), R.drawable.marker_detail_unknown));
		}
	}

}
