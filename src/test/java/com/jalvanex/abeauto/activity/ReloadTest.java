/*
 * Checks that the reload menu item fetches the fixed POIs from the test server again and saves
 * them. The fixed hotspot singleton and the saved JSON preference are what the test observes. A
 * POI added to the server after sign-in is expected only after a reload. A second reload is also
 * tried while the service from the first may still be bound.
 */
package com.jalvanex.abeauto.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abe.android.entity.AbePoiEntity;

import com.appspot.eileiquio.abe.model.POIEntity;
import com.jalvanex.abelib.business.HotspotFixed;

import org.junit.Test;

import java.util.Collection;
import java.util.Collections;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class ReloadTest extends AppTest {

	@Test
	public void reloadDownloadsAndSavesTheFixedPoisAgain() {
		String first = server.addPoi(new POIEntity().setType(1).setState(0).setLatitude(48.85).setLongitude(2.35));
		HomeActivity home = launch();
		network(true);
		signIn(home, "hugo@example.com");
		await("the fixed POIs", () -> hasPoi(first));
		String added = server.addPoi(new POIEntity().setType(4).setState(0).setLatitude(45.76).setLongitude(4.83));

		// Counting getAllFixed calls before the click lets the later assertion prove that the
		// reload made a new request instead of reusing the first download.
		int downloads = Collections.frequency(server.getCalls(), "pois.getAllFixed");
		shadowOf(home).clickMenuItem(R.id.menu_reload);
		await("the reloaded POIs", () -> hasPoi(added));
		assertTrue(Collections.frequency(server.getCalls(), "pois.getAllFixed") > downloads);
		await("the POIs to be saved", () -> preferences().getString("DATA_JSON_FIXE_POI", "").contains(added));
		// The saved JSON must still hold the first POI next to the added one, so the reload saves
		// the whole fixed set and not only the new entry.
		assertTrue(preferences().getString("DATA_JSON_FIXE_POI", "").contains(first));

		// A second reload while the service is still bound from the first.
		String third = server.addPoi(new POIEntity().setType(6).setState(0).setLatitude(43.30).setLongitude(5.37));
		shadowOf(home).clickMenuItem(R.id.menu_reload);
		await("the POIs reloaded again", () -> hasPoi(third));
	}

	/**
	 * Finds a POI by geohash in the fixed hotspot collection; a null collection counts as not
	 * found.
	 */
	private static boolean hasPoi(String geohash) {
		Collection<AbePoiEntity> pois = HotspotFixed.getInstance().getHotspotCollection();
		if (pois != null) {
			for (AbePoiEntity poi : pois) {
				if (geohash.equals(poi.getGeohash())) {
					return true;
				}
			}
		}
		return false;
	}
}
