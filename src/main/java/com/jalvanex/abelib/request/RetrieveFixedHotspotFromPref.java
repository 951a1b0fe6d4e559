/*
 * Loads the cached fixed POI list from the default SharedPreferences instead of the network. The
 * JSON stored under DATA_JSON_FIXE_POI is parsed with Gson into a list of AbePoiEntity, pushed
 * into the HotspotFixed singleton and returned as the task result. Short or missing data yields a
 * null result and leaves HotspotFixed untouched.
 */
package com.jalvanex.abelib.request;

import abe.android.entity.AbePoiEntity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvanex.abelib.business.HotspotFixed;
import com.jalvanex.abelib.util.ABELog;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class RetrieveFixedHotspotFromPref extends RequestTask<List<AbePoiEntity>>{

	/**
	 * This is a length threshold in characters: a stored string of 1000 characters or fewer is
	 * treated as absent. For example, the empty default has length 0 and gives a null result,
	 * while a string of 1001 characters is parsed.
	 */
	private static final int MIN_DOWNLOAD_STRING_SIZE_FIXED_HOTSPOT = 1000;
	private static final String TAG = RetrieveFixedHotspotFromPref.class.toString();

	private Context mContext;

	public RetrieveFixedHotspotFromPref(RequestTaskListener<List<AbePoiEntity>> listener, Context context) {
		super(listener);
		mContext = context;
	}

	/**
	 * Get hotspots from prefs and convert the json to a List<AbePoiEntity>
	 * The json is only parsed when it is longer than MIN_DOWNLOAD_STRING_SIZE_FIXED_HOTSPOT
	 */
	@Override
	public List<AbePoiEntity> doSpecificWork() throws IOException {
		ABELog.d(TAG, "doSpecificWork");

		List<AbePoiEntity> result = null;
		
		String data = getFixedHotspotDataInPrefs(mContext);

		ABELog.d(TAG, "data retrieveFixedHotspotFromPref  string : " + data.length());

		if (data.length() > MIN_DOWNLOAD_STRING_SIZE_FIXED_HOTSPOT)
		{
			// An anonymous TypeToken subclass captures the generic element type, so Gson builds
			// AbePoiEntity objects rather than untyped maps.
			Type listType = new TypeToken<List<AbePoiEntity>>(){}.getType();

			// Malformed JSON makes Gson throw an unchecked exception that propagates out of
			// doSpecificWork.
			result = new Gson().fromJson(data, listType);

			if (result != null)
			{
				ABELog.d(TAG, "data retrieveFixedHotspotFromPref result NOT null, size : " + result.size());

				HotspotFixed.getInstance().setHotspot(result);
			}
		}		
		return result;

	}

	/**
	 * Read the data of the fixed POI
	 */
	private String getFixedHotspotDataInPrefs(Context ctx)
	{
		ABELog.d(TAG, "getFixedHotspotDataInPrefs");
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(ctx);

		// The empty-string default keeps data non-null when the key is missing, so the length
		// check above can run.
		String result = prefs.getString("DATA_JSON_FIXE_POI", "");

		return result;
	}	
}
