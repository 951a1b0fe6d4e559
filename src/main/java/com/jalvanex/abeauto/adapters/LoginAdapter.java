package com.jalvanex.abeauto.adapters;

import android.database.DataSetObservable;

// Extended data object which needs to be observed
public class LoginAdapter extends DataSetObservable {

	/**
	 * mUserName starts null, and both loading flags start false.
	 */
	public String mUserName = null ;
	public boolean isLoadingUserAuthent = false;
	public boolean isLoadingGetUser = false;

}
