/*
 * Observable map state: the current location, a selected entity, and flags for the first zoom,
 * forced refresh and UI reset.
 */
package com.jalvanex.abeauto.adapters;

import abe.android.entity.AbePoiEntity;

import android.database.DataSetObservable;
import android.location.Location;

public class MapAdapter extends DataSetObservable {

	public Location mLocation;
	public AbePoiEntity mEntity;

	public boolean mZoomAtFirst = true;
	public boolean mMustForceMapToRefresh = false;

	public boolean resetUI;




}
