/*
 * Base activity that enables the indeterminate progress feature, lets callers show or hide that
 * indicator, and reports whether AbeService is running.
 */
package com.jalvanex.abeauto.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;

import com.pelnoria.abelib.service.AbeService;

public abstract class AbstractActivity extends ActionBarActivity {
	private static final String TAG = "AbstractActivity";

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Window features have to be requested before content is added, so subclasses need to call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void displayLoadingIndicator() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	public void hideLoadingIndicator() {
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	protected boolean isAbeServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no limit on the list of running services. Class names are
		// compared exactly; the method returns true on the first match and false if none matches.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (AbeService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
