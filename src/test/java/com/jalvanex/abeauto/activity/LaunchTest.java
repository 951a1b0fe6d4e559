/*
 * Checks the first screen at launch. While the saved account is read in the background, the start
 * control is disabled and a loading view shows. Once that read has run, the title and sign-in
 * option appear, the left menu shows its entries, and the options menu holds four items in a fixed
 * order.
 */
package com.jalvanex.abeauto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.menu.MenuBuilder;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class LaunchTest extends AppTest {

	@Test
	public void launchShowsTheLoginScreenTheSignedOutMenuAndTheOptions() {
		// The device runs the saved account's read only when the test lets it.
		List<Runnable> reads = new ArrayList<Runnable>();
		// Paused AsyncTasks are queued in this list instead of running, so the test sees the
		// screen before the read ends.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		HomeActivity home = launch();
		View start = home.findViewById(R.id.start_stop_imageview);
		assertFalse("start enabled while the saved account is read", start.isEnabled());
		assertEquals(View.VISIBLE, home.findViewById(R.id.identification_loading).getVisibility());
		// A non-empty list proves that the launch queued at least one background task.
		assertFalse(reads.isEmpty());
		// Running the queued tasks by hand completes the read; await then waits for the start
		// control to turn enabled.
		reads.forEach(Runnable::run);
		await("the saved account to be read", start::isEnabled);

		String screen = visibleText(home.getWindow().getDecorView());
		assertTrue(screen, screen.contains(home.getString(R.string.abeauto_fragment_title)));
		assertTrue(screen, screen.contains(home.getString(R.string.identification_google_plus)));
		// Entries 2 and 3 are listed as disabled in this signed-out state.
		assertEquals("[0, 2 disabled, 3 disabled, 5, 6]", leftMenu());

		MenuBuilder options = new MenuBuilder(home);
		// Create, then prepare, in the framework's order, so the list is read after both have run.
		home.onCreateOptionsMenu(options);
		home.onPrepareOptionsMenu(options);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < options.size(); i++) {
			ids.add(options.getItem(i).getItemId());
		}
		assertEquals(Arrays.asList(R.id.menu_alert_preferences, R.id.menu_reload, R.id.menu_about, R.id.menu_demo),
				ids);
	}
}
