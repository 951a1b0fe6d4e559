/*
 * Singleton store for fixed hotspots. setHotspot replaces the static collection. onSaveResult
 * writes the given JSON to the default shared preferences under "DATA_JSON_FIXE_POI" on an
 * AsyncTask, away from the caller's thread. The JSON text held by setJsonString is separate and is
 * not touched by the save path.
 */
package com.jalvanex.abelib.business;

import abe.android.entity.AbePoiEntity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.jalvanex.abelib.util.ABELog;

import java.util.Collection;

public class HotspotFixed extends Hotspot {
	private static final String TAG = HotspotFixed.class.toString();

	private static class HotspotFixedHolder {
		private final static Hotspot INSTANCE = new HotspotFixed();
	}

	public static Hotspot getInstance() {
		return HotspotFixedHolder.INSTANCE;
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private HotspotFixed() {
	}

	@Override
	public void onSaveResult(Context context, String body) {

		final Context ctx = context;

		// commit() blocks until the preferences are written, so it runs in doInBackground rather
		// than on the calling thread.
		final AsyncTask<String, Void, Void> saveTask = new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				ABELog.e(TAG, "dataLoaded save in pref");

				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
				final SharedPreferences.Editor prefEditor = preferences.edit();
				prefEditor.putString("DATA_JSON_FIXE_POI", params[0]);
				prefEditor.commit();

				return null;
			}
		};

		saveTask.execute(body);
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
		// A null argument keeps the previous collection.
		if (hotspots != null) {
			mHotspots = hotspots;
		}
	}

	@Override
	public synchronized void setJsonString(String body) {
		jsonString = body;
	}

	private static Collection<AbePoiEntity> mHotspots = null;
	private static String jsonString = null;
}
