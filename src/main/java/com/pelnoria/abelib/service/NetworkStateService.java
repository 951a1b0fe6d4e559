/*
 * Turns connectivity broadcasts into connected and not-connected notifications that fire only on a
 * change of state. onCreate registers a NetworkStateReceiver on the application context for
 * CONNECTIVITY_ACTION and subscribes to it, and onDestroy undoes both. mCanReceiveData holds the
 * last state passed on, which is what filters out repeats.
 */
package com.pelnoria.abelib.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.jalvanex.abelib.R;
import com.jalvanex.abelib.util.ABELog;
import com.pelnoria.abelib.receiver.NetworkStateReceiver;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateService extends Service implements NetworkStateReceiver.NetworkStateReceiverListener {

	private static final String TAG = "NetworkStateService";
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public NetworkStateService getService() {
			return NetworkStateService.this;
		}
	}

	public interface NetworkStateServiceListener {
		public void onNetworkConnected();
		public void onNetworkNotConnected();
	}

	/**
	 * A plain list, so a listener registered twice is called twice per change, and one unregister
	 * removes only one occurrence.
	 */
	private List<NetworkStateServiceListener> mListeners = new ArrayList<NetworkStateService.NetworkStateServiceListener>();

	private NetworkStateReceiver mNetworkStateReceiver;
	
	/**
	 * Starts false, so the first connected event is always forwarded. A not-connected event
	 * arriving first is dropped without a toast.
	 */
	private boolean mCanReceiveData = false;



	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}


	@Override
	public void onCreate() {
		ABELog.d(TAG, "onCreate");

		mNetworkStateReceiver = new NetworkStateReceiver();
		mNetworkStateReceiver.registerNetworkStateReceiverListener(this);
		getApplicationContext().registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		ABELog.d(TAG, "onDestroy");
		mNetworkStateReceiver.unregisterNetworkStateReceiverListener(this);
		getApplicationContext().unregisterReceiver(mNetworkStateReceiver);
		super.onDestroy();
	}

	public void registerNetworkStateReceiverListener(NetworkStateServiceListener listener)
	{
		mListeners.add(listener);

		ABELog.d(TAG,"registerNetworkStateReceiverListener list size = "+mListeners.size()+", listener = "+listener );
	}

	public void unregisterNetworkStateReceiverListener(NetworkStateServiceListener listener)
	{
		mListeners.remove(listener);

		ABELog.d(TAG,"unregisterNetworkStateReceiverListener list size = "+mListeners.size()+", listener = "+listener );
	}

	public boolean canReceiveData() {
		return mCanReceiveData;
	}



	@Override
	public void onNetworkConnected() {
		if (!mCanReceiveData) {
			mCanReceiveData = true;

			for (NetworkStateServiceListener listener : mListeners) {
				listener.onNetworkConnected();
			}
		}
	}


	@Override
	public void onNetworkNotConnected() {
		if (mCanReceiveData) {
			// The toast and the listener calls happen only on a change from connected to not
			// connected. Further not-connected events after that do nothing.
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.no_source_of_data), Toast.LENGTH_LONG).show();
			mCanReceiveData = false;
			for (NetworkStateServiceListener listener : mListeners) {
				listener.onNetworkNotConnected();
			}
		}
	}

}
