/*
 * Draws nearby hotspots as Google Map markers. refreshData decides whether the user has moved far
 * enough, or a refresh is forced, and queues one pass on a shared single-thread executor. That
 * pass measures each fixed and transient hotspot against the saved location. It keeps the nearest
 * fixed ones up to the count limit, plus every transient one in range, then posts a message to a
 * main-looper Handler. updateMapWithPoi clears the map, adds the markers, records marker id to
 * entity for getEntity and notifies the listener. refreshData ignores requests while
 * isUpdatingOverlay is set, from queuing until drawing ends.
 */
package com.jalvanex.abelib.util;

import abe.android.entity.AbePoiEntity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.jalvanex.abelib.R;
import com.jalvanex.abelib.business.HotspotFixed;
import com.jalvanex.abelib.business.HotspotTransient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class POIDrawerHelper {

	private static final String TAG = "POIoverlay";

	/* ============================== MEMBERS ================================ */
	
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Written on the worker thread and read on the main thread in updateMapWithPoi; copy-on-write
	 * iteration walks a snapshot of the list.
	 */
	private final CopyOnWriteArrayList<AbeMarkerOption> mPoiToDrawList = new CopyOnWriteArrayList<AbeMarkerOption>();
	/**
	 * Fixed hotspots in range, keyed by distance in metres and touched only inside the refresh
	 * runnable. Two hotspots at exactly the same float distance share a key, so the later one
	 * replaces the earlier.
	 */
	private final TreeMap<Float, AbeMarkerOption> markerOptionsByDistance = new TreeMap<Float, AbeMarkerOption>();
	/**
	 * Sent as message.what, but handleMessage runs updateMapWithPoi whatever the message holds.
	 */
	private final int REFRESH_DONE = 0;
	/**
	 * Origin of the last queued pass. It is null before the first refreshData and after reset,
	 * which lets the next refreshData clear the distance test.
	 */
	private Location mCurrentLocation;
	private volatile boolean isUpdatingOverlay = false;
	/**
	 * Metres, compared inclusively with distances[0].
	 */
	private final int mDisplayDistanceLimit;
	/**
	 * Caps only fixed hotspots; transient ones in range are added beyond this count.
	 */
	private final int mDisplayCountLimit;
	private final Runnable mRefreshOverlayRunnable;
	private POIDrawerHelper_listener mListener;
	
	
	/**
	 * Filled only by updateMapWithPoi, from the ids of the markers it adds; cleared at the start
	 * of every refresh pass, on the worker thread, so it is synchronized.
	 */
	private final Map<String, AbePoiEntity> mMarkerMap = Collections.synchronizedMap(new HashMap<String, AbePoiEntity>());
	private Context mContext;
	private GoogleMap mMap;
	private SparseArray<Bitmap> mMarkerIcons;

	/* ========================= CONSTRUCTORS ============================= */

	public POIDrawerHelper(Context context, GoogleMap map,
			SparseArray<Bitmap> inMarkers, int displayDistanceLimit,
			int displayCountLimit) {

		super();

		ABELog.d(TAG, "POIDrawerHelper ctrs");

		mMap = map;
		mMarkerIcons = inMarkers;
		mPoiToDrawList.clear();
		mMarkerMap.clear();
		mContext = context;
		mDisplayDistanceLimit = displayDistanceLimit;
		mDisplayCountLimit = displayCountLimit;
		mRefreshOverlayRunnable = new Runnable() {
			@Override
			public void run() {

				ABELog.d(TAG, "mRefreshOverlayRunnable start");
				// Set by refreshData when it queues the pass; stays true until the main thread has
				// drawn the markers or this pass exits early. refreshData ignores calls while it is set.
				isUpdatingOverlay = true;
				// Each pass starts from empty collections so nothing from the previous pass is
				// carried over.
				mPoiToDrawList.clear();
				markerOptionsByDistance.clear();
				mMarkerMap.clear();
				// Read once into a local so a refreshData or reset during the pass cannot move the
				// origin midway.
				Location myLocation = mCurrentLocation;
				if (myLocation != null) {

					// If the fixed collection is null, transient hotspots are skipped too, no
					// message is sent and the map keeps its current markers.
					if (HotspotFixed.getInstance().getHotspotCollection() != null) {

						ABELog.d(TAG, "refreshData fixedHotspots NOT null");
						String markerTitle = mContext
								.getString(R.string.map_snippet_title);
						String unknownRoad = mContext
								.getString(R.string.map_road_name_unknown);

						// Iterates over a new list rather than walking the singleton's collection
						// directly.
						Collection<AbePoiEntity> fixedHotspots = new ArrayList<AbePoiEntity>(
								HotspotFixed.getInstance()
										.getHotspotCollection());
						for (AbePoiEntity abePoi : fixedHotspots) {
							float[] distances = new float[3];
							double dangerLatitude = abePoi.getLatitude();
							double dangerLongitude = abePoi.getLongitude();
							// Only distances[0], the distance in metres, is used; the bearing
							// slots are ignored.
							Location.distanceBetween(
									myLocation.getLatitude(),
									myLocation.getLongitude(), dangerLatitude,
									dangerLongitude, distances);

							// With a limit of 5000, a hotspot 4999.5 m away is kept and one 5000.1
							// m away is dropped.
							if (distances[0] <= mDisplayDistanceLimit) {
								int dangerType = abePoi.getType();

								// with Maps v2 API
								AbeMarkerOption temp = new AbeMarkerOption();
								temp.mMarkerOption = new MarkerOptions();
								temp.mAbePoiEntity = abePoi;

								// A type with no icon gives null here, and the marker then keeps
								// the default Maps icon.
								Bitmap bitmap = mMarkerIcons.get(dangerType);

								if (bitmap != null) {

									BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
											.fromBitmap(bitmap);

									temp.mMarkerOption.icon(bitmapDescriptor);
								}
								// Puts the bottom-centre of the icon on the hotspot, so the pin's
								// tip marks the point.
								temp.mMarkerOption.anchor(0.5f, 1.0f);
								temp.mMarkerOption
										.position(new LatLng(dangerLatitude,
												dangerLongitude));
								// A null or empty road name falls back to the localized
								// unknown-road text.
								String road = unknownRoad;
								if (abePoi.getRoad() != null
										&& abePoi.getRoad().length() != 0) {
									road = abePoi.getRoad();
								}
								temp.mMarkerOption.snippet(road);
								temp.mMarkerOption.title(markerTitle);

								markerOptionsByDistance.put(distances[0], temp);
							}
						}

						int numberOfPOIDisplayed = 0;

						for (Map.Entry<Float, AbeMarkerOption> entry : markerOptionsByDistance
								.entrySet()) {
							// The TreeMap iterates by ascending distance, so this keeps the
							// nearest ones. With a limit of 3 and five fixed hotspots in range,
							// the three closest are added and the loop visits the other two
							// without adding them.
							if (numberOfPOIDisplayed < mDisplayCountLimit) {
								mPoiToDrawList.add(entry.getValue());

								++numberOfPOIDisplayed;
							}
						}

						if (HotspotTransient.getInstance()
								.getHotspotCollection() != null) {

							Collection<AbePoiEntity> movableHotspots = new ArrayList<AbePoiEntity>(
									HotspotTransient.getInstance()
											.getHotspotCollection());

							ABELog.d(TAG,
									"refreshData movableHotspots NOT null");

							for (AbePoiEntity abePoi : movableHotspots) {
								float[] distances = new float[3];
								double dangerLatitude = abePoi.getLatitude();
								double dangerLongitude = abePoi.getLongitude();
								Location.distanceBetween(
										myLocation.getLatitude(),
										myLocation.getLongitude(),
										dangerLatitude, dangerLongitude,
										distances);

								if (distances[0] <= mDisplayDistanceLimit) {

									int dangerType = abePoi.getType();

									// with Maps v2 API
									AbeMarkerOption temp = new AbeMarkerOption();
									temp.mMarkerOption = new MarkerOptions();
									temp.mAbePoiEntity = abePoi;

									Bitmap bitmap = mMarkerIcons.get(dangerType);

									if (bitmap != null) {

										BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
												.fromBitmap(bitmap);

										temp.mMarkerOption.icon(bitmapDescriptor);
									}
									temp.mMarkerOption.anchor(0.5f, 1.0f);
									temp.mMarkerOption.position(new LatLng(
											dangerLatitude, dangerLongitude));
									String road = unknownRoad;
									if (abePoi.getRoad() != null
											&& abePoi.getRoad().length() != 0) {
										road = abePoi.getRoad();
									}
									temp.mMarkerOption.snippet(road);
									temp.mMarkerOption.title(markerTitle);

									// Added in collection order, unsorted and not checked against
									// mDisplayCountLimit; the counter below only feeds the log.
									mPoiToDrawList.add(temp);

									++numberOfPOIDisplayed;

								}
							}
						}

						else {
							ABELog.d(TAG, "refreshData movableHotspots is NULL");
						}

						ABELog.d(TAG, "numberOfPOIDisplayed = "
								+ numberOfPOIDisplayed);

						// Hands drawing to the main looper, since GoogleMap must be used on the UI
						// thread; the flag stays set until updateMapWithPoi finishes.
						Message message = mHandler.obtainMessage();
						message.what = REFRESH_DONE;
						mHandler.sendMessage(message);

					} else {
						ABELog.d(TAG, "refreshData fixedHotspots NULL");
						// Released here because no message will run updateMapWithPoi to release
						// it.
						isUpdatingOverlay = false;
					}
				} else {
					isUpdatingOverlay = false;
				}
			}
		};
	}

	/* =========================== CALLBACKS FOR COMPONENTS =============== */

	public void setListener(POIDrawerHelper_listener listner) {
		mListener = listner;
	}
	
	/**
	 * Returns null for an unknown id, and for every id once the next pass clears the map at its
	 * start.
	 */
	public AbePoiEntity getEntity(String markerId){
		return mMarkerMap.get(markerId);
	}
	
	private void updateMapWithPoi() {

		ABELog.e(TAG, "handleMessage mPoiToDrawList.size = "
				+ mPoiToDrawList.size());

			// GoogleMap.clear removes every marker and shape on the map, not only those this
			// helper added.
			mMap.clear();
			mMarkerMap.clear();

			ABELog.d(TAG, "handleMessage");

			for (AbeMarkerOption abeMarkerOption : mPoiToDrawList) {

				Marker marker = mMap.addMarker(abeMarkerOption.mMarkerOption);

				// Marker ids are assigned by the map, so the lookup key exists only after
				// addMarker.
				mMarkerMap.put(marker.getId(), abeMarkerOption.mAbePoiEntity);
			}
			
			// Cleared before the callback, so a listener that calls refreshData can queue a new
			// pass.
			isUpdatingOverlay = false;
			
			if(mListener != null){
				mListener.onElementsDrawn();
			}
	}

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
	 * message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			updateMapWithPoi();
		}
	};

	/* =========================== OTHER METHODS ======================== */

	public static class AbeMarkerOption {
		public MarkerOptions mMarkerOption;
		public AbePoiEntity mAbePoiEntity;
	}
	
	public void refreshData(Location location, boolean forceRefesh) {

		// Float.MAX_VALUE when either location is missing, so the first call and the first after
		// reset clear the 3000 m threshold.
		float distance = Float.MAX_VALUE;
		if (location != null && mCurrentLocation != null) {
			distance = location.distanceTo(mCurrentLocation);
		}

		ABELog.e(TAG, "refreshData isUpdatingOverlay = " + isUpdatingOverlay);
		ABELog.e(TAG, "refreshData distance = " + distance);
		ABELog.e(TAG, "refreshData forceRefresh = " + forceRefesh);

		// Moving 2500 m without force is ignored; moving 3500 m queues a pass. A call during a
		// pass is dropped even when forced, not deferred.
		if (!isUpdatingOverlay && (distance > 3000 || forceRefesh)) {

			mCurrentLocation = location;
			// Set here as well as in the runnable, so a second call before the executor starts the
			// pass is rejected.
			isUpdatingOverlay = true;
			
			// The executor is static, so passes from all instances run one at a time in submission
			// order.
			executor.execute(mRefreshOverlayRunnable);
		}
	}
	
	public void reset(){
		// Forces the next refreshData past the distance check; the markers already drawn stay on
		// the map.
		mCurrentLocation = null;
	}

	public interface POIDrawerHelper_listener {
		public void onElementsDrawn();
	}
}
