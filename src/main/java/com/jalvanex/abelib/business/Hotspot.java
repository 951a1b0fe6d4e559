/*
 * Base class for hotspot (point) stores. Subclasses keep the point collection and its JSON text.
 * The static helpers here share one list of points already alerted across all subclasses.
 * onSuccess stores a received list through setHotspot, then passes its Gson JSON to onSaveResult.
 * isHotspotAlreadySignaled and addNewSignaledHotspot decide whether to alert, and isHotspotPassed
 * counts readings where the distance grows to decide when a point is behind.
 */
package com.jalvanex.abelib.business;

import abe.android.entity.AbePoiEntity;

import android.content.Context;

import com.jalvanex.abelib.util.ABELog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Hotspot {
	private static final String TAG = Hotspot.class.toString();
	private static final long DISTANCE_REPEAT_ALERT = 200;

	/**
	 * A collection that is set but has zero size still counts as not empty.
	 */
	public boolean isEmpty() {
		return getHotspotCollection() == null;
	}

	/**
	 * Counts only points already in the signaled list, comparing each new distance with the last
	 * one stored on the point. For example, with 50 stored and 55 now, the difference is 5, which
	 * is over 3, so the count rises by one. With 40 now, the difference is negative and the count
	 * resets to 0. The result is true only when the count had already reached 10 before this call.
	 */
	public static boolean isHotspotPassed(AbePoiEntity hotspot, float distanceFromHotspot) {
		boolean result = false;

		if (hotspot == null) {
			ABELog.d(TAG, "isHotspotPassed hotspot is NULL");
			result = false;
		} else {
			if (hotspot.getCountTimesDepassed() >= 10) {
				result = true;
			} else {
				if (hotspotAlreadySignaled.contains(hotspot)) {
					float disDiff = distanceFromHotspot - hotspot.getLastAlertDistance();
					hotspot.setLastAlertDistance(distanceFromHotspot);
					ABELog.d(TAG, "isHotspotPassed disDiff=" + disDiff);
					if (disDiff > 3) {
						int times = hotspot.getCountTimesDepassed();
						times++;
						hotspot.setCountTimesDepassed(times);
						ABELog.d(TAG, "isHotspotPassed hotspot.countTimesDepassed = " + hotspot.getCountTimesDepassed());
					} else if (disDiff < 0) {
						if (hotspot.getCountTimesDepassed() <= 10) {
							hotspot.setCountTimesDepassed(0);
						}
					}
				}
			}

		}
		
		return result;

	}

	/**
	 * Lets one repeat alert through: the first call for a signaled point closer than 200 returns
	 * false and marks it as repeated, and later calls return true. Membership uses contains, so it
	 * depends on AbePoiEntity equality.
	 */
	public static boolean isHotspotAlreadySignaled(AbePoiEntity nearestHotspot, float distanceFromDanger) {
		boolean result = false;
		ABELog.d(TAG, "isHotspotAlreadySignaled list size = " + hotspotAlreadySignaled.size());
		result = hotspotAlreadySignaled.contains(nearestHotspot);

		if (result) {
			if (distanceFromDanger < DISTANCE_REPEAT_ALERT) {
				if (nearestHotspot != null && !nearestHotspot.isIsAlertAlreadyRepeat()) {
					result = false;
					nearestHotspot.setIsAlertAlreadyRepeat(true);
				}
			}
		}
		ABELog.d(TAG, "isHotspotAlreadySignaled result = " + result);

		return result;
	}
	
	/**
	 * Skips points already present, so each point is listed at most once.
	 */
	public static void addNewSignaledHotspot(AbePoiEntity nearestHotspot) {
		if (!hotspotAlreadySignaled.contains(nearestHotspot)) {
			hotspotAlreadySignaled.add(nearestHotspot);
		}
	}
	
	/**
	 * A null list is ignored. Save errors are caught and printed, and the list set by setHotspot
	 * stays in place.
	 */
	public void onSuccess(Context ctx, final List<AbePoiEntity> collection) {

		if (collection != null) {
			setHotspot(collection);
			try {
				onSaveResult(ctx, new Gson().toJson(collection));
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
	}

	public abstract void onSaveResult(Context context, String body);

	public abstract String getJsonString();

	public abstract Collection<AbePoiEntity> getHotspotCollection();

	public abstract void setHotspot(Collection<AbePoiEntity> hotspots);
	
	public abstract void setJsonString(String body);
	
	private static List<AbePoiEntity> hotspotAlreadySignaled = new ArrayList<AbePoiEntity>();
}
