package com.jalvanex.abeauto.adapters;

import android.database.DataSetObservable;

// Extended data object which needs to be observed
public class FragmentBottomAdapter extends DataSetObservable {

	/**
	 * resetUI and isServiceRunning start false by Java default. Only isNetworkConnected is set
	 * explicitly.
	 */
	public boolean resetUI;
	public boolean isServiceRunning;
	
	public boolean isNetworkConnected = false;

}
