/*
 * Holds one process-wide flag for whether a Bluetooth headset is connected, and passes each change
 * to a single listener. The flag and the listener are static, so they are shared by every caller.
 * The singleton from getInstance is only needed to register the listener; the holder class creates
 * it on the first getInstance call.
 */
package com.jalvanex.abelib.business;

import com.jalvanex.abelib.util.ABELog;

public class BluetoothHeadsetConnection {

	public static interface BluetoothHeadsetConnectionListener {

		public void onBluetoothHeadsetConnected();

		public void onBluetoothHeadsetDisconnected();
	}

	private static final String TAG = "BluetoothHeadsetConnection";

	private BluetoothHeadsetConnection() {
	}

	private static class BluetoothHeadsetConnectionHolder {
		private final static BluetoothHeadsetConnection INSTANCE = new BluetoothHeadsetConnection();
	}

	public static BluetoothHeadsetConnection getInstance() {
		return BluetoothHeadsetConnectionHolder.INSTANCE;
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * The flag is stored before the listener is called, so a listener that reads
	 * getBluetoothDeviceConnectionState sees the new value. The callback fires on every call, even
	 * when the value has not changed.
	 */
	public static void setBluetoothDeviceConnectionState(boolean isConnected) {
		isBluetoothHeadsetConnected = isConnected;
		if (mListener != null) {
			if (isConnected) {
				mListener.onBluetoothHeadsetConnected();
			} else {
				mListener.onBluetoothHeadsetDisconnected();
			}
		}
	}


	public static boolean getBluetoothDeviceConnectionState() {
		ABELog.d(TAG, "getBluetoothDeviceConnectionState isBluetoothHeadsetConnected = " + isBluetoothHeadsetConnected);
		return isBluetoothHeadsetConnected;
	}

	/**
	 * Replaces any earlier listener, and null stops notifications.
	 */
	public void setBluetoothHeadsetConnectionListener(BluetoothHeadsetConnectionListener listener) {
		BluetoothHeadsetConnection.mListener = listener;
	}


	private static BluetoothHeadsetConnectionListener mListener;

	private static boolean isBluetoothHeadsetConnected = false;


}
