/*
 * Shows the about screen: the about_text string filled with the app name and the version name read
 * from the package manager.
 */
package com.jalvanex.abeauto.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.jalvanex.abelib.util.ABELog;

import dgirard.radar.R;

/**
 * About screen: the app name and its version from the manifest.
 */
public class AboutActivity extends ActionBarActivity {

	private static final String TAG = AboutActivity.class.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(R.string.about_title);

		// Stays empty when the lookup fails, so the screen still shows, with a blank version.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ABELog.e(TAG, "own package not found");
		}
		TextView aboutText = (TextView) findViewById(R.id.about_text);
		// about_text takes two format arguments in this order: the app name, then the version.
		aboutText.setText(getString(R.string.about_text, getString(R.string.app_name), versionName));
	}
}
