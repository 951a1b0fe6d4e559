// Stand-in for StandOut's StandOutWindow (floating windows library), written anew: a Service that
// shows floating windows through the WindowManager. show() starts it asking for a window; each
// window's body is filled by createAndAttachView and placed with getParams; while windows are
// shown the service runs in the foreground with the getPersistentNotification* notification;
// the close-all intent closes every window (onClose) and stops the service.
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {

	public static final String ACTION_SHOW = "wei.mark.standout.action.SHOW";
	public static final String ACTION_CLOSE_ALL = "wei.mark.standout.action.CLOSE_ALL";
	public static final String EXTRA_ID = "id";

	private static final String CHANNEL_ID = "standout";

	private final SparseArray<Window> mWindows = new SparseArray<Window>();
	private WindowManager mWindowManager;

	/** Starts the service cls, asking it to show its window id. */
	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id));
	}

	/** An intent that, sent to the service cls, closes all its windows. */
	public static Intent getCloseAllIntent(Context context, Class<? extends StandOutWindow> cls) {
		return new Intent(context, cls).setAction(ACTION_CLOSE_ALL);
	}

	public abstract String getAppName();

	public abstract int getAppIcon();

	/** Fills the body frame of window id. */
	public abstract void createAndAttachView(int id, FrameLayout frame);

	public abstract StandOutLayoutParams getParams(int id, Window window);

	/** The StandOutFlags bits of window id. */
	public int getFlags(int id) {
		return 0;
	}

	public int getNotificationId() {
		return 1;
	}

	public String getPersistentNotificationTitle(int id) {
		return getAppName();
	}

	public String getPersistentNotificationMessage(int id) {
		return "";
	}

	/** The intent sent to this service when the notification is tapped, or null for none. */
	public Intent getPersistentNotificationIntent(int id) {
		return null;
	}

	/** Called after a body drag moved window id. */
	public void onMove(int id, Window window, View view, MotionEvent event) {
	}

	/** Called before window id closes; true keeps it open. */
	public boolean onClose(int id, Window window) {
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
			show(intent.getIntExtra(EXTRA_ID, 0));
		} else if (intent != null && ACTION_CLOSE_ALL.equals(intent.getAction())) {
			closeAll();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Windows still shown when the service is stopped go with it.
		for (int i = 0; i < mWindows.size(); i++) {
			mWindowManager.removeView(mWindows.valueAt(i));
		}
		mWindows.clear();
		super.onDestroy();
	}

	/** The window shown with this id, or null. */
	public Window getWindow(int id) {
		return mWindows.get(id);
	}

	private void show(final int id) {
		if (mWindows.get(id) != null) {
			return;
		}
		final Window window = new Window(this, id);
		createAndAttachView(id, window.getBody());
		final StandOutLayoutParams params = getParams(id, window);
		if ((getFlags(id) & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0) {
			window.setOnTouchListener(new View.OnTouchListener() {
				private float mDownX, mDownY;
				private int mStartX, mStartY;

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						mDownX = event.getRawX();
						mDownY = event.getRawY();
						mStartX = params.x;
						mStartY = params.y;
						break;
					case MotionEvent.ACTION_MOVE:
						params.x = mStartX + (int) (event.getRawX() - mDownX);
						params.y = mStartY + (int) (event.getRawY() - mDownY);
						mWindowManager.updateViewLayout(window, params);
						onMove(id, window, view, event);
						break;
					default:
						break;
					}
					return true;
				}
			});
		}
		window.setLayoutParams(params);
		mWindowManager.addView(window, params);
		mWindows.put(id, window);
		startForeground(getNotificationId(), buildPersistentNotification(id));
	}

	private void closeAll() {
		for (int i = mWindows.size() - 1; i >= 0; i--) {
			int id = mWindows.keyAt(i);
			Window window = mWindows.valueAt(i);
			if (!onClose(id, window)) {
				mWindowManager.removeView(window);
				mWindows.removeAt(i);
			}
		}
		stopForeground(true);
		stopSelf();
	}

	private Notification buildPersistentNotification(int id) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getAppName(),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(getAppIcon())
				.setContentTitle(getPersistentNotificationTitle(id))
				.setContentText(getPersistentNotificationMessage(id))
				.setOngoing(true);
		Intent intent = getPersistentNotificationIntent(id);
		if (intent != null) {
			builder.setContentIntent(PendingIntent.getService(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	/**
	 * The WindowManager params of a floating window: w x h pixels at x, y from the screen's top
	 * left; Integer.MIN_VALUE for x or y centres the window on that axis.
	 */
	public class StandOutLayoutParams extends WindowManager.LayoutParams {

		public final int id;

		public StandOutLayoutParams(int id, int w, int h, int x, int y) {
			super(w, h, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
					FLAG_NOT_TOUCH_MODAL | FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
			this.id = id;
			if ((getFlags(id) & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0) {
				flags |= FLAG_NOT_FOCUSABLE;
			}
			gravity = Gravity.TOP | Gravity.LEFT;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			this.x = x == Integer.MIN_VALUE ? (metrics.widthPixels - w) / 2 : x;
			this.y = y == Integer.MIN_VALUE ? (metrics.heightPixels - h) / 2 : y;
		}
	}
}
