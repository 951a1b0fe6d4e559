/*
 * Turns connectivity broadcasts into listener callbacks. For each broadcast with extras it checks
 * the Wi-Fi and mobile networks and calls onNetworkConnected on every listener if either is
 * connected or connecting, otherwise onNetworkNotConnected. Listeners live in a per-instance list,
 * so they must be added to the same receiver instance that is registered with the system.
 */
package com.pelnoria.abelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvanex.abelib.util.ABELog;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";

    /**
     * Plain list: a listener added twice is called twice, and each remove drops one occurrence.
     */
    private List<NetworkStateReceiverListener> mListeners = new ArrayList<NetworkStateReceiverListener>();

    public void registerNetworkStateReceiverListener(
            NetworkStateReceiverListener listener) {
        mListeners.add(listener);
        ABELog.d(TAG, "registerNetworkStateReceiverListener list size = "
                + mListeners.size() + ", listener = " + listener);
    }

    public void unregisterNetworkStateReceiverListener(
            NetworkStateReceiverListener listener) {
        mListeners.remove(listener);
        ABELog.d(TAG, "unregisterNetworkStateReceiverListener list size = "
                + mListeners.size() + ", listener = " + listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ABELog.d(TAG, "network connectivity changed");
        // A broadcast without extras is ignored and no listener is notified.
        if (intent.getExtras() != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null when the device lacks that network type, which the
            // checks below treat as not connected.
            NetworkInfo infoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo infoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Connecting counts as connected, so listeners can hear onNetworkConnected before
            // traffic can flow.
            boolean wifiConnected = infoWifi != null && infoWifi.isConnectedOrConnecting();
            boolean mobileConnected = infoMobile != null && infoMobile.isConnectedOrConnecting();
            if (wifiConnected || mobileConnected) {
                ABELog.d(TAG, "network connectivity changed, wifi =" + wifiConnected + ", mobile = " + mobileConnected);
                if (mListeners != null) {
                    // Listeners are called in registration order.
                    for (NetworkStateReceiverListener listener : mListeners) {
                        listener.onNetworkConnected();
                    }
                }
            } else {
                ABELog.d(TAG, "network connectivity changed, is NOT connected ");
                if (mListeners != null) {
                    for (NetworkStateReceiverListener listener : mListeners) {
                        listener.onNetworkNotConnected();
                    }
                }
            }
        }
    }

    public interface NetworkStateReceiverListener {
        public void onNetworkConnected();

        public void onNetworkNotConnected();
    }
}
