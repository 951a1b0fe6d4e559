/*
 * Base for activities that share one options menu. Each prepare rebuilds the menu from scratch.
 * While AbeService is running it adds a button that opens UpgradeActivity and a stop button, then
 * lets the subclass add its own items, then inflates the common menu resource. Selection sends
 * each item id to an activity or to the subclass's stopAbeService. The reload item works through a
 * bound DownloadService, and mBoundDownloadService and mDownloadService carry that binding's state
 * across the menu handler, the connection callbacks and onStop.
 */
package com.jalvanex.abeauto.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.jalvanex.abelib.util.ABELog;
import com.pelnoria.abelib.service.DownloadService;

import dgirard.radar.R;

public abstract class AMenuActivity extends AbstractActivity {
	private static final String TAG = AMenuActivity.class.getCanonicalName();
	/**
	 * These ids are given to items added in code. They must differ from each other and from the
	 * ids in R.menu.activity_abe_auto so the switch in onOptionsItemSelected can tell the items
	 * apart.
	 */
	protected final static int MENU_ABEILLE_ABE_SERVICE = 976390;
	protected final static int MENU_STOP_ABE_SERVICE = 90348716;
	protected final static int MENU_CREATE_NEW_POI = 34098567;

	/**
	 * The last menu passed to onPrepareOptionsMenu, kept so refreshMenu can rebuild it at once; it
	 * is null until the first prepare.
	 */
	private Menu mMenu;

	// **************************************************
	// ***SERVICE DOWNLOAD
	// **************************************************
	private DownloadService mDownloadService;
	/**
	 * Set from bindService's return value, so a failed bind leaves it false and the next reload
	 * tries again. onStop clears it.
	 */
	private boolean mBoundDownloadService = false;
	/**
	 * Connecting is what starts the fixed hotspot download. The reload item binds only to trigger
	 * it, or asks the service directly while it is still connected, as a repeat bind does not
	 * connect again.
	 */
	private ServiceConnection mConnectionDownloadService = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DownloadService.LocalDownloadBinder b = (DownloadService.LocalDownloadBinder) service;
			mDownloadService = b.getService();
			mBoundDownloadService = true;
			ABELog.d(TAG, "mConnectionDownloadService onServiceConnected startDownloadFixedHotspot");
			mDownloadService.startDownloadFixedHotspot();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			ABELog.d(TAG, "mConnectionDownloadService onServiceDisconnected");
			// Only the reference is cleared: the binding stays registered until onStop unbinds it.
			mDownloadService = null;
		}
	};

	// **************************************************
	// ***METHODES
	// **************************************************
	protected void refreshMenu() {
		ABELog.d(TAG, "refreshMenu");
		// Invalidating makes the system prepare the menu again later, and the direct call rebuilds
		// the cached menu now. The menu can therefore be prepared twice, and the clear in
		// onPrepareOptionsMenu keeps items from doubling.
		ActivityCompat.invalidateOptionsMenu(this);
		if (mMenu != null) {
			onPrepareOptionsMenu(mMenu);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ABELog.d(TAG, "mConnectionDownloadService onStop mBoundDownloadService : " + mBoundDownloadService);
		// The flag is cleared only after unbindService returns. If the call throws, the exception
		// is logged and the flag stays true.
		try {
			if (mBoundDownloadService) {
				unbindService(mConnectionDownloadService);
				mBoundDownloadService = false;
			}
		} catch (Exception e) {
			ABELog.d(TAG, "onStop exception");
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ABELog.d(TAG, "onPrepareOptionsMenu");
		mMenu = menu;
		// Without this clear, each call, including refreshMenu's direct one, would append another
		// copy of every added and inflated item.
		menu.clear();
		if (isAbeServiceRunning()) {

			MenuItem itemAbeille = menu.add(Menu.NONE, MENU_ABEILLE_ABE_SERVICE, Menu.NONE, "Mode miniature");
			itemAbeille.setIcon(getResources().getDrawable(R.drawable.btn_refresh_dark));
			MenuItemCompat.setShowAsAction(itemAbeille, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			
			MenuItem itemStop = menu.add(Menu.NONE, MENU_STOP_ABE_SERVICE, Menu.NONE, "Stop ABEauto");
			itemStop.setIcon(getResources().getDrawable(R.drawable.btn_stop_dark));
			MenuItemCompat.setShowAsAction(itemStop, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}

		// Items end up in insertion order: the service buttons first, then the subclass's items,
		// then the inflated resource.
		onDispatchPrepareOptionMenu(menu);

		getMenuInflater().inflate(R.menu.activity_abe_auto, menu);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The method returns true for every id, unknown ones included, so the superclass handler
		// is never reached.
		switch (item.getItemId()) {
		case MENU_ABEILLE_ABE_SERVICE:
			ABELog.d(TAG, "MENU_UPGRADE");
			Intent intentUpgrade = new Intent(getApplicationContext(), UpgradeActivity.class);
			startActivity(intentUpgrade);
			break;
		case MENU_CREATE_NEW_POI:
			ABELog.d(TAG, "MENU_CREATE_NEW_POI");
			Intent intent = new Intent(getApplicationContext(), CreateNewPoiActivity.class);
			startActivityForResult(intent, CreateNewPoiActivity.POI_CREATE_REQUEST_CODE);
			break;
		case MENU_STOP_ABE_SERVICE:
			stopAbeService();
			break;
		case R.id.menu_alert_preferences:
			startActivityForResult(new Intent(this, PreferencesActivity.class), 1);
			break;
		case R.id.menu_reload:
			// Both checks are needed, because the flag stays true after a disconnect while the
			// reference becomes null. In that case the code goes on to bind again.
			if (mBoundDownloadService && mDownloadService != null) {
				mDownloadService.startDownloadFixedHotspot();
				break;
			}
			Intent intentDownloadService = new Intent(getApplicationContext(), DownloadService.class);
			// BIND_AUTO_CREATE creates the service if needed. The download itself starts in
			// onServiceConnected, not here.
			mBoundDownloadService = bindService(intentDownloadService, mConnectionDownloadService, Context.BIND_AUTO_CREATE);
			break;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.menu_demo:
			Intent intentDemo = new Intent(this, DemoPageActivity.class);
			startActivity(intentDemo);
			break;
		default:
			break;
		}

		return true;
	}

	protected abstract void onDispatchPrepareOptionMenu(Menu menu);

	protected abstract void stopAbeService();
}
