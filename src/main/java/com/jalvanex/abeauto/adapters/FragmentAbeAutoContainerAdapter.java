/*
 * Shared observable state for the main container screen: day mode, sound, network, danger, the
 * nearest hotspot, location and map rotation. Registered observers are told through
 * DataSetObservable notifications to re-read these public fields.
 */
package com.jalvanex.abeauto.adapters;

import abe.android.entity.AbePoiEntity;

import android.database.DataSetObservable;
import android.location.Location;

// Extended data object which needs to be observed
public class FragmentAbeAutoContainerAdapter extends DataSetObservable {

	public boolean mMustForceMapToRefresh = false;

	public boolean isDayMode = true;

	public boolean isThereSound = true;

	public boolean resetUI = false;
	
	public boolean isNetworkConnected = false;
	
	public boolean mRefreshLoadMessage = false;

	public boolean isThereADanger = false;

	public AbePoiEntity nearestHotspot = null;
	
	public Location mLocation = null;
	
	public float mRotation = 0 ;
	
}
