/*
 * Shows one content screen at a time, chosen by a menu id that comes either from the launching
 * intent's "menu_id" extra or, when that is absent, from the stop flag and whether the ABE service
 * is running. handleIntent turns the id into one of four fragment handlers, sets the title and
 * swaps the handler's fragment into main_content; asking again for the id already shown only
 * closes the drawer. Across a configuration change the handler is handed back through
 * onRetainCustomNonConfigurationInstance and reused in onCreate instead of handling the intent
 * again. Stopping goes through onStopService, which stops both the ABE and route services.
 */
package com.jalvanex.abeauto.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abeauto.fragmenthandler.AlertFragmentHandler;
import com.jalvanex.abeauto.fragmenthandler.DriveFragmentHandler;
import com.jalvanex.abeauto.fragmenthandler.LoginFragmentHandler;
import com.jalvanex.abeauto.fragmenthandler.UserFragmentHandler;
import com.jalvanex.abeauto.standout.AbeStandOutWindow;
import com.jalvanex.abelib.business.BluetoothHeadsetConnection;
import com.jalvanex.abelib.util.ABELog;
import com.pelnoria.abelib.service.AbeService;
import com.pelnoria.abelib.service.RouteService;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;

import dgirard.radar.R;

/**
 * Home Activity that has a drawer navigation to other pages
 * and a dynamic content page
 */
public class HomeActivity extends ANavigationActivity {

	private static final String TAG = HomeActivity.class.getCanonicalName();

	// Menu identifier to specifier you want display ABE fragment
	public static final String FRAGMENT_TAG_ABE = "abe";

	// Menu identifier to specifier you want display ABE alert list fragment
	public static final String FRAGMENT_TAG_ALERT_LIST = "alert_list";

	// Menu identifier to login
	public static final String FRAGMENT_TAG_LOGIN = "login";
	
	// Menu identifier to user
	public static final String FRAGMENT_TAG_USER = "user";
	
	// Intent extra key for menu main id
	public static final String INTENT_EXTRA_STRING_MENU_ID = "menu_id";

	/**
	 * Stays null until the first handleIntent or restore; handleIntent compares against it so it
	 * does not rebuild the screen already shown.
	 */
	private String mCurrentMenuId = null;
	/**
	 * Handler whose fragment fills main_content; it is null when the menu id matched none of the
	 * four tags.
	 */
	private ABaseFragmentHandler mCurrentFragmentHandler;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ABELog.e(TAG, "onCreate");
		
		Crashlytics.start(this);
		// While this activity is in front, the volume keys adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC); 

		BluetoothHeadsetConnection.getInstance();

		// Keeps the screen lit for as long as this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Object lastConfigurationInstance = getLastCustomNonConfigurationInstance();
		// On recreation after a rotation the old handler is reused, and the menu id is worked out
		// again from its class so that handleIntent's same-id check still works; a handler of any
		// other class leaves the id null.
		if (null != lastConfigurationInstance && lastConfigurationInstance instanceof ABaseFragmentHandler) {
			mCurrentFragmentHandler = (ABaseFragmentHandler) lastConfigurationInstance;
			
			if (mCurrentFragmentHandler instanceof DriveFragmentHandler) {
				mCurrentMenuId = FRAGMENT_TAG_ABE;
			} else if (mCurrentFragmentHandler instanceof LoginFragmentHandler) {
				mCurrentMenuId = FRAGMENT_TAG_LOGIN;
			} else if (mCurrentFragmentHandler instanceof AlertFragmentHandler) {
				mCurrentMenuId = FRAGMENT_TAG_ALERT_LIST;
			} else if (mCurrentFragmentHandler instanceof UserFragmentHandler) {
				mCurrentMenuId = FRAGMENT_TAG_USER;
			}
			
		} else {
			// Fresh start with no retained handler, so the intent decides the first screen.
			handleIntent();
		}
		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		ABELog.e(TAG, "onRetainCustomNonConfigurationInstance");
		// The next instance's onCreate receives this object from
		// getLastCustomNonConfigurationInstance.
		return mCurrentFragmentHandler;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		ABELog.e(TAG, "onStart");
	    EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ABELog.e(TAG, "onStop");
	    EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		ABELog.e(TAG, "onNewIntent");
		super.onNewIntent(intent);
		// handleIntent reads getIntent(), so without this the old intent's extras would choose the
		// screen.
		setIntent(intent);
		handleIntent();
	}
	
	/**
	 * Picks the screen. Example: no "menu_id" extra, no stop flag and the ABE service running
	 * gives "abe", so a DriveFragmentHandler; the stop flag gives "login" even when the service is
	 * running.
	 */
	private void handleIntent() {
		ABELog.d(TAG, "handleIntent");
		
		// Clean SOWindow
		Intent serviceStandOutIntent = new Intent(this, AbeStandOutWindow.class);
		// Runs for every handled intent, including the repeats that stop early below.
		stopService(serviceStandOutIntent);
		
		String menuId = getIntent().getStringExtra(INTENT_EXTRA_STRING_MENU_ID);
		if (menuId == null) {
			ABELog.d(TAG, "handleIntent menuId == null");
			boolean stopAbe = getIntent().getBooleanExtra("tag_stop_abe_intent", false);
			if (stopAbe) {
				ABELog.d(TAG, "handleIntent stopAbe ? " + stopAbe);
				menuId = FRAGMENT_TAG_LOGIN;
			} else {
				boolean isServiceRunning = isAbeServiceRunning();
				ABELog.d(TAG, "handleIntent isServiceRunning :" + isServiceRunning);
				if (isServiceRunning) {
					menuId = FRAGMENT_TAG_ABE;
				} else {
					menuId = FRAGMENT_TAG_LOGIN;
				}
			}
		}
		ABELog.d(TAG, "handleIntent menuId :" + menuId + ", mCurrentMenuId :" + mCurrentMenuId);
		
		// Check if intent is with same menu identifier
		if (null != menuId && menuId.equals(mCurrentMenuId)) {
			closeDrawerLayout();
			return;
		}
		
		ABELog.d(TAG, "handleIntent create new handler for menuId : " + menuId);

		mCurrentMenuId = menuId;
		// Cleared so an unknown menu id leaves no handler; the current fragment then stays in
		// place while mCurrentMenuId already holds the unknown id.
		mCurrentFragmentHandler = null;
		
		if (FRAGMENT_TAG_LOGIN.equals(menuId))  {
			// [FRA] FRAGMENT_TAG_LOGIN
			mCurrentFragmentHandler = new LoginFragmentHandler();
			setTitle(getString(R.string.abeauto_fragment_title));
		} else if (FRAGMENT_TAG_ABE.equals(menuId)) {
			// [FRA] FRAGMENT_TAG_ABE
			mCurrentFragmentHandler = new DriveFragmentHandler();
			setTitle(getString(R.string.abeauto_fragment_title));
		} else if (FRAGMENT_TAG_ALERT_LIST.equals(menuId)) {
			// [FRA] FRAGMENT_TAG_ALERT_LIST
			mCurrentFragmentHandler = new AlertFragmentHandler();
			setTitle(getString(R.string.alert_main_fragment_title));
		} else if (FRAGMENT_TAG_USER.equals(menuId)) {
			// [FRA] FRAGMENT_TAG_USER
			mCurrentFragmentHandler = new UserFragmentHandler();
			setTitle(getString(R.string.user_fragment_title));
		}
		
		if (mCurrentFragmentHandler != null) {
			// Set content
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.fragment_transaction_enter, R.anim.fragment_transaction_exit);
			// Replacing removes whatever fragment main_content held before.
			ft.replace(R.id.main_content, mCurrentFragmentHandler.getFragment());
			ft.commit();
		}
		
		closeDrawerLayout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ABELog.d(TAG, "onResume");
		
		// Check if you get service stop. The flag is taken off the intent, so it stops the service
		// once and not again at a later resume or recreation.
		boolean stopAbe = getIntent().getBooleanExtra("tag_stop_abe_intent", false);
		if (stopAbe) {
			ABELog.d(TAG, "handleIntent stopAbe ? " + stopAbe);
			getIntent().removeExtra("tag_stop_abe_intent");
			onStopService();
		}
		
		// Redraws the options menu, which onDispatchPrepareOptionMenu fills from the current
		// handler.
		refreshMenu();
	}
	
	@Override
	protected void onDispatchPrepareOptionMenu(final Menu pMenu) {
		// The "create new POI" action appears only while the alert list is the current screen.
		if (null != mCurrentFragmentHandler && mCurrentFragmentHandler instanceof AlertFragmentHandler) {
			MenuItem menuItem = pMenu.add(Menu.NONE, MENU_CREATE_NEW_POI, Menu.NONE, "create new POI");
			menuItem.setIcon(getResources().getDrawable(R.drawable.btn_new_dark));
			MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	protected void stopAbeService() {
		boolean isServiceRunning = isAbeServiceRunning();
		ABELog.d(TAG, "onStartAbe isServiceRunning = " + isServiceRunning);
		if (isServiceRunning) {
			onStopService();
		}
		if (mCurrentFragmentHandler != null && mCurrentFragmentHandler instanceof DriveFragmentHandler) {
			switchToLoginFragment();
		}
		updateLeftPanelContent();
		refreshMenu();
	}
	
	/**
	 * Stops both services whether or not they run; Android's stopService on a service that is not
	 * running just returns false.
	 */
	public void onStopService() {
		ABELog.d(TAG, "onStopService");
		final Intent serviceIntent = new Intent(getApplicationContext(), AbeService.class);
		stopService(serviceIntent);
		
		// Clean route service if launched
		final Intent serviceRouteIntent = new Intent(this, RouteService.class);
		stopService(serviceRouteIntent);
		
		updateLeftPanelContent();
	}
	
	/**
	 * Reaches the login screen by starting this activity with the "login" menu id instead of
	 * changing fragments directly. The application context needs FLAG_ACTIVITY_NEW_TASK to start
	 * an activity.
	 */
	private void switchToLoginFragment() {
		ABELog.d(TAG, "switchToLoginFragment");
		// Simulate an intent send to switch to the login fragment
		final Intent loginIntent = new Intent(getApplicationContext(), HomeActivity.class);
		loginIntent.putExtra(INTENT_EXTRA_STRING_MENU_ID, FRAGMENT_TAG_LOGIN);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(loginIntent);
	}

	@Override
	public void onRefreshMenu() {
		refreshMenu();
	}
	
	@Override
	public void onUserAuthentChange(boolean isAuthent) {
		super.onUserAuthentChange(isAuthent);

		ABELog.d(TAG, "onUserAuthentChange");
		// Only the login screen is told about sign-in changes.
		if (mCurrentFragmentHandler != null && mCurrentFragmentHandler instanceof LoginFragmentHandler) {
			((LoginFragmentHandler)mCurrentFragmentHandler).onUserAuthentChange();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ABELog.d(TAG, "onActivityResult");
		if(mCurrentFragmentHandler != null) {
			// Results go to the handler so its fragment can act on the activity it started.
			mCurrentFragmentHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onDisconnectDoesGoToLogin() {
		// True unless the drive screen is showing, so a disconnect while driving keeps the user on
		// that screen.
		return mCurrentFragmentHandler == null || !(mCurrentFragmentHandler instanceof DriveFragmentHandler);
	}
	
	@Override
	public void stopService() {
		// Unlike stopAbeService, this stops the services without checking them first and leaves
		// the current screen as it is.
		onStopService();
	}
	
}
