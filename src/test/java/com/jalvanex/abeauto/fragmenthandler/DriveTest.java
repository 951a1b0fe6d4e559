/*
 * Exercises a drive from start to stop. Starting must run the foreground service and load the
 * fixed and transient POIs, and a later launch must read the saved fixed POIs. Several tests stop
 * the drive from the options menu, the notification or the bottom panel. Others cover the volume
 * and night controls, the location-off dialog, closing the app early, and RouteService's lookup
 * thread and listeners. Services are reached through ServiceHost and abe(), and
 * assertStoppedAndBackToLogin checks every part of a full stop after delivering the home intent.
 */
package com.jalvanex.abeauto.fragmenthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abelib.business.HotspotFixed;
import com.jalvanex.abelib.business.HotspotTransient;
import com.jalvanex.abelib.business.address.Address;
import com.jalvanex.abelib.util.CreditManager;
import com.pelnoria.abelib.service.AbeService;
import com.pelnoria.abelib.service.AudioService;
import com.pelnoria.abelib.service.DownloadService;
import com.pelnoria.abelib.service.LocationService;
import com.pelnoria.abelib.service.RouteService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dgirard.radar.DriveAppTest;
import dgirard.radar.R;
import dgirard.radar.ServiceHost;

public class DriveTest extends DriveAppTest {

	@Test
	public void startButtonStartsTheServiceInTheForegroundAndLoadsThePois() {
		String fixed = seedPoi(1, 0, 0.95, ROAD);
		// The second seeded POI, with the other type and state arguments, is expected in the
		// transient collection rather than the fixed one.
		String moving = seedPoi(0, 1, 0.5, ROAD);
		HomeActivity home = startDriving(BOB);

		assertTrue(home.findViewById(R.id.danger_direction_selector).isShown());
		assertNotNull(map(home));
		Notification foreground = shadowOf(abe()).getLastForegroundNotification();
		assertEquals(home.getString(R.string.notification_ticker), foreground.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stop ABE", foreground.actions[0].title);
		await("the fixed POIs saved", () -> preferences().getString(DownloadService.DATA_JSON_FIXED_POI, "").contains(fixed));

		// The transient POIs are checked only after five minutes of main-looper time; exactly one,
		// the moving POI, must be there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		await("the transient POIs", () -> HotspotTransient.getInstance().getHotspotCollection().size() == 1);
		assertEquals(moving, HotspotTransient.getInstance().getHotspotCollection().iterator().next().getGeohash());
	}

	@Test
	public void aLaterLaunchReadsTheFixedPoisFromThePreferences() {
		String poi = seedPoi(1, 0, 0.95, ROAD);
		// Three further fixed POIs on another road are seeded, so the saved JSON holds more than
		// the one that will alert.
		for (int i = 3; i <= 5; i++) {
			seedPoi(1, 0, -i, "Boulevard Périphérique");
		}
		signIn(launch(), BOB);
		await("the fixed POIs saved", () -> preferences().getString(DownloadService.DATA_JSON_FIXED_POI, "").contains(poi));
		// The app's process ends; the next one starts with the saved account only.
		controller.pause().stop().destroy();
		idle();
		// Clearing mHotspots and the account leaves the saved preferences as the only source of
		// fixed POIs for the next launch.
		ReflectionHelpers.setStaticField(HotspotFixed.class, "mHotspots", null);
		CreditManager.getInstance().setAccountCredential(null);
		CreditManager.getInstance().setUser(null);

		HomeActivity home = launch();
		await("the saved account", () -> CreditManager.getInstance().getUser() != null);
		home.findViewById(R.id.start_stop_imageview).performClick();
		deliverHomeIntent();
		drive(home, 0.9, 6);
		await("the alert", () -> notification().extras.getString(Notification.EXTRA_TEXT).startsWith("Radar fixe"));
		// A single getAllFixed call across both launches proves the second one did not download
		// again.
		assertEquals(1, Collections.frequency(server.getCalls(), "pois.getAllFixed"));
	}

	@Test
	public void stopItemOfTheOptionsMenuStopsDriving() {
		HomeActivity home = startDriving(BOB);
		// The menu is built by hand through onCreateOptionsMenu and onPrepareOptionsMenu, so the
		// stop item is known to be there before it is clicked.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(90348716));

		shadowOf(home).clickMenuItem(90348716);
		assertStoppedAndBackToLogin(home);
	}

	@Test
	public void stopActionOfTheNotificationStopsDriving() throws Exception {
		HomeActivity home = startDriving(BOB);
		notification().actions[0].actionIntent.send();
		assertStoppedAndBackToLogin(home);
	}

	@Test
	public void aScreenOpenedByTheStopActionLetsTheNextDriveGoOnWhenTurned() {
		Intent stop = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
				.putExtra(AbeService.TAG_STOP_ABE_INTENT, true);
		// The home screen starts with the stop extra set; after recreate, which keeps that intent,
		// the service started by the later drive must still be running.
		controller = Robolectric.buildActivity(HomeActivity.class, stop).setup();
		startDriving(controller.get(), BOB);
		controller.recreate();
		idle();
		assertNotNull(abe());
	}

	@Test
	public void withoutTheMapTheBottomPanelShowsAndItsButtonStopsDriving() {
		// commit writes before returning, so the setting is in place when driving starts.
		preferences().edit().putBoolean("pref_display_map", false).commit();
		HomeActivity home = startDriving(BOB);
		assertNull(home.getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager()
				.findFragmentByTag("AbeMapFragment"));

		home.findViewById(R.id.launch_service_button).performClick();
		assertStoppedAndBackToLogin(home);
	}

	@Test
	public void theVolumeBarMutesTheSpeechAndTheIconsSwitchSoundAndNight() {
		// Speed speech is set to "1" so the drive speaks once and the speech volume can be read
		// below.
		preferences().edit().putString("pref_speed_speech", "1").commit();
		HomeActivity home = startDriving(BOB);
		ImageView sound = (ImageView) home.findViewById(R.id.icon_volume);
		ImageView night = (ImageView) home.findViewById(R.id.icon_luminosity);
		View mask = home.findViewById(R.id.visibilty_mask);
		SeekBar volume = (SeekBar) home.findViewById(R.id.volume_seekbar);

		sound.performClick();
		assertTrue(volume.isShown());
		int[] at = new int[2];
		volume.getLocationInWindow(at);
		// The touch lands one pixel inside the bar's left padding at mid-height, which must give
		// progress 0 and switch the sound icon to level 1.
		touch(home, at[0] + volume.getPaddingLeft() + 1, at[1] + volume.getHeight() / 2f);
		assertEquals(0, volume.getProgress());
		assertEquals(1, sound.getDrawable().getLevel());
		// Sixty seconds of main-looper time must hide the volume bar and let the speed be spoken,
		// with a speech volume of 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertFalse(volume.isShown());
		await("the spoken speed", () -> spoken().size() == 1);
		assertEquals(0f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);

		// The night icon toggles the mask: the first tap shows it with the asserted colour and
		// icon level 1, the second hides it and sets the level back to 0.
		night.performClick();
		idle();
		assertTrue(mask.isShown());
		assertEquals(0x7F000000, ((ColorDrawable) mask.getBackground()).getColor());
		assertEquals(1, night.getDrawable().getLevel());
		night.performClick();
		idle();
		assertFalse(mask.isShown());
		assertEquals(0, night.getDrawable().getLevel());
	}

	@Test
	public void withLocationOffADialogOpensTheLocationSettings() {
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both the GPS and the network providers are turned off, so no location source remains.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		HomeActivity home = startDriving(BOB);

		await("the dialog", () -> !ShadowDialog.getShownDialogs().isEmpty());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(visibleText(dialog.getWindow().getDecorView()).contains(home.getString(R.string.no_source_of_geoloc_message)));
		// The positive button must start the system location settings screen, read from the
		// application's next started activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void closingTheAppRightAfterTheDriveScreenOpensEndsItCleanly() {
		HomeActivity home = launch();
		signIn(home, BOB);
		home.findViewById(R.id.start_stop_imageview).performClick();
		idle();
		// The drive screen opens and the app is closed before its services have connected.
		controller.pause().newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume()
				.pause().stop().destroy();
		idle();
		// The activity must reach the destroyed state without throwing, even though it was closed
		// straight after the drive screen's intent arrived.
		assertTrue(home.isDestroyed());
	}

	@Test
	public void stoppingTheDriveEndsTheRoadLookupThread() {
		HomeActivity home = startDriving(BOB);
		// The lookup thread is taken from the Looper behind RouteService's private handler before
		// stopping, since the service is gone afterwards.
		Thread lookups = ReflectionHelpers.<Handler>getField(ServiceHost.get(RouteService.class), "mServiceHandler")
				.getLooper().getThread();
		shadowOf(home).clickMenuItem(90348716);
		deliverHomeIntent();
		await("the road lookup thread to end", () -> !lookups.isAlive());
	}

	@Test
	public void aListenerAddedWhileATownLookupIsDispatchedLetsTheOthersHearIt() throws Exception {
		startDriving(BOB);
		RouteService route = ServiceHost.get(RouteService.class);
		CountDownLatch dispatching = new CountDownLatch(1);
		CountDownLatch added = new CountDownLatch(1);
		CountDownLatch heard = new CountDownLatch(1);
		route.addListener(towns(() -> {
			dispatching.countDown();
			try {
				added.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}));
		route.addListener(towns(heard::countDown));
		// The callbacks must run off the test thread, or the first listener's wait on added would
		// never end.
		route.getGeoCoding("Neuil");
		assertTrue(dispatching.await(10, TimeUnit.SECONDS));
		route.addListener(towns(() -> {}));
		added.countDown();
		assertTrue("the second listener to hear the towns", heard.await(10, TimeUnit.SECONDS));
	}

	/**
	 * Adapts a Runnable to the listener: it runs on geocoding results and ignores road and city
	 * names.
	 */
	private static RouteService.RouteServiceListener towns(Runnable onTowns) {
		return new RouteService.RouteServiceListener() {
			public void onObtainedGeocoding(ArrayList<Address.GeoCoding> results) {
				onTowns.run();
			}

			public void onObtainedRoadAndCityName(String routeName, String cityName) {
			}
		};
	}

	private void assertStoppedAndBackToLogin(HomeActivity home) {
		// The location service is taken before the home intent is delivered, so its shadow can
		// still be checked after it stops.
		LocationService location = ServiceHost.get(LocationService.class);
		deliverHomeIntent();
		assertNull(abe());
		assertNull(ServiceHost.get(RouteService.class));
		assertNull(ServiceHost.get(AudioService.class));
		assertTrue(shadowOf(location).isStoppedBySelf());
		assertNull(notification());
		assertTrue(home.findViewById(R.id.start_stop_imageview).isShown());
	}
}
