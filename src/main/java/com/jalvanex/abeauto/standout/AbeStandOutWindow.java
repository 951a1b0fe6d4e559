/*
 * Runs the floating window service that hosts AbeStandOutView in a movable, non-focusable StandOut
 * window. On creation it starts AbeService and hands it a Messenger wrapping MyHandler; messages
 * that arrive there are unpacked and turned into updateInfo calls on the view. onMove tells the
 * view which half of the screen the window is on so the panel is drawn on the side facing the
 * middle of the screen.
 */
package com.jalvanex.abeauto.standout;

import abe.android.entity.AbePoiEntity;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abelib.util.ABELog;
import com.pelnoria.abelib.service.AbeService;

import dgirard.radar.R;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class AbeStandOutWindow extends StandOutWindow {

	private static final String TAG = AbeStandOutWindow.class.getCanonicalName();
	private AbeStandOutView mAbeStandOutView;
	private MyHandler mHandler;
	private Messenger mMessenger = null;
	private Point mScreenSize;

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			ABELog.d(TAG, "handleMessage");
			Bundle b = msg.getData();

			// All values come from the message Bundle with defaults, so missing keys give 0,
			// false, null or true for the direction flag.
			if (b != null) {
				float distanceFromDanger = b.getFloat("distanceFromDanger", 0);
				int speedKilometreByHour = b.getInt("speed", 0);
				AbePoiEntity hotspot = (AbePoiEntity) b.getSerializable("hotspot");
				boolean isThereADanger = b.getBoolean("is_there_a_danger", false);
				String roadCurrentName = b.getString("road_name");
				ABELog.d(TAG, "roadCurrentName : " + roadCurrentName);
				Location lastLocation = b.getParcelable("last_location");
				boolean isDangerInMyDirection = b.getBoolean("key_is_on_my_road", true);

				ABELog.d(TAG, "speed = " + speedKilometreByHour);
				ABELog.d(TAG, "distanceFromDanger = " + distanceFromDanger);
				ABELog.d(TAG, "is nearestHotspot null = " + (hotspot == null));

				// update GUI; without a hotspot there is no distance to show
				if (lastLocation != null && hotspot != null) {

					// update distance to hotspot
					float distance[] = new float[4];
					// distanceBetween writes the distance in metres into distance[0], which is the
					// only element used.
					Location.distanceBetween(lastLocation.getLatitude(),
							lastLocation.getLongitude(), hotspot.getLatitude(),
							hotspot.getLongitude(), distance);
					if (mAbeStandOutView != null) {
						// During a danger the hotspot's speed limit is shown; otherwise the
						// current speed from the message is shown as text.
						if (isThereADanger) {
							mAbeStandOutView.updateInfo(isThereADanger, hotspot.getType(),
									hotspot.getSpeed(), distance[0], isDangerInMyDirection);
						} else {
							mAbeStandOutView.updateInfo(isThereADanger, hotspot.getType(),
									String.valueOf(speedKilometreByHour), distance[0],
									isDangerInMyDirection);
						}
					}
				}
			}
		}
	}

	private boolean isAbeServiceRunning() {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Scans every running service, with no count limit, for one whose class name equals
		// AbeService's.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (AbeService.class.getName().equals(service.service.getClassName())) {
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}

	@Override
	public boolean onClose(int id, Window window) {
		ABELog.d(TAG, "onClose");

		// Stops this window service before the library closes the window.
		stopSelf();
		return super.onClose(id, window);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ABELog.d(TAG, "onCreate");
		mHandler = new MyHandler();
		mMessenger = new Messenger(mHandler);
		Intent intentAbeService = new Intent(this, AbeService.class);
		// The Messenger rides in the start intent so AbeService has a channel back to MyHandler.
		intentAbeService.putExtra("messenger", mMessenger);
		intentAbeService.putExtra("tag_intent_name", HomeActivity.class.getName());

		ABELog.d(TAG, "createIntentToStartAbeService is mMessenger null " + (mMessenger == null));
		startService(intentAbeService);

	}

	@Override
	public String getAppName() {
		return "ABEauto";
	}

	@Override
	public int getAppIcon() {
		return R.drawable.icon_notification;
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		ABELog.d(TAG, "createAndAttachView");
		// The view reference is kept so the handler and onMove can reach it; both check it for
		// null because messages or moves may come before it exists.
		mAbeStandOutView = new AbeStandOutView(getApplicationContext());
		mAbeStandOutView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		frame.addView(mAbeStandOutView);

		// retrieve the screen size
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			mScreenSize = new Point();
			display.getSize(mScreenSize);
		}
	}

	@Override
	public StandOutLayoutParams getParams(int id, Window window) {
		ABELog.d(TAG, "getParams");
		return new StandOutLayoutParams(id, 400, 400,
				Integer.MIN_VALUE, Integer.MIN_VALUE);

	}

	@Override
	public void onMove(int id, Window window, View view, MotionEvent event) {
		ABELog.d(TAG, "onMove");
		super.onMove(id, window, view, event);

		// screen width, or the window width when the screen size is unknown
		int size = 0;
		if (mScreenSize != null) {
			size = mScreenSize.x;
		} else {
			size = window.getWidth();
		}

		boolean isOnRightPartOfTheScreen = false;
		// Compares the window's horizontal centre with half the width; for example a 1080 px
		// screen with x 600 and width 400 gives 800 > 540, so it is on the right.
		if (((window.getLayoutParams().x + (window.getWidth() / 2)) > (size / 2))) {
			isOnRightPartOfTheScreen = true;
		}

		if (mAbeStandOutView != null) {
			// A true value here means the right half, which makes the view draw the trapeze left
			// of the square, toward the screen centre.
			mAbeStandOutView.setPartOfTheScreen(isOnRightPartOfTheScreen);
		}
	}

	@Override
	public int getNotificationId() {
		return 2;
	}

	@Override
	public int getFlags(int id) {
		ABELog.d(TAG, "getFlags");
		// Adds dragging by the window body and makes the window non-focusable on top of the
		// library's default flags.
		return super.getFlags(id)
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE;
	}

	@Override
	public String getPersistentNotificationTitle(int id) {
		return "ABEille";
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return "Cliquer pour fermer";
	}

	@Override
	public Intent getPersistentNotificationIntent(int id) {
		ABELog.d(TAG, "getPersistentNotificationIntent");
		// Tapping the persistent notification closes every window of this service, matching its
		// "Cliquer pour fermer" message.
		return StandOutWindow.getCloseAllIntent(this, AbeStandOutWindow.class);
	}

}
