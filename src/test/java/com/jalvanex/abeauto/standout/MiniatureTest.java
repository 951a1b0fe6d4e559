/*
 * Checks the floating miniature window that AbeStandOutWindow shows while driving. It is reached
 * from the options menu item or left-menu entry 6, each starting UpgradeActivity, whose button
 * shows window 0. Fixes fed through fix() update the window's speed and distance texts. A drag
 * moves the window and decides which side its panel is drawn on. The window is found through
 * ServiceHost and the shadow window manager's view list, and goes away when a foreground
 * notification's content intent is sent.
 */
package com.jalvanex.abeauto.standout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.appspot.eileiquio.abe.model.POIEntity;
import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abeauto.activity.UpgradeActivity;
import com.jalvanex.abeauto.fragment.ABEautoFragmentContainer;
import com.jalvanex.abelib.util.PoiEntityUtils;
import com.pelnoria.abelib.service.AbeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import dgirard.radar.DriveAppTest;
import dgirard.radar.R;
import dgirard.radar.ServiceHost;
import wei.mark.standout.ui.Window;

public class MiniatureTest extends DriveAppTest {

	/** The id AMenuActivity gives its "Mode miniature" item. */
	private static final int MENU_MINIATURE = 976390;

	@Test
	public void miniatureWindowShowsSpeedThenTheDangerAndItsNotificationClosesIt() {
		// A fixed radar (type 1) with a 50 limit, 0.001° of latitude north of the second fix.
		server.addPoi(new POIEntity().setType(1).setState(0).setSpeed("50").setLatitude(48.8700).setLongitude(2.3077));
		HomeActivity home = drive();
		MenuBuilder options = new MenuBuilder(home);
		home.onPrepareOptionsMenu(options);
		assertEquals("Mode miniature", options.findItem(MENU_MINIATURE).getTitle());
		shadowOf(home).clickMenuItem(MENU_MINIATURE);
		Window window = showWindow();
		assertTrue(windows().contains(window));

		// A fix of 20 is shown as "72", which is 20 × 3.6 (metres per second to km/h). The POI is
		// about 7.8 km away (0.07° of latitude is about 7.78 km, plus a small east offset), shown
		// truncated as "7K".
		fix(48.8000, 2.3000, 20, 3);
		await("the speed", () -> "72".equals(text(window, R.id.stand_out_speed)));
		assertEquals("7K", text(window, R.id.stand_out_distance));
		// 0.001° of latitude is about 111 m, so the distance reads "111" and the speed field
		// switches to the POI's limit of 50.
		fix(48.8690, 2.3077, 20, 3);
		await("the speed limit", () -> "50".equals(text(window, R.id.stand_out_speed)));
		assertEquals("111", text(window, R.id.stand_out_distance));
		draw(window);
		View square = (View) window.findViewById(R.id.stand_out_speed).getParent();
		// The square holding the speed text takes the colour of the POI's type, here type 1.
		assertEquals(PoiEntityUtils.getPoiEntityColor(1), ((ColorDrawable) square.getBackground()).getColor());

		AbeStandOutWindow service = ServiceHost.get(AbeStandOutWindow.class);
		// The window service's own foreground notification closes the window, and the service then
		// has no window 0.
		send(shadowOf(service).getLastForegroundNotification().contentIntent);
		assertFalse(windows().contains(window));
		assertNull(service.getWindow(0));
	}

	@Test
	public void draggingMovesTheWindowAndTurnsItsPanelTowardsTheScreensMiddle() {
		// A type 6 POI with an empty speed string, to show the no-limit text.
		server.addPoi(new POIEntity().setType(6).setState(0).setSpeed("").setLatitude(48.8700).setLongitude(2.3077));
		HomeActivity home = drive();
		shadowOf(home).clickMenuItem(MENU_MINIATURE);
		Window window = showWindow();
		fix(48.8690, 2.3077, 20, 3);
		// A danger without a speed limit shows "ND".
		await("the danger", () -> "ND".equals(text(window, R.id.stand_out_speed)));
		// The starting x; the drags below are checked relative to it, whatever the initial
		// placement.
		int x = window.getLayoutParams().x;

		drag(window, -160);
		assertEquals(x - 160, window.getLayoutParams().x);
		assertTrue("panel on the right in the screen's left half", panelSide(window) > 0);
		drag(window, 200);
		// The two drags add up: x − 160 + 200 = x + 40.
		assertEquals(x + 40, window.getLayoutParams().x);
		assertTrue("panel on the left in the screen's right half", panelSide(window) < 0);
	}

	@Test
	public void leftMenuEntryOpensTheWindowWhichStartsDrivingAndHomeClosesIt() {
		HomeActivity home = launch();
		tapLeftMenu(6);
		Window window = showWindow();
		assertTrue(windows().contains(window));
		await("AbeService", () -> abe() != null);
		AbeService driving = abe();
		// The drive notification shows that choosing entry 6 also started AbeService, not only the
		// window.
		await("the drive notification", () -> shadowOf(driving).getLastForegroundNotification() != null);

		// Its notification opens HomeActivity, on the drive screen; the window goes.
		send(shadowOf(driving).getLastForegroundNotification().contentIntent);
		// The notification's intent is handed to the running HomeActivity before its content is
		// checked.
		deliverHomeIntent();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ABEautoFragmentContainer);
		assertFalse(windows().contains(window));
		// Returning to the app stops the window service altogether, not just its window.
		assertNull(ServiceHost.get(AbeStandOutWindow.class));
	}

	/** Signs in, starts driving and waits for the fixed POIs. */
	private HomeActivity drive() {
		HomeActivity home = startDriving("mini@example.com");
		awaitFixedPois();
		return home;
	}

	/** Opens the UpgradeActivity the app started and taps its button; returns the floating window. */
	private Window showWindow() {
		// Robolectric's getNextStartedActivity takes the intent off the queue, so each call sees
		// the next started activity.
		Intent upgrade = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
		Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get()
				.findViewById(R.id.upgrade_show_button).performClick();
		// Both the service and its window 0 must exist, since the service can be up before the
		// button's window is shown.
		await("the window", () -> ServiceHost.get(AbeStandOutWindow.class) != null
				&& ServiceHost.get(AbeStandOutWindow.class).getWindow(0) != null);
		return ServiceHost.get(AbeStandOutWindow.class).getWindow(0);
	}

	/** Drags the window's body dx pixels to the side. */
	private static void drag(Window window, int dx) {
		long now = SystemClock.uptimeMillis();
		// A down, a move by dx and an up at the same y, 100 ms apart, so the window sees a
		// horizontal drag only.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 200 + dx, 200, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 200 + dx, 200, 0));
		// Idling 500 ms lets the posted layout updates from the drag run before x is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Where the window draws its side panel (the trapeze, the one four-cornered shape): below 0 left
	 * of the middle square, above 0 right of it.
	 */
	private static float panelSide(Window window) {
		ShadowLegacyCanvas canvas = Shadow.extract(draw(window));
		View square = (View) window.findViewById(R.id.stand_out_speed).getParent();
		// The canvas shadow records each drawn path. The first one with exactly four points is
		// taken as the panel.
		for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++) {
			List<ShadowPath.Point> points = ((ShadowLegacyPath) Shadow.extract(canvas.getDrawnPath(i))).getPoints();
			if (points.size() == 4) {
				// Point 1's x minus the square's centre x. For example, a square from 100 to 200
				// and a point at 230 gives +80, so the panel is on the right.
				return points.get(1).getX() - (square.getLeft() + square.getRight()) / 2f;
			}
		}
		throw new AssertionError("no side panel drawn");
	}

	private static Canvas draw(Window window) {
		// An ARGB_8888 bitmap the size of the window. Drawing into it makes the shadow canvas
		// record the paths and brings the backgrounds up to date.
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		window.draw(canvas);
		return canvas;
	}

	private static void send(android.app.PendingIntent intent) {
		try {
			intent.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			// A cancelled intent fails the test instead of passing silently.
			throw new AssertionError(e);
		}
		// Idling runs what the sent intent started, so the caller can assert straight away.
		idle();
	}

	private static String text(Window window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	private static List<View> windows() {
		// The shadow window manager lists the views currently added. A closed floating window
		// drops out of this list.
		WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
	}
}
