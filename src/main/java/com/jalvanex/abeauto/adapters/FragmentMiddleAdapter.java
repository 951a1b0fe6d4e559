package com.jalvanex.abeauto.adapters;

import abe.android.entity.AbePoiEntity;

import android.database.DataSetObservable;

// Extended data object which needs to be observed
public class FragmentMiddleAdapter extends DataSetObservable {

	/**
	 * All fields start at Java defaults: 0, 0f, false and null, until a writer fills them.
	 */
	public int speedKilometreByHour ;
	public float distanceFromDanger ;
	public boolean isThereADanger ;
	
	public AbePoiEntity nearestHotspot ;
	
	public boolean resetUI;
	
	
}
