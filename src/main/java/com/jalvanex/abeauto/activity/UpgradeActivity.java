package com.jalvanex.abeauto.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.jalvanex.abeauto.standout.AbeStandOutWindow;

import dgirard.radar.R;

import wei.mark.standout.StandOutWindow;

/**
 * Screen of the miniature mode: its button opens the floating AbeStandOutWindow, which AbeService
 * then feeds, and closes this screen. Starting HomeActivity instead would stop the window again
 * (its handleIntent stops AbeStandOutWindow).
 */
public class UpgradeActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * The one floating window of the app.
	 */
	private static final int WINDOW_ID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		findViewById(R.id.upgrade_show_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		StandOutWindow.show(this, AbeStandOutWindow.class, WINDOW_ID);
		finish();
	}
}
