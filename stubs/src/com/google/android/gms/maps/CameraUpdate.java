// Stand-in for Google Maps' CameraUpdate: a camera move, applied by GoogleMap to its current
// camera position. A null zoom keeps the current zoom; a full position replaces everything.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final CameraPosition mPosition;
	private final LatLng mTarget;
	private final Float mZoom;

	CameraUpdate(CameraPosition position, LatLng target, Float zoom) {
		mPosition = position;
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		if (mPosition != null) {
			return mPosition;
		}
		return new CameraPosition(mTarget != null ? mTarget : current.target,
				mZoom != null ? mZoom : current.zoom, current.tilt, current.bearing);
	}
}
