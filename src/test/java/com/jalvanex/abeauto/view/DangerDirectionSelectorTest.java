/*
 * Checks the danger direction selector drawn over the middle of the drive screen. A tap at its
 * centre opens it. Taps at offsets in dp then pick a danger part and a side of the road. A timer
 * ends the choice and sends the new POI to the fake server, which the map then shows as a marker.
 * The tests also cover a lost network, which blocks the selector and overlays the top alert area,
 * and a signed-out user, whom the tap sends to the account picker first. Every test seeds one POI,
 * so a created POI shows as a server list size of 2.
 */
package com.jalvanex.abeauto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.appspot.eileiquio.abe.model.POIEntity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abelib.adapter.SampleItem;
import com.jalvanex.abelib.util.CreditManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dgirard.radar.DriveAppTest;
import dgirard.radar.R;

public class DangerDirectionSelectorTest extends DriveAppTest {

	@Test
	public void aDangerChosenOnTheSelectorIsCreatedAtTheTimersEndAndDrawnOnTheMap() {
		seedPoi(1, 0, -3, "Boulevard Périphérique");
		HomeActivity home = startDriving(BOB);
		// Two fixes along the route, so the road name and the bearing are known before the
		// selector is used.
		drive(home, 0.35, 6);
		drive(home, 0.45, 5);
		await("the road name", () -> visibleText(home.getWindow().getDecorView()).contains(ROAD + "/"));
		// The offsets below are in dp; multiplying by the density turns them into pixels.
		float d = home.getResources().getDisplayMetrics().density;

		tap(home, 0, 0);
		// One second for the selector to open before its parts are tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The traffic-jam part: bottom row, third column, above the strip.
		tap(home, 64 * d, -38 * d - 32 * d);
		// My side of the road: right of the button.
		tap(home, 100 * d, 0);
		// Waiting out the selector's timer is what sends the POI; no tap confirms it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		await("the POI on the server", () -> server.getPois().size() == 2);

		// Closed, the selector takes no tap where its strip was.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Once the selector has closed, a finger 75 dp right of the centre falls through to the
		// screen below.
		assertFalse(takenBySelector(home, 75 * d, 0));

		// Index 1 is the new POI, after the seeded one at index 0.
		POIEntity created = server.getPois().get(1);
		assertEquals(5, (int) created.getType());
		assertEquals(1, (int) created.getState());
		// Sens "1" comes from the tap on the right of the button, the driver's own side.
		assertEquals("1", created.getSens());
		// The POI is placed at the last fix, along(0.45), not at where the taps were.
		assertEquals(along(0.45).latitude, created.getLatitude(), 1e-9);
		assertEquals(ROAD + "/Av. Charles de Gaulle", created.getRoad());
		// The bearing of the route between the two fixes is 214, within 1.
		assertEquals(214, Float.parseFloat(created.getBearing()), 1);
		LatLng at = along(0.45);
		await("the marker", () -> {
			// The map marker is matched by exact position against the POI's coordinates.
			for (Marker marker : map(home).getMarkers()) {
				if (marker.getPosition().equals(at)) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void withoutNetworkTheSelectorStaysClosedAndTheScreenShowsNoDataUntilItIsBack() {
		seedPoi(1, 0, -3, "Boulevard Périphérique");
		HomeActivity home = startDriving(BOB);
		drive(home, 0.35, 6);
		FrameLayout top = (FrameLayout) home.findViewById(R.id.top_alert_container);

		network(false);
		// Losing the network shows the no-data toast and puts a foreground over the top alert
		// container.
		assertEquals(home.getString(R.string.no_source_of_data), ShadowToast.getTextOfLatestToast());
		assertNotNull(top.getForeground());
		tap(home, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Only the seeded POI remains after 6 s: with no network the tap opens nothing and nothing
		// is sent.
		assertEquals(1, server.getPois().size());

		network(true);
		// With the network back the overlay is removed. A plain tap left for 6 s is then enough to
		// create a POI.
		assertNull(top.getForeground());
		tap(home, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		await("the POI on the server", () -> server.getPois().size() == 2);
	}

	@Test
	public void signedOutTheSelectorAsksForSignInAndThenOffersToDeclare() {
		seedPoi(1, 0, -3, "Boulevard Périphérique");
		HomeActivity home = launch();
		// The start button only becomes enabled once the saved account has been read, here with
		// none found.
		await("the saved account to be read", () -> home.findViewById(R.id.start_stop_imageview).isEnabled());
		ListView menu = (ListView) home.findViewById(R.id.left_menu_list);
		for (int i = 0; i < menu.getCount(); i++) {
			// The item is found by its SampleItem position rather than by list index, since
			// headers can sit between the rows.
			if (menu.getItemAtPosition(i) instanceof SampleItem && ((SampleItem) menu.getItemAtPosition(i)).position == 0) {
				shadowOf(menu).performItemClick(i);
			}
		}
		// The started intent is handed to the running HomeActivity, after which AbeService is up
		// without any sign-in.
		deliverHomeIntent();
		await("AbeService", () -> abe() != null);

		addAccount(home, BOB);
		// Signed out, the first tap opens the account picker instead of the selector.
		tap(home, 0, 0);
		pickAccount(home, BOB);
		await("the user", () -> CreditManager.getInstance().getUser() != null);
		drive(home, 0.35, 6);
		tap(home, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		await("the POI on the server", () -> server.getPois().size() == 2);
		// The POI is credited to the account picked just before.
		assertEquals(BOB, server.getPois().get(1).getIdCreationUser());
	}

	/** Whether the selector takes a finger down at that place from its centre, on the screen as drawn. */
	private static boolean takenBySelector(HomeActivity home, float dx, float dy) {
		View screen = home.getWindow().getDecorView();
		// Drawing the whole screen first makes the selector's drawn state current before it is
		// asked about the touch.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		View middle = home.findViewById(R.id.fragment_middle_container);
		long now = SystemClock.uptimeMillis();
		// dispatchTouchEvent returns true only if the selector consumes the down event.
		return home.findViewById(R.id.danger_direction_selector).dispatchTouchEvent(MotionEvent.obtain(now, now,
				MotionEvent.ACTION_DOWN, middle.getLeft() + middle.getWidth() / 2f + dx, middle.getTop() + middle.getHeight() / 2f + dy, 0));
	}

	/** A tap at that place from the selector's centre (the middle of the screen). */
	private static void tap(HomeActivity home, float dx, float dy) {
		View middle = home.findViewById(R.id.fragment_middle_container);
		int[] origin = new int[2];
		// Window coordinates of the middle container, so the tap lands at its centre plus (dx, dy)
		// however the views above it are laid out.
		middle.getLocationInWindow(origin);
		touch(home, origin[0] + middle.getWidth() / 2f + dx, origin[1] + middle.getHeight() / 2f + dy);
	}
}
