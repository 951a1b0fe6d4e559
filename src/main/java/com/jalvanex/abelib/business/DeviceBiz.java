/*
 * Keeps a device identifier in a static field that starts at a fixed default until init replaces
 * it with the telephony device ID.
 */
package com.jalvanex.abelib.business;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceBiz {
	private static String deviceId = "ABEMotoTest";
	public DeviceBiz() {
		
	}
	/**
	 * Overwrites the default with whatever the telephony call returns.
	 */
	public static void init(Context in_context){
		TelephonyManager telMgr = (TelephonyManager) in_context.getSystemService(Context.TELEPHONY_SERVICE);

		deviceId= telMgr.getDeviceId() ;
	}
	public static String getDeviceId(){
		return deviceId;
	}
}
