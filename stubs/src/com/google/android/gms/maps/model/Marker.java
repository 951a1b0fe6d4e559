// Stand-in for Google Maps' Marker: a marker GoogleMap.addMarker placed on the map, with its id and
// the data of its MarkerOptions; remove() takes it off its map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String mId;
	private final MarkerOptions mOptions;
	private final List<Marker> mOwner;

	public Marker(String id, MarkerOptions options, List<Marker> owner) {
		mId = id;
		mOptions = options;
		mOwner = owner;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public String getSnippet() {
		return mOptions.getSnippet();
	}

	public BitmapDescriptor getIcon() {
		return mOptions.getIcon();
	}

	public void remove() {
		mOwner.remove(this);
	}

	@Override
	public String toString() {
		return "Marker{" + mId + ", " + getPosition() + ", " + getTitle() + "}";
	}
}
