/*
 * Runs a bound Android service that requests high-accuracy fused location updates through a Play
 * services LocationClient and passes fixes on to weakly held listeners. The first start command
 * starts a background HandlerThread and queues setupLocation on it. Setup reads the eco
 * preference, builds the request, connects the client and reports disabled providers to the status
 * listeners. When the client connects, updates are requested into a broadcast PendingIntent, and
 * fixes reach the location listeners when a later start command carries a true newlocation extra.
 * stopLocation and setupLocation share one lock and the locationStarted flag.
 */
package com.pelnoria.abelib.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.jalvanex.abelib.R;
import com.jalvanex.abelib.util.ABELog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class LocationService extends Service
{
	private static final String TAG = LocationService.class.getCanonicalName();

	public interface LogListener {
		public void onNewLog(String string);
	}

	public interface CustomLocationListener {
		public void onLocationChanged(Location location);
	}

	public interface CustomGPSstatusListener {
		public void onGPSProviderDisable();
		public void onAllProviderDisable();
	}

	/**
	 * Both maps key each listener by its hashCode. A second listener with an equal hash code
	 * replaces the first, and removal matches by hash code, not identity. Values are weak
	 * references, so a collected listener is skipped at dispatch, but its entry stays until
	 * removed.
	 */
	private final ConcurrentHashMap<Integer, WeakReference<CustomLocationListener>> mLocationListeners = new ConcurrentHashMap<Integer, WeakReference<CustomLocationListener>>();
	private final ConcurrentHashMap<Integer, WeakReference<CustomGPSstatusListener>> mGPSstatusListeners = new ConcurrentHashMap<Integer, WeakReference<CustomGPSstatusListener>>();

	public class LocationServiceBinder extends Binder {
		public LocationService getService() {
            return LocationService.this;
        }
	}

	private final IBinder mBinder = new LocationServiceBinder();

	private LocationRequest mLocationRequest;

	private LocationClient mLocationClient;

	private LocationManager mLocationManager;

	private HandlerThread mHandlerThread;
	private Handler mLocationHandler;

	private Location mCurrentLocation;

	/**
	 * Set before the handler thread is made and cleared by stopLocation. It keeps repeated start
	 * commands from building more threads, and it lets a setup that is still queued return early.
	 */
	private boolean locationStarted=false;

	private SharedPreferences mPreferences;

	@Override
	public void onRebind(Intent intent) {
		ABELog.d(TAG, "onBind");
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		ABELog.d(TAG, "onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		ABELog.d(TAG, "onUnbind all");
		// Stops the service once bound clients have gone, which leads to onDestroy and
		// stopLocation.
		stopSelf();
		return super.onUnbind(intent);
	}

	public void addLocationListener(CustomLocationListener  listener)
	{
		mLocationListeners.put(listener.hashCode(), new WeakReference<LocationService.CustomLocationListener>(listener));
		ABELog.d(TAG, "addLocationListener size = " + mLocationListeners.size()+", listener ="+listener);
	}

	public void removeLocationListener(CustomLocationListener listener)
	{
		mLocationListeners.remove(listener.hashCode());
		ABELog.d(TAG, "removeLocationListener size = " + mLocationListeners.size()+", listener ="+listener);
	}

	public void addGPSstatusListener(CustomGPSstatusListener listener)
	{
		mGPSstatusListeners.put(listener.hashCode(), new WeakReference<LocationService.CustomGPSstatusListener>(listener));
		ABELog.d(TAG, "addGPSstatusListener size = " + mGPSstatusListeners.size()+", listener ="+listener);
	}

	public void removeGPSstatusListener(CustomGPSstatusListener listener)
	{
		mGPSstatusListeners.remove(listener.hashCode());
		ABELog.d(TAG, "removeGPSstatusListener size = " + mGPSstatusListeners.size()+", listener ="+listener);
	}

	@Override
	public void onCreate()
	{
		ABELog.d(TAG,"onCreate");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ABELog.d(TAG, "onStartCommand locationStarted :" + locationStarted);

		// Only the first start command after creation, or after stopLocation, builds the handler
		// thread. Later ones go straight to the extra check.
		if(!locationStarted)
			startLocation();

		// A true newlocation extra sends the client's last location through the same dispatch as a
		// fix, so it also updates mCurrentLocation. It is ignored while the client is absent or
		// not yet connected. If getLastLocation returns null, the listeners receive null.
		if (intent != null && intent.getExtras() != null) {
			boolean hasNewLocation = intent.getExtras().getBoolean("newlocation");
			if (hasNewLocation && mLocationClient != null && mLocationClient.isConnected()) {
				Location location = mLocationClient.getLastLocation();
				mLocationListener.onLocationChanged(location);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void startLocation()
	{
		ABELog.d(TAG, "startLocation");
		locationStarted = true;
		mHandlerThread = new HandlerThread("LocationService");
		mHandlerThread.start();
		// Setup runs on this thread, not the caller's, so the preference read and the client
		// connect stay off the thread that delivered the start command.
		mLocationHandler = new Handler(mHandlerThread.getLooper());
		mLocationHandler.post(new Runnable() {
            
            @Override
            public void run() {
                ABELog.d(TAG, "run in ABELocationManager handler setupLocation");
                setupLocation();
            }
        });
	}

	public synchronized void stopLocation()
	{
		ABELog.e(TAG,"stopLocation");		
		// Cleared so a later start command sets up again, and a setup still queued does nothing.
		// Updates are removed only if the client is connected; a client still connecting is
		// disconnected too.
		locationStarted = false;
		if(mLocationClient!=null)
		{
			ABELog.e(TAG,"stopLocation removeLocationUpdates !! ");
			if(mLocationClient.isConnected())
				mLocationClient.removeLocationUpdates(mLocationListenerPendingIntent);
			mLocationClient.unregisterConnectionCallbacks(mConnectionCallbacks);
			mLocationClient.unregisterConnectionFailedListener(mConnectionFailedListener);
			mLocationClient.disconnect();
		}
	}

	@Override
	public void onDestroy()
	{
		ABELog.e(TAG, "onDestroy");
		stopLocation();
		// the handler thread only exists once the service has been started
		if (mLocationHandler != null) {
			mLocationHandler.removeCallbacksAndMessages(null);
		}
		if (mHandlerThread != null) {
			mHandlerThread.quit();
		}
		super.onDestroy();
	}

	/**
	 * Synchronized with stopLocation, so a stop can't interleave with building the client. The
	 * flag check drops a setup that was queued before a stop.
	 */
	private synchronized void setupLocation()
	{
		ABELog.e(TAG,"setupLocation");
		if(!locationStarted)
			return;
		mLocationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		mLocationRequest = LocationRequest.create();
		// With eco on, fixes are requested every 5000 ms, otherwise every 2000 ms. In both cases
		// the fastest interval lets a fix arrive as often as every 1000 ms.
		boolean doesUserWantGPSEco = mPreferences.getBoolean(getApplicationContext().getString(R.string.pref_gps_eco), false);
		if (doesUserWantGPSEco) {
			ABELog.d(TAG, "doesUserWantGPSEco TRUE");
			mLocationRequest.setInterval(5000); // 5 secondes
		}
		else {
			ABELog.d(TAG, "doesUserWantGPSEco FALSE");
			mLocationRequest.setInterval(2000);
		}
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setFastestInterval(1000);
		mLocationClient = new LocationClient(this, mConnectionCallbacks, mConnectionFailedListener);
		// connect returns before the connection exists. The update request is made later in
		// onConnected, so the provider checks below run without waiting for it.
		mLocationClient.connect();

		
		boolean isGPSProviderEnable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkProviderEnable = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		ABELog.d(TAG, "isGPSProviderEnable = "+isGPSProviderEnable);
		ABELog.d(TAG, "isNetworkProviderEnable = "+isNetworkProviderEnable);
		
		// Provider state is checked once per setup and not watched afterwards. With both providers
		// off, onAllProviderDisable is called. With only GPS off, onGPSProviderDisable is called.
		// With GPS on and network off, no listener is told.
		if(!isGPSProviderEnable && !isNetworkProviderEnable)
		{
			for(WeakReference<CustomGPSstatusListener> listenerRef : mGPSstatusListeners.values())
			{
				CustomGPSstatusListener listener = listenerRef.get();
				if(listener!=null)
				{
					listener.onAllProviderDisable();
				}
			}
		}
		else if(!isGPSProviderEnable)
		{
			for(WeakReference<CustomGPSstatusListener> listenerRef : mGPSstatusListeners.values())
			{			
				CustomGPSstatusListener listener = listenerRef.get();
				if(listener!=null)
				{
					listener.onGPSProviderDisable();
				}
			}
		}
	}

	/**
	 * Returns the last value dispatched by mLocationListener. This is null until the first
	 * dispatch, and a dispatched value can itself be null.
	 */
	public Location getLastLocation() {
		return mCurrentLocation;
	}


	/**
	 * This listener is not registered with the client, and onStartCommand is its only caller. It
	 * stores the location before notifying, so getLastLocation already returns the new value
	 * inside a listener callback.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location)
		{
			if(location!=null && location.getProvider()!=null)
			{
				ABELog.d(TAG,"onLocationChanged location provider : "+location.getProvider()+ " location = "+location);
			}

			ABELog.d(TAG,"onLocationChanged nb of listeners : "+ mLocationListeners.size());
			mCurrentLocation = location;
			for(WeakReference<CustomLocationListener> listenerRef : mLocationListeners.values())
			{
				CustomLocationListener listener = listenerRef.get();
				ABELog.d(TAG,"onLocationChanged listener : "+ listener);
				if(listener!=null)
				{
					listener.onLocationChanged(location);
				}
			}
		}
	};


	private void showErrorDialog(int errorCode) {
		ABELog.d(TAG, "showErrorDialog errorCode = " + errorCode);

	}

	private GooglePlayServicesClient.OnConnectionFailedListener mConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			ABELog.e(TAG, "!!! onConnectionFailed !!!");
			// A failure that has a resolution is only logged. One without a resolution goes to
			// showErrorDialog, which logs the error code.
			if (connectionResult.hasResolution()) {
				ABELog.d(TAG, "onConnectionFailed has resolution");
			} else {
				showErrorDialog(connectionResult.getErrorCode());
			}
		}
	};

	/**
	 * Set in onConnected and used by stopLocation to remove updates. It stays null until the first
	 * connection completes.
	 */
	private PendingIntent mLocationListenerPendingIntent = null;
	private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
		
		@Override
		public void onDisconnected() {
			ABELog.e(TAG,"onDisconnected !!");
			
		}
		
		@Override
		public void onConnected(Bundle connectionHint) {
			ABELog.e(TAG,"onConnected !! ");
            Intent activeIntent = new Intent("get_location_old");
            // Using FLAG_CANCEL_CURRENT with request code 0 cancels any earlier PendingIntent for
            // the get_location_old action, so each connection replaces the previous update target.
            mLocationListenerPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, activeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mLocationClient.requestLocationUpdates(mLocationRequest, mLocationListenerPendingIntent);
		}
	};

}
