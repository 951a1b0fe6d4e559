/*
 * Drives the POI description and the create and edit form from start to end against the test
 * server. Covered: opening a POI from a tab's list, editing and saving it, creating one through
 * the map picker, and the state choices an admin and a plain user get. Activities started for a
 * result are built by hand from a parcel copy of their intent (next), and their result is handed
 * back to the caller (back). Checks read the server's stored POIs and call log, the in-memory
 * HotspotFixed list and the JSON stored in the preferences.
 */
package com.jalvanex.abeauto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import abe.android.entity.AbePoiEntity;

import com.appspot.eileiquio.abe.model.POIEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalvanex.abelib.business.HotspotFixed;
import com.jalvanex.abelib.business.address.Address;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class PoiFormTest extends AppTest {

	/**
	 * A signed-in user who is not ADMIN; the form offers such a user other state choices than an
	 * admin.
	 */
	private static final String USER = "alice@example.com";

	/**
	 * Set by each test through openAlerts and read by openRow, so it must be assigned before
	 * openRow is called.
	 */
	private HomeActivity home;

	@Test
	public void theDescriptionShowsThePoiAndItsEditGoesBackToTheList() {
		// frontOrBack 1 is shown as "Flash de dos"; nbPlus 3, nbMinus 1 and score 4 come back as
		// the thanks count, contest count and rating.
		String geohash = server.addPoi(poi(ADMIN, 0, "Rue A/R. A").setFrontOrBack(1).setNbPlus(3).setNbMinus(1).setScore(4));
		home = openAlerts(ADMIN);
		PoiDescriptionActivity description = openRow(0, "Rue A/R. A");
		assertEquals("Radar fixe", text(description, R.id.alert_indication_icon_type));
		// Speed "50" and town "Paris" come from the poi helper.
		assertEquals("50", text(description, R.id.alert_indication_speed_limit));
		assertEquals("Paris", text(description, R.id.alert_indication_city));
		assertEquals("Rue A/R. A", text(description, R.id.alert_info_road_name));
		assertEquals("Flash de dos", text(description, R.id.alert_info_radar_flash_direction));
		assertEquals("3", text(description, R.id.alert_info_thanks_count));
		assertEquals("1", text(description, R.id.alert_info_contest_count));
		assertEquals(4f, ((RatingBar) description.findViewById(R.id.ratingBar)).getRating(), 0f);
		GoogleMap map = map(description);
		await("the POI on the map", () -> map.getMarkers().size() > 0);
		// The marker sits at the poi helper's coordinates.
		assertEquals(new LatLng(48.87, 2.30), map.getMarkers().get(0).getPosition());

		CreateNewPoiActivity form = edit(description);
		assertEquals("Rue A/R. A", text(form, R.id.alert_info_road_name));
		assertEquals("Paris", text(form, R.id.alert_city_name_edittext));
		// For an admin editing a fixed (state 0) POI, the spinner offers update and delete only; a
		// proposed POI adds "Rendre fixe".
		assertEquals(Arrays.asList("Mettre à jour", "Supprimer"), entries(form, R.id.spinner_poi_state));
		select(form, R.id.spinner_poi_speed, "70 km/h");
		save(form);
		assertEquals("70", server.getPoi(geohash).getSpeed());
		// A plain update of a fixed POI must not call stick.
		assertFalse(server.getCalls().contains("pois.stick " + geohash));
		// The form's result goes to the description, which must now show the saved speed.
		back(description, form);
		assertEquals("70", text(description, R.id.alert_indication_speed_limit));
		// Turned, the screen still shows the edited POI and hands it back.
		description.recreate();
		idle();
		// The shadow's controller holds the recreated activity; the old reference still points at
		// the destroyed one.
		description = ReflectionHelpers.<ActivityController<PoiDescriptionActivity>>getField(shadowOf(description), "controller").get();
		assertEquals("70", text(description, R.id.alert_indication_speed_limit));
		description.onBackPressed();
		back(home, description);
		assertTrue(tab(home, 0, "Rue A/R. A").contains("70"));
		// The in-memory fixed list may change after the tab does, so the test waits for it.
		await("the local fixed list", () -> "70".equals(fixedPoi(geohash).getSpeed()));
	}

	@Test
	public void aUserCreatesAFixedPoiThatComesBackToTheListAndAtTheNextStart() {
		// Enough fixed POIs that the stored list passes the size the app reads back.
		for (String road : new String[] {"Rue A/R. A", "Rue B/R. B", "Rue C/R. C"}) {
			server.addPoi(poi("bob@example.com", 0, road));
		}
		home = openAlerts(USER);
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		// The options menu is built and prepared first, so findItem can find the item with that id
		// before it is clicked.
		shadowOf(home).clickMenuItem(menu.findItem(34098567).getItemId());
		CreateNewPoiActivity form = next(home, CreateNewPoiActivity.class);
		// A plain user creating a POI gets a single state choice.
		assertEquals(Arrays.asList("Proposer comme fixe"), entries(form, R.id.spinner_poi_state));
		select(form, R.id.spinner_poi_type, "Radar fixe");
		select(form, R.id.spinner_poi_speed, "50 km/h");
		select(form, R.id.spinner_poi_flash_direction, "Flash de dos");
		form.findViewById(R.id.modify_map_button).performClick();
		CreateNewPoiMapActivity map = next(form, CreateNewPoiMapActivity.class);
		// The road is filled in by a lookup that can finish later, so the test waits until it
		// appears.
		await("the road", () -> text(map, R.id.road_name_textview).length() > 0);
		map.findViewById(R.id.validate_new_poi).performClick();
		back(form, map);
		save(form);

		// Index 3: the three POIs added above come first, so the created one is fourth.
		POIEntity created = server.getPois().get(3);
		// Type 1 for "Radar fixe", speed "50", frontOrBack 1 for "Flash de dos", road and town
		// from the map's lookup, state 2 for "Proposer comme fixe", and the creating user.
		assertEquals(Arrays.asList(1, "50", 1, "Rue de Rivoli/Rue de Rivoli", "Paris", 2, USER),
				Arrays.asList(created.getType(), created.getSpeed(), created.getFrontOrBack(), created.getRoad(),
						created.getTown(), created.getState(), created.getIdCreationUser()));
		// The form returns the created POI under "flag_intent_poi", and it carries the server's
		// geohash.
		AbePoiEntity returned = (AbePoiEntity) shadowOf(form).getResultIntent().getSerializableExtra("flag_intent_poi");
		assertEquals(created.getGeohash(), returned.getGeohash());
		back(home, form);
		assertEquals("Rue de Rivoli/Rue de Rivoli", fixedPoi(created.getGeohash()).getRoad());
		// A new POI shows 0 thanks, matching AbePoiEntity's default nbPlus of 0.
		assertEquals("0", text(openRow(0, "Rue de Rivoli/Rue de Rivoli"), R.id.alert_info_thanks_count));

		// The next start: a new process, whose services read the fixed POIs from the preferences.
		newProcess();
		launch();
		await("the stored fixed POIs", () -> HotspotFixed.getInstance().getHotspotCollection() != null);
		List<String> roads = new ArrayList<String>();
		String storedGeohash = null;
		for (AbePoiEntity poi : HotspotFixed.getInstance().getHotspotCollection()) {
			roads.add(poi.getRoad());
			storedGeohash = poi.getGeohash();
		}
		// The three added POIs come first and the created one last; the loop keeps the last
		// geohash, which must be the created POI's.
		assertEquals(Arrays.asList("Rue A/R. A", "Rue B/R. B", "Rue C/R. C", "Rue de Rivoli/Rue de Rivoli"), roads);
		assertEquals(created.getGeohash(), storedGeohash);
	}

	@Test
	public void aCreationTheServerFailsClosesTheFormWithoutAResult() {
		home = openAlerts(USER);
		shadowOf(home).clickMenuItem(34098567);
		CreateNewPoiActivity form = next(home, CreateNewPoiActivity.class);
		// With the server stopped before save, the create request fails.
		server.stop();
		save(form);
		assertEquals("Échec de la création de l'alerte", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
	}

	@Test
	public void theMapPlacesThePoiFromATownSuggestionAndTheRotation() {
		home = openAlerts(ADMIN);
		shadowOf(home).clickMenuItem(34098567);
		CreateNewPoiActivity form = next(home, CreateNewPoiActivity.class);
		// An admin creating a POI gets "Rendre fixe" as the only entry.
		assertEquals(Arrays.asList("Rendre fixe"), entries(form, R.id.spinner_poi_state));
		form.findViewById(R.id.modify_map_button).performClick();
		CreateNewPoiMapActivity map = next(form, CreateNewPoiMapActivity.class);
		// The map fills the road and town from its starting centre.
		await("the road at the map's centre", () -> text(map, R.id.road_name_textview).equals("Rue de Rivoli/Rue de Rivoli"));
		assertEquals("Paris", text(map, R.id.alert_city_name_edittext));

		AutoCompleteTextView town = (AutoCompleteTextView) map.findViewById(R.id.alert_city_name_edittext);
		town.setText("Neuil");
		// Typing part of a town brings up suggestions; the test waits until there are two.
		await("the suggestions", () -> town.getAdapter().getCount() == 2);
		town.showDropDown();
		idle();
		// Picks the suggestion by its address text, not by a fixed position in the list.
		for (int i = 0; i < 2; i++) {
			if (((Address.GeoCoding) town.getAdapter().getItem(i)).mAddress.startsWith("Pont de Neuilly")) {
				town.setListSelection(i);
			}
		}
		// performCompletion applies the chosen suggestion, which moves the map camera to its
		// coordinates.
		town.performCompletion();
		LatLng place = new LatLng(48.88883, 2.25872);
		assertEquals(place, ((SupportMapFragment) map.getSupportFragmentManager()
				.findFragmentById(R.id.map_container)).getMap().getCameraPosition().target);
		((SeekBar) map.findViewById(R.id.poi_rotation_seekbar)).setProgress(90);
		// The seek bar set to 90 comes back as the bearing string "90".
		map.findViewById(R.id.validate_new_poi).performClick();
		AbePoiEntity placed = (AbePoiEntity) shadowOf(map).getResultIntent().getSerializableExtra("flag_intent_poi");
		assertEquals("90", placed.getBearing());
		back(form, map);
		// The form's town field takes the full text of the suggestion.
		assertEquals("Pont de Neuilly, Neuilly-sur-Seine, France", text(form, R.id.alert_city_name_edittext));
		await("the placed POI on the form's map", () -> map(form).getMarkers().size() > 0);
		assertEquals(place, map(form).getMarkers().get(0).getPosition());

		form.findViewById(R.id.modify_map_button).performClick();
		CreateNewPoiMapActivity again = next(form, CreateNewPoiMapActivity.class);
		again.findViewById(R.id.cancel_new_poi).performClick();
		// A cancelled map returns RESULT_CANCELED with no result intent.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertNull(shadowOf(again).getResultIntent());
	}

	@Test
	public void theMapKeepsTheTownOfAnEditedPoiThatNoLookupHasFound() {
		server.addPoi(poi(ADMIN, 0, "Rue A/R. A"));
		home = openAlerts(ADMIN);
		CreateNewPoiActivity form = edit(openRow(0, "Rue A/R. A"));
		// With the server stopped, no lookup from the map can succeed, so the town must come from
		// the edited POI.
		server.stop();
		form.findViewById(R.id.modify_map_button).performClick();
		CreateNewPoiMapActivity map = next(form, CreateNewPoiMapActivity.class);
		map.findViewById(R.id.validate_new_poi).performClick();
		AbePoiEntity placed = (AbePoiEntity) shadowOf(map).getResultIntent().getSerializableExtra("flag_intent_poi");
		assertEquals("Paris", placed.getTown());
	}

	@Test
	public void anEditKeepsARoadOfOnePart() {
		// Other roads here have two parts joined by "/"; this one has none, and save must send it
		// unchanged.
		String geohash = server.addPoi(poi(ADMIN, 0, "Rue A"));
		home = openAlerts(ADMIN);
		CreateNewPoiActivity form = edit(openRow(0, "Rue A"));
		assertEquals("Rue A", text(form, R.id.alert_info_road_name));
		save(form);
		assertEquals("Rue A", server.getPoi(geohash).getRoad());
	}

	@Test
	public void anAdminFixesAProposedPoiAndDeletesHisOwn() {
		// State 2 by another user; this POI is listed in tab 3.
		String proposed = server.addPoi(poi("bob@example.com", 2, "Rue D/R. D"));
		String own = server.addPoi(poi(ADMIN, 0, "Rue A/R. A"));
		server.addPoi(poi("bob@example.com", 0, "Rue B/R. B"));
		home = openAlerts(ADMIN);

		PoiDescriptionActivity description = openRow(3, "Rue D/R. D");
		CreateNewPoiActivity form = edit(description);
		assertEquals(Arrays.asList("Mettre à jour", "Rendre fixe", "Supprimer"), entries(form, R.id.spinner_poi_state));
		select(form, R.id.spinner_poi_state, "Rendre fixe");
		save(form);
		// Making it fixed sends both an update and a stick for its geohash, in either order as
		// containsAll checks, and the server then holds state 0.
		assertTrue(server.getCalls().containsAll(Arrays.asList("pois.update", "pois.stick " + proposed)));
		assertEquals(0, (int) server.getPoi(proposed).getState());
		back(description, form);
		description.onBackPressed();
		back(home, description);
		// After the stick, tab 3 shows its empty message and tab 0 lists the POI beside the
		// admin's own.
		tab(home, 3, home.getString(R.string.no_poi_added));
		assertTrue(tab(home, 0, "Rue D/R. D").contains("Rue A/R. A"));

		description = openRow(0, "Rue A/R. A");
		form = edit(description);
		select(form, R.id.spinner_poi_state, "Supprimer");
		// Unlike save, nothing waits here: back checks at once that the form is finishing, and the
		// server, local list and stored list are awaited after that.
		form.findViewById(R.id.validate_new_poi).performClick();
		back(description, form);
		back(home, description);
		assertFalse(tab(home, 0, "Rue D/R. D").contains("Rue A/R. A"));
		// A deleted POI has state 4 on the server.
		await("the deletion", () -> server.getPoi(own).getState() == 4);
		await("the local fixed list", () -> fixedPoi(own) == null);
		await("the stored fixed list", () -> storedRoads().equals(Arrays.asList("Rue B/R. B")));
	}

	@Test
	public void aUserProposesToDeleteHisFixedPoi() {
		String own = server.addPoi(poi(USER, 0, "Rue A/R. A"));
		home = openAlerts(USER);
		PoiDescriptionActivity description = openRow(0, "Rue A/R. A");
		CreateNewPoiActivity form = edit(description);
		// A user's own fixed POI offers update and "Proposer la suppression".
		assertEquals(Arrays.asList("Mettre à jour", "Proposer la suppression"), entries(form, R.id.spinner_poi_state));
		select(form, R.id.spinner_poi_state, "Proposer la suppression");
		form.findViewById(R.id.validate_new_poi).performClick();
		back(description, form);
		description.onBackPressed();
		back(home, description);
		tab(home, 0, home.getString(R.string.no_poi_added));
		// A proposed deletion sets state 3 on the server and removes the POI from the local fixed
		// list.
		await("the proposal", () -> server.getPoi(own).getState() == 3);
		await("the local fixed list", () -> fixedPoi(own) == null);
	}

	private static POIEntity poi(String user, int state, String road) {
		// Every helper POI has the same coordinates, type 1, speed "50", town "Paris" and
		// frontOrBack 0; only user, state and road vary.
		return new POIEntity().setLatitude(48.87).setLongitude(2.30).setType(1).setState(state)
				.setIdCreationUser(user).setRoad(road).setTown("Paris").setSpeed("50").setFrontOrBack(0);
	}

	/** Taps the row of the tab's list that shows that road and opens its description. */
	private PoiDescriptionActivity openRow(int tab, String road) {
		tab(home, tab, road);
		ListView list = (ListView) page(home, tab).getView().findViewById(android.R.id.list);
		// Only rows that are laid out are searched, and each matching row is clicked.
		for (int i = 0; i < list.getChildCount(); i++) {
			// The line break after the road keeps "Rue A" from matching a row that shows "Rue A/R.
			// A".
			if (visibleText(list.getChildAt(i)).contains(road + "\n")) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
			}
		}
		return next(home, PoiDescriptionActivity.class);
	}

	private static CreateNewPoiActivity edit(PoiDescriptionActivity description) {
		MenuBuilder menu = new MenuBuilder(description);
		description.onCreateOptionsMenu(menu);
		// Depends on edit being the first item of the description's options menu.
		description.onOptionsItemSelected(menu.getItem(0));
		return next(description, CreateNewPoiActivity.class);
	}

	/**
	 * Builds the activity that the caller started for a result, as the host does: from a copy of the
	 * intent, as it comes through a parcel.
	 */
	private static <T extends Activity> T next(Activity caller, Class<T> cls) {
		// A round trip through a Parcel hands the new activity copies of the extras, as the host
		// does, and fails here on an extra that cannot be written.
		Parcel parcel = Parcel.obtain();
		shadowOf(caller).getNextStartedActivityForResult().intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Checks that the caller started the expected activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Lets posted work run before the test reads the screen.
		idle();
		return activity;
	}

	/** Hands the finished activity's result back to its caller, as the host does. */
	private static void back(Activity caller, Activity finished) {
		// A result is handed back only from an activity that has called finish.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		idle();
	}

	private static void save(CreateNewPoiActivity form) {
		form.findViewById(R.id.validate_new_poi).performClick();
		// The form finishes only after the server has answered, so waiting for isFinishing waits
		// for the save.
		await("the server's answer", form::isFinishing);
	}

	private static List<String> entries(Activity activity, int spinner) {
		SpinnerAdapter adapter = ((Spinner) activity.findViewById(spinner)).getAdapter();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The spinner's items are plain strings, as PoiSpinnerAdapter adds them.
			entries.add((String) adapter.getItem(i));
		}
		return entries;
	}

	private static void select(Activity activity, int spinner, String entry) {
		((Spinner) activity.findViewById(spinner)).setSelection(entries(activity, spinner).indexOf(entry));
		// Lets the selection listener run before the next step.
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static GoogleMap map(Activity activity) {
		// Works only for an APoiActivity whose map fragment is in map_container.
		return ((SupportMapFragment) ((APoiActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.map_container)).getMap();
	}

	private static AbePoiEntity fixedPoi(String geohash) {
		Collection<AbePoiEntity> fixed = HotspotFixed.getInstance().getHotspotCollection();
		// Loops over a copy, so a change to the app's collection during the loop does not break
		// it.
		for (AbePoiEntity poi : new ArrayList<AbePoiEntity>(fixed)) {
			if (geohash.equals(poi.getGeohash())) {
				return poi;
			}
		}
		return null;
	}

	private static List<String> storedRoads() {
		// Reads the fixed list straight from the preferences; with no stored value the empty JSON
		// array gives an empty list.
		List<AbePoiEntity> stored = new Gson().fromJson(preferences().getString("DATA_JSON_FIXE_POI", "[]"),
				new TypeToken<List<AbePoiEntity>>() {}.getType());
		List<String> roads = new ArrayList<String>();
		for (AbePoiEntity poi : stored) {
			roads.add(poi.getRoad());
		}
		return roads;
	}
}
