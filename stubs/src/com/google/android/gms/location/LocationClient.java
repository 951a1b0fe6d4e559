// Stand-in for Google Play services' LocationClient: hands on to the device's LocationManager.
// connect() connects at once and tells the callbacks; updates go to the PendingIntent through the
// GPS provider at the request's interval.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards location calls to the device's LocationManager; connect() calls onConnected
 * synchronously with a null hint, where the library connects asynchronously.
 */
public class LocationClient implements GooglePlayServicesClient {

	private final LocationManager mLocationManager;
	private final List<ConnectionCallbacks> mConnectionCallbacks = new CopyOnWriteArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> mConnectionFailedListeners = new CopyOnWriteArrayList<OnConnectionFailedListener>();
	private volatile boolean mConnected;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		mConnectionCallbacks.add(connectionCallbacks);
		mConnectionFailedListeners.add(connectionFailedListener);
	}

	@Override
	public void connect() {
		mConnected = true;
		for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
			callbacks.onConnected(null);
		}
	}

	@Override
	public void disconnect() {
		mConnected = false;
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		mConnectionCallbacks.remove(callbacks);
	}

	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
		mConnectionFailedListeners.remove(listener);
	}

	public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
		// Uses only the GPS provider and the interval, ignoring fastest interval and priority,
		// unlike the library's fused provider.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, callbackIntent);
	}

	public void removeLocationUpdates(PendingIntent callbackIntent) {
		mLocationManager.removeUpdates(callbackIntent);
	}

	/** The newest last known fix over the device's providers, or null. */
	public Location getLastLocation() {
		Location newest = null;
		for (String provider : mLocationManager.getAllProviders()) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
