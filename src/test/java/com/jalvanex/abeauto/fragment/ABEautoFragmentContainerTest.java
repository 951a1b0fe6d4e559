/*
 * Checks the thank and contest bar that appears when driving past an alerted POI. A tap must
 * update the local user's lists once, reach the server counts and the user's stored entries, and
 * the bar must not come back for that POI. alertedAt drives within reach of the seeded POI and
 * waits for the bar to show.
 */
package com.jalvanex.abeauto.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.appspot.eileiquio.abe.model.UserEntity;
import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abelib.util.CreditManager;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import dgirard.radar.DriveAppTest;
import dgirard.radar.R;

public class ABEautoFragmentContainerTest extends DriveAppTest {

	@Test
	public void thankingTheAlertedPoiCountsOnTheServerAndIsNotOfferedAgain() {
		String poi = seedPoi(1, 0, 0.95, ROAD);
		HomeActivity home = startDriving(BOB);
		View rating = alertedAt(home, 0.75);

		// The button is clicked twice; the size of 1 and the server count of 1 show that the
		// second tap is not recorded.
		home.findViewById(R.id.thank_poi).performClick();
		home.findViewById(R.id.thank_poi).performClick();
		assertEquals(1, CreditManager.getInstance().getUser().getPlus().size());
		await("the thanks", () -> server.getPoi(poi).getNbPlus() == 1);
		UserEntity bob = server.getUser(BOB);
		assertEquals(1, (int) bob.getNbPlus());
		// Each server entry starts with the POI's geohash followed by a pipe.
		assertTrue(bob.getPlus().get(0).startsWith(poi + "|"));
		// One second of main-looper time lets the bar hide; driving on to 0.8 afterwards must not
		// show it again for the same POI.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(rating.isShown());

		drive(home, 0.8, 5);
		assertFalse(rating.isShown());
	}

	@Test
	public void contestingTheAlertedPoiCountsOnTheServer() {
		String poi = seedPoi(1, 0, 0.95, ROAD);
		HomeActivity home = startDriving(BOB);
		alertedAt(home, 0.75);

		home.findViewById(R.id.contest_poi).performClick();
		home.findViewById(R.id.contest_poi).performClick();
		assertEquals(1, CreditManager.getInstance().getUser().getMinus().size());
		await("the contest", () -> server.getPoi(poi).getNbMinus() == 1);
		List<String> minus = server.getUser(BOB).getMinus();
		assertEquals(1, minus.size());
		assertTrue(minus.get(0).startsWith(poi + "|"));
		// Contesting must leave the thank count at zero.
		assertEquals(0, (int) server.getPoi(poi).getNbPlus());
	}

	/** Drives to that point, within reach of the POI; returns the thank/contest bar, once shown. */
	private View alertedAt(HomeActivity home, double f) {
		View rating = home.findViewById(R.id.danger_thank_contest_layout);
		assertFalse(rating.isShown());
		drive(home, f, 6);
		await("the thank/contest bar", rating::isShown);
		return rating;
	}
}
