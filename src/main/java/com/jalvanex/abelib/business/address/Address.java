/*
 * Network helpers. One reports a misplaced point to a web service. The others forward-geocode a
 * text query into address and location pairs, and reverse-geocode coordinates into an address,
 * road and city. Base URLs come from system properties with fallback defaults. Both geocoding
 * calls block the calling thread, read the whole response into a string and parse it with
 * org.json. The report is sent asynchronously and its response is ignored.
 */
package com.jalvanex.abelib.business.address;

import abe.android.entity.AbePoiEntity;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvanex.abelib.business.DeviceBiz;
import com.jalvanex.abelib.util.ABELog;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address {

	private static final String TAG = "Address";

	private static final String ID_APPLICATION = "ABE";

	/**
	 * Builds the path /restlet/v2/erreurpositionnement/ABE/<device id>/<geohash>, with up to 5
	 * retries. The device id comes from DeviceBiz, so the default id is sent unless DeviceBiz.init
	 * ran first.
	 */
	public static void signalPOIError(AbePoiEntity hotspot) throws IOException {
		ABELog.d(TAG, "signalPOIError");
		String deviceId = DeviceBiz.getDeviceId();
		String geohash = hotspot.getGeohash();
		AndroidHttpClient httpClient = new AndroidHttpClient(System.getProperty("poi.error.url", "http://poi-service.example"));
		httpClient.setMaxRetries(5);
		ParameterMap params = httpClient.newParams();
		httpClient.get("/restlet/v2/erreurpositionnement" + "/" + ID_APPLICATION + "/" + deviceId + "/" + geohash, params, new AsyncCallback() {
			@Override
			public void onComplete(HttpResponse httpResponse) {

			}
		});
	}

	/**
	 * The query is URL-encoded as UTF-8, so "10 Main St" becomes "10+Main+St". Each entry in
	 * "results" becomes a GeoCoding built from formatted_address and geometry.location lat/lng.
	 * Empty results give an empty list, and a missing key throws JSONException.
	 */
	public ArrayList<GeoCoding> getAddress(String query) throws IOException, JSONException {
		String url = System.getProperty("geocoding.url", "https://maps.googleapis.com/maps/api/geocode/json") + "?address=";
		url = url + URLEncoder.encode(query, "UTF-8") + "&sensor=false";
		ABELog.w("roadservice", "requ\ufffd\ufffdte = " + url);
		URL oracle = new URL(url);
		String line;
		// openStream is used without setting a connect timeout, unlike getRoadAndCity.
		BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream(), "UTF8"));
		StringBuilder sb = new StringBuilder();
		try {
			// readLine drops line breaks, which does not affect JSON parsing.
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			in.close();
		}
		String resutl = sb.toString();
		JSONObject json = new JSONObject(resutl);
		JSONArray resultArry = json.getJSONArray("results");
		ArrayList<GeoCoding> result = new ArrayList<GeoCoding>();
		for (int i = 0; i < resultArry.length(); i++) {
			JSONObject res = resultArry.getJSONObject(i);
			String address_components = res.getString("formatted_address");
			JSONObject geometry = res.getJSONObject("geometry");
			JSONObject location = geometry.getJSONObject("location");
			GeoCoding geo = new GeoCoding();
			geo.mAddress = address_components;
			geo.mLocation = new Location("me provider");
			geo.mLocation.setLatitude(location.getDouble("lat"));
			geo.mLocation.setLongitude(location.getDouble("lng"));
			result.add(geo);
		}
		return result;
	}

	/**
	 * Uses only the first result. A component whose types contain "route" sets the road to
	 * long/short, for example "Main Street/Main St", and a later route component overwrites an
	 * earlier one. With no results, mAddress stays null and the road and city are "".
	 */
	public RoadAndCity getRoadAndCity(double latitude, double longitude) throws IOException, JSONException, SocketTimeoutException {
		String url = System.getProperty("geocoding.url", "https://maps.googleapis.com/maps/api/geocode/json") + "?latlng=";
		url = url + latitude + "," + longitude + "&sensor=false";
		URL oracle = new URL(url);
		URLConnection yc = oracle.openConnection();
		// Only the connect phase is limited, to 5 seconds; no read timeout is set.
		yc.setConnectTimeout(5000);
		String line;
		InputStreamReader inputStreamReader = new InputStreamReader(yc.getInputStream(), "UTF8");
		BufferedReader in = new BufferedReader(inputStreamReader);

		StringBuilder sb = new StringBuilder();
		try {
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			in.close();
		}
		String resutl = sb.toString();

		JSONObject json = new JSONObject(resutl);
		JSONArray resultArry = json.getJSONArray("results");
		String route = "";
		String cityName = "";
		RoadAndCity result = new RoadAndCity();
		if (resultArry.length() > 0) {
			String formatted_address = resultArry.getJSONObject(0).getString("formatted_address");
			result.mAddress = formatted_address;

			JSONArray address_components_Array = resultArry.getJSONObject(0).getJSONArray("address_components");
			for (int i = 0; i < address_components_Array.length(); i++) {
				JSONObject jsonObj = address_components_Array.getJSONObject(i);
				// getString on the types array returns its JSON text, so contains matches
				// substrings. The route test runs first, so a component listing both route and
				// locality takes the route branch.
				if (jsonObj.getString("types").contains("route")) {
					String long_name = jsonObj.getString("long_name");
					String short_name = jsonObj.getString("short_name");
					route = long_name + "/" + short_name;
				} else if (jsonObj.getString("types").contains("locality")) {
					cityName = jsonObj.getString("long_name");
				}
			}

		}
		result.mCity = cityName;
		result.mRoad = route;
		return result;
	}

	/**
	 * Inner, non-static class, so creating one needs an enclosing Address instance.
	 */
	public class RoadAndCity {
		public String mAddress;
		public String mRoad;
		public String mCity;

	}

	public class GeoCoding implements Parcelable {
		public String mAddress;
		public Location mLocation;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes the address first, then the location.
			dest.writeString(mAddress);
			dest.writeParcelable(mLocation, flags);
		}

		public final Parcelable.Creator<GeoCoding> CREATOR = new Parcelable.Creator<GeoCoding>() {
			public GeoCoding createFromParcel(Parcel in) {
				return new GeoCoding();
			}

			public GeoCoding[] newArray(int size) {
				return new GeoCoding[size];
			}
		};
	}
}
