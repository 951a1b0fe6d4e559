/*
 * Singleton store for transient hotspots that only grows. setHotspot appends a whole collection
 * and addHotspot appends one point to the same static list, so nothing is replaced and isEmpty is
 * always false. onSaveResult does nothing, so results that come through onSuccess stay in memory
 * only.
 */
package com.jalvanex.abelib.business;

import abe.android.entity.AbePoiEntity;

import android.content.Context;

import com.jalvanex.abelib.util.ABELog;

import java.util.ArrayList;
import java.util.Collection;

public class HotspotTransient extends Hotspot {

	private static final String TAG = "HotspotTransient";

	private static class HotspotMovableHolder {
		private final static HotspotTransient INSTANCE = new HotspotTransient();
	}

	public static HotspotTransient getInstance() {
		return HotspotMovableHolder.INSTANCE;
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private HotspotTransient() {
	}

	@Override
	public void onSaveResult(Context context, String body) {

	}

	@Override
	public String getJsonString() {
		return jsonString;
	}

	@Override
	public Collection<AbePoiEntity> getHotspotCollection() {
		return mHotspots;
	}

	@Override
	public synchronized void setHotspot(Collection<AbePoiEntity> hotspots) {
		if (hotspots != null) {
			// Duplicates are not filtered: passing the same collection twice doubles its entries.
			mHotspots.addAll(hotspots);
		}
	}

	@Override
	public synchronized void setJsonString(String body) {
		jsonString = body;
	}

	private static final Collection<AbePoiEntity> mHotspots = new ArrayList<AbePoiEntity>();
	private static String jsonString = null;

	/**
	 * A null hotspot throws at the first log call, before anything is added.
	 */
	public synchronized void addHotspot(AbePoiEntity hotspot) {
		ABELog.d(TAG, "addHotspot latitude = " + hotspot.getLatitude());
		ABELog.d(TAG, "addHotspot longitude = " + hotspot.getLongitude());
		mHotspots.add(hotspot);
	}
}
