/*
 * Forwards any received broadcast to LocationService by starting it with the boolean extra
 * newlocation set to true; the incoming intent's action and extras are not passed on.
 */
package com.pelnoria.abelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvanex.abelib.util.ABELog;
import com.pelnoria.abelib.service.LocationService;

public class LocationChangedReceiver extends BroadcastReceiver {
	private static final String TAG = LocationChangedReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {
		ABELog.d(TAG, "onReceive");
		Intent intentToLocationService = new Intent(context,
				LocationService.class);
		intentToLocationService.putExtra("newlocation", true);
		context.startService(intentToLocationService);
	}

}
