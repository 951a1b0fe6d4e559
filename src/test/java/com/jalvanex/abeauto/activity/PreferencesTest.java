/*
 * Drives the preferences screen end to end: it reads the settable rows in screen order, toggles
 * two of them and checks the stored values. It then starts driving from the same HomeActivity and
 * checks the effects of those choices: the GPS request interval and the bottom panel. The
 * preferences screen is torn down before driving starts, so both parts share one home screen.
 */
package com.jalvanex.abeauto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.jalvanex.abeauto.fragment.FragmentBottom;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class PreferencesTest extends AppTest {

	@Test
	public void preferencesShowStoreAndTakeEffectWhenDrivingStarts() {
		HomeActivity home = launch();
		ActivityController<PreferencesActivity> screen = openPreferences(home);
		ListView list = screen.get().getListView();
		List<String> keys = new ArrayList<String>();
		// Category headers are list items too; skipping them leaves only the settable rows, in
		// on-screen order.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && !(item instanceof PreferenceCategory)) {
				keys.add(((Preference) item).getKey());
			}
		}
		assertEquals(Arrays.asList("pref_display_map", "pref_speed_speech", "pref_radar_direction",
				"pref_alert_type_alert", "pref_alert_message_choice", "pref_alert_sound_choice_for_notif",
				"pref_alert_vibrate", "pref_bluetooth_use", "pref_gps_eco"), keys);

		// The fallbacks passed in the two reads below are the opposite of the expected values, so
		// a key that was never written fails the check.
		tapPreference(list, "pref_display_map");
		tapPreference(list, "pref_gps_eco");
		assertFalse(preferences().getBoolean("pref_display_map", true));
		assertTrue(preferences().getBoolean("pref_gps_eco", false));
		screen.pause().stop().destroy();

		startDriving(home, "gina@example.com");
		LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// The GPS request may not exist yet when startDriving returns, so the test waits for it
		// before reading its interval of 5000 ms.
		await("location updates", () -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(5000, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		// With the map turned off, the drive fragment's bottom container must hold FragmentBottom.
		Fragment drive = home.getSupportFragmentManager().findFragmentById(R.id.main_content);
		assertTrue(drive.getChildFragmentManager().findFragmentById(R.id.fragment_bottom_container) instanceof FragmentBottom);
	}
}
