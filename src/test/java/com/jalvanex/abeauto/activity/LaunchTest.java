package com.jalvanex.abeauto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvanex.abelib.adapter.SampleItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class LaunchTest extends AppTest {

	@Test
	public void launchShowsTheLoginScreenTheSignedOutMenuAndTheOptions() {
		HomeActivity home = launch();
		await("the saved account to be read", () -> home.findViewById(R.id.start_stop_imageview).isEnabled());

		String screen = visibleText(home.getWindow().getDecorView());
		assertTrue(screen, screen.contains(home.getString(R.string.abeauto_fragment_title)));
		assertTrue(screen, screen.contains(home.getString(R.string.identification_google_plus)));

		ListAdapter menu = ((ListView) home.findViewById(R.id.left_menu_list)).getAdapter();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItem(i) instanceof SampleItem) {
				entries.add(((SampleItem) menu.getItem(i)).position + (menu.isEnabled(i) ? "" : " disabled"));
			}
		}
		assertEquals("[0, 2 disabled, 3 disabled, 5, 6]", entries.toString());

		MenuBuilder options = new MenuBuilder(home);
		home.onCreateOptionsMenu(options);
		home.onPrepareOptionsMenu(options);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < options.size(); i++) {
			ids.add(options.getItem(i).getItemId());
		}
		assertEquals(java.util.Arrays.asList(R.id.menu_alert_preferences, R.id.menu_reload, R.id.menu_about,
				R.id.menu_demo), ids);
	}
}
