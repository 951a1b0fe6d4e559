/*
 * Checks the alert list tabs. An admin gets four tabs (added, thanked, contested and proposed
 * POIs), and a plain user gets three, which show an error or empty message when nothing loads.
 * Server data is seeded through the test server and through raw HTTP calls to its API. The list
 * screen is then opened, and each tab's text is read with tab and road. Tapping a POI row must
 * open PoiDescriptionActivity with that POI in the intent.
 */
package com.jalvanex.abeauto.fragmenthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import abe.android.entity.AbePoiEntity;

import com.appspot.eileiquio.abe.model.POIEntity;
import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abeauto.activity.PoiDescriptionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class AlertListTest extends AppTest {

	@Test
	public void anAdminSeesAddedThankedContestedAndProposedPoisAndOpensOne() throws IOException {
		String mine = server.addPoi(poi(AppTest.ADMIN, 1, 0, "Rue A"));
		String thanked = server.addPoi(poi("bob@example.com", 4, 0, "Rue B"));
		String contested = server.addPoi(poi("bob@example.com", 6, 0, "Rue C"));
		// State 2 sets this POI apart from the three with state 0; it is expected only on the
		// fourth tab.
		server.addPoi(poi("bob@example.com", 1, 2, "Rue D"));
		// Earlier drives: the admin thanked one POI and contested another.
		serverCall(AppTest.ADMIN, "users/create");
		// The admin's account is created before the thank and contest calls that follow record
		// against it.
		serverCall(AppTest.ADMIN, "reputations/plus/" + thanked);
		serverCall(AppTest.ADMIN, "reputations/minus/" + contested);

		HomeActivity home = openAlerts(AppTest.ADMIN);
		assertEquals(4, tabStrip(home).getChildCount());
		String added = tab(home, 0, "Rue A");
		// The first tab must list only the admin's own POI; a thanked or proposed one there would
		// mean the tabs are mixed.
		assertFalse(added, added.contains("Rue B") || added.contains("Rue D"));
		assertEquals("Rue B", road(tab(home, 1, "Rue")));
		assertEquals("Rue C", road(tab(home, 2, "Rue")));
		// The user leaves the app and comes back before opening the last tab.
		controller.pause().stop().restart().resume();
		assertEquals("Rue D", road(tab(home, 3, "Rue")));
		assertTrue(server.getCalls().contains("pois.getAllProposed"));

		tab(home, 0, "Rue A");
		ListView list = (ListView) page(home, 0).getView().findViewById(android.R.id.list);
		// Row 0 is the day's section header, row 1 the POI.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		ShadowActivity.IntentForResult description = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(PoiDescriptionActivity.class.getName(), description.intent.getComponent().getClassName());
		assertEquals(mine, ((AbePoiEntity) description.intent.getSerializableExtra("flag_intent_poi")).getGeohash());
	}

	@Test
	public void aUserSeesThreeTabsTheErrorStateAndTheEmptyState() {
		HomeActivity home = launch();
		signIn(home, "carol@example.com");
		// The server stops after sign-in, so the first tab must show the user-data-not-found
		// message and the second the no-POI-added message.
		server.stop();
		tapLeftMenu(2);
		assertEquals(3, tabStrip(home).getChildCount());
		tab(home, 0, home.getString(R.string.user_data_not_found));
		tab(home, 1, home.getString(R.string.no_poi_added));
	}

	private static POIEntity poi(String user, int type, int state, String road) {
		return new POIEntity().setLatitude(48.87).setLongitude(2.30).setType(type)
				.setState(state).setIdCreationUser(user).setRoad(road).setTown("Paris").setSpeed("50");
	}

	/** The one road shown on a page (its rows read type, road, town, speed). */
	private static String road(String page) {
		// The road is the third of five lines; a page with another line count fails, with the page
		// text as the message.
		String[] lines = page.split("\n");
		assertEquals(page, 5, lines.length);
		return lines[2];
	}

	/** A call to the server's API as that account, for seeding what earlier drives left. */
	private void serverCall(String email, String method) throws IOException {
		// The email itself is sent as the bearer token, with an empty POST body; any status of 300
		// or above fails with the method as the message.
		HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/_ah/api/abe/v1/" + method).openConnection();
		call.setRequestMethod("POST");
		call.setRequestProperty("Authorization", "Bearer " + email);
		call.setDoOutput(true);
		call.getOutputStream().close();
		assertTrue(method, call.getResponseCode() < 300);
	}
}
