package com.jalvanex.abeauto.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import com.jalvanex.abeauto.fragmenthandler.LeftMenuFragmentHandler;
import com.jalvanex.abelib.util.ABELog;

import dgirard.radar.R;

/**
 * Activity with a left drawer holding the app menu (a LeftMenuFragmentHandler) beside the
 * main_content frame that subclasses fill. The drawer opens by swipe and by the action bar's home
 * button.
 */
public abstract class ANavigationActivity extends AMenuActivity implements IBaseActivity,
		LeftMenuFragmentHandler.LeftMenuFragmentHandler_EventListener {

	private static final String TAG = ANavigationActivity.class.getCanonicalName();

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private LeftMenuFragmentHandler mLeftMenuFragmentHandler;
	/**
	 * notifyChanged on it makes the left menu rebuild its entries.
	 */
	private final LeftMenuFragmentHandler.LMenuAdapter mLMenuAdapter = new LeftMenuFragmentHandler.LMenuAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// replace, not add: after a recreation the retained menu fragment of the previous activity
		// is still in left_drawer.
		mLeftMenuFragmentHandler = new LeftMenuFragmentHandler();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.left_drawer, mLeftMenuFragmentHandler.getFragment())
				.commit();
		mLeftMenuFragmentHandler.setAdapter(mLMenuAdapter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens or closes the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void closeDrawerLayout() {
		mDrawerLayout.closeDrawers();
	}

	@Override
	public void updateLeftPanelContent() {
		ABELog.d(TAG, "updateLeftPanelContent");
		mLMenuAdapter.notifyChanged();
	}

	@Override
	public void onUserAuthentChange(boolean isAuthent) {
		updateLeftPanelContent();
		refreshMenu();
	}

	/**
	 * Opens the app's page in the store.
	 */
	@Override
	public void rateAbeAuto() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
