/*
 * Base activity whose subclasses must implement onInitFragment, which receives a Fragment.
 */
package com.jalvanex.abeauto.activity;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

public abstract class APoiActivity extends ActionBarActivity {

	public abstract void onInitFragment(Fragment moveFragment);

}
