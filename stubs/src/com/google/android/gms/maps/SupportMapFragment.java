// Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is a plain light
// frame (nothing is rendered) and whose GoogleMap exists from construction, so getMap() is never
// null.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private static final int MAP_BACKGROUND = 0xFFE8E4D8;

	private final GoogleMap mMap = new GoogleMap();

	public SupportMapFragment() {
	}

	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public void onAttach(Context context) {
		mMap.setContext(context.getApplicationContext());
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(MAP_BACKGROUND);
		return view;
	}
}
