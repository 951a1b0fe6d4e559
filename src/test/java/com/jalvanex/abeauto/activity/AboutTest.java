/*
 * Checks that the home screen's about menu item starts AboutActivity and that this screen shows
 * the app name and version line.
 */
package com.jalvanex.abeauto.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class AboutTest extends AppTest {

	@Test
	public void aboutShowsTheAppNameAndVersion() {
		HomeActivity home = launch();
		shadowOf(home).clickMenuItem(R.id.menu_about);
		// The intent from the menu click is built into a real AboutActivity here, because the
		// shadow only records started activities.
		Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		String screen = visibleText(about.getWindow().getDecorView());
		assertTrue(screen, screen.contains("ABEauto version 1.0\n"));
	}
}
