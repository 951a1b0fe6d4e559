package com.jalvanex.abeauto.adapters;

import android.database.DataSetObservable;

// Extended data object which needs to be observed
public class FragmentRoadInfoAdapter extends DataSetObservable {

	/**
	 * roadCurrentName starts null. Sound and day mode both start true.
	 */
	public String roadCurrentName;

	public boolean isThereSound = true ;
	public boolean isDayMode = true;

	public boolean resetUI ;

}
