/*
 * Observable state for the top panel: network status, danger direction, speed, distance to danger
 * and the nearest hotspot, which observers re-read when notified.
 */
package com.jalvanex.abeauto.adapters;

import abe.android.entity.AbePoiEntity;

import android.database.DataSetObservable;

// Extended data object which needs to be observed
public class FragmentTopAdapter extends DataSetObservable {

	public boolean isNetworkConnected = false;
	public boolean isDangerInMyDirection = false;

	public int speedKilometreByHour;
	public float distanceFromDanger;
	public boolean isThereADanger;

	public AbePoiEntity nearestHotspot;

	public boolean resetUI;

}
