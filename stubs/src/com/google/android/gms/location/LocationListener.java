// Stand-in for Google Play services' LocationListener: the fix callback interface.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
