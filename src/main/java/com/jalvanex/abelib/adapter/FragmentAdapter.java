/*
 * Observable holder of shared screen state: danger status, nearest hotspot and its distance, road
 * name, speed, and sound, day-mode, network and service flags. Fields are public and set directly,
 * and observers learn of changes only through the inherited notify methods.
 */
package com.jalvanex.abelib.adapter;

import abe.android.entity.AbePoiEntity;

import android.database.DataSetObservable;

public class FragmentAdapter extends DataSetObservable {

	public boolean isThereADanger;
	public boolean isThereData=false;
	public boolean isThereSound=true;
	public boolean isDayMode=true;
	public boolean isNetworkConnected=false;
	public boolean resetUI;
	public AbePoiEntity nearestHotspot;
	public float distanceFromDanger;
	public String roadCurrentName;
	public int speedKilometreByHour;
	public boolean isServiceRunning;
	public float mRotation;
	public boolean mMustForceMapToRefresh=false;
	public boolean mRefreshLoadMessage=false;
	public boolean isDangerInMyDirection=false;
	

}
