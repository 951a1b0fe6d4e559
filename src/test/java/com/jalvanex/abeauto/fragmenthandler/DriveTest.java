package com.jalvanex.abeauto.fragmenthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;

import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abelib.business.HotspotTransient;
import com.pelnoria.abelib.service.AudioService;
import com.pelnoria.abelib.service.DownloadService;
import com.pelnoria.abelib.service.LocationService;
import com.pelnoria.abelib.service.RouteService;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

import dgirard.radar.DriveAppTest;
import dgirard.radar.R;
import dgirard.radar.ServiceHost;

public class DriveTest extends DriveAppTest {

	@Test
	public void startButtonStartsTheServiceInTheForegroundAndLoadsThePois() {
		String fixed = seedPoi(1, 0, 0.95, ROAD);
		String moving = seedPoi(0, 1, 0.5, ROAD);
		HomeActivity home = startDriving("bob@example.com");

		assertTrue(home.findViewById(R.id.danger_direction_selector).isShown());
		Notification foreground = shadowOf(abe()).getLastForegroundNotification();
		assertEquals(home.getString(R.string.notification_ticker), foreground.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stop ABE", foreground.actions[0].title);
		await("the fixed POIs saved", () -> preferences().getString(DownloadService.DATA_JSON_FIXED_POI, "").contains(fixed));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		await("the transient POIs", () -> HotspotTransient.getInstance().getHotspotCollection().size() == 1);
		assertEquals(moving, HotspotTransient.getInstance().getHotspotCollection().iterator().next().getGeohash());
	}

	@Test
	public void stopItemOfTheOptionsMenuStopsDriving() {
		HomeActivity home = startDriving("bob@example.com");
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(90348716));

		shadowOf(home).clickMenuItem(90348716);
		assertStoppedAndBackToLogin(home);
	}

	@Test
	public void stopActionOfTheNotificationStopsDriving() throws Exception {
		HomeActivity home = startDriving("bob@example.com");
		notification().actions[0].actionIntent.send();
		assertStoppedAndBackToLogin(home);
	}

	@Test
	public void withoutTheMapTheBottomPanelShowsAndItsButtonStopsDriving() {
		preferences().edit().putBoolean("pref_display_map", false).commit();
		HomeActivity home = startDriving("bob@example.com");
		assertNull(home.getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager()
				.findFragmentByTag("AbeMapFragment"));

		home.findViewById(R.id.launch_service_button).performClick();
		assertStoppedAndBackToLogin(home);
	}

	private void assertStoppedAndBackToLogin(HomeActivity home) {
		LocationService location = ServiceHost.get(LocationService.class);
		deliverStartedActivity();
		assertNull(abe());
		assertNull(ServiceHost.get(RouteService.class));
		assertNull(ServiceHost.get(AudioService.class));
		assertTrue(shadowOf(location).isStoppedBySelf());
		assertNull(notification());
		assertTrue(home.findViewById(R.id.start_stop_imageview).isShown());
	}
}
