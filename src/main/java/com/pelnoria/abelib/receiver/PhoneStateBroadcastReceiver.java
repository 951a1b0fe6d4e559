package com.pelnoria.abelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jalvanex.abelib.util.ABELog;

/**
 * Follows the call state from android.intent.action.PHONE_STATE. AudioService reads isOffHook and
 * keeps Bluetooth SCO on while a call is off-hook.
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "PhoneStateBroadcastReceiver";

	/**
	 * True while the last reported state is off-hook; ringing and idle make it false.
	 */
	public static boolean isOffHook = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		ABELog.d(TAG, "onReceive state = " + state);
		isOffHook = TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state);
	}
}
