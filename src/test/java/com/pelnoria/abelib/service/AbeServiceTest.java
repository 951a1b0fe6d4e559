/*
 * Checks AbeService while driving along a route through the fake server: alerts, speech, sounds
 * and beeps, the distance counters and position error reports. Each test seeds POIs, starts
 * driving through the overridden startDriving and feeds fixes with drive(). It then reads the
 * foreground notification's text, the drive screen's texts, the spoken list, the MediaPlayer
 * shadows gathered in mSounds, AudioTrackHost.WRITES and the server's counters. Alert preferences
 * are written straight into the shared preferences, some of them between fixes.
 */
package com.pelnoria.abelib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.jalvanex.abeauto.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dgirard.radar.AudioTrackHost;
import dgirard.radar.DriveAppTest;
import dgirard.radar.R;
import dgirard.radar.ServiceHost;

public class AbeServiceTest extends DriveAppTest {

	/**
	 * What R.id.road_name_textview shows once the road is known.
	 */
	private static final String ROAD_NAME = "Avenue Charles de Gaulle/Av. Charles de Gaulle";

	/**
	 * Every MediaPlayer shadow created, in creation order, added by the create listener set in
	 * startDriving.
	 */
	private final List<ShadowMediaPlayer> mSounds = new CopyOnWriteArrayList<ShadowMediaPlayer>();

	@Test
	public void drivingToAPoiOnTheRoadAlertsOnceAndMovingAwayEndsTheAlert() {
		String poi = seedPoi(1, 0, 0.95, ROAD);
		HomeActivity home = startDriving(BOB);
		knowTheRoad(home);
		// Knowing the road alone raises no alert while the POI is still far ahead.
		assertNull(notification());

		drive(home, 0.78, 5);
		// At 0.78 the POI at 0.95 is 363 m ahead; the same text is shown, spoken and put in the
		// notification.
		await("the alert", () -> "Radar fixe à 363 mètres".equals(text(notification())));
		assertEquals("50", shown(home, R.id.user_current_speed_textview));
		assertEquals("363", shown(home, R.id.danger_message_textview_down));
		await("the speech", () -> spoken().contains("Radar fixe à 363 mètres"));
		// One sound, the device's notification sound, plays alongside the speech.
		assertEquals(Uri.parse("content://settings/system/notification_sound"), mSounds.get(0).getSourceUri());
		assertEquals(1, mSounds.size());
		await("the meeting", () -> server.getPoi(poi).getNbMeeting() == 1);

		drive(home, 1.25, 5);
		// Driving past the POI, to 1.25, removes the alert notification.
		assertNull(notification());
		// The meeting is sent once for the alert, even though the POI stayed in range over several
		// fixes.
		assertEquals(1, Collections.frequency(server.getCalls(), "reputations.inc " + poi));
	}

	@Test
	public void aNearPoiAlertsOnlyOnMyRoadAndWithThePreferenceInMyDirection() {
		// With this preference a POI only alerts when its sens and bearing fit the drive's
		// direction.
		preferences().edit().putBoolean("pref_radar_direction", true).commit();
		// Near the route but on another road, so it must not alert.
		String otherRoad = seedPoi(1, 0, 0.75, "Boulevard Périphérique");
		// The drive heads north-west: a bearing of 214 in the app's terms.
		String otherWay = server.addPoi(poi(1, 0, 0.95, ROAD).setSens("-1").setBearing("214"));
		String myWay = server.addPoi(poi(1, 0, 1.2, ROAD).setSens("1").setBearing("214"));
		HomeActivity home = startDriving(BOB);
		knowTheRoad(home);

		drive(home, 0.6, 5);
		drive(home, 0.9, 5);
		// Passing the other-road POI and the opposite-sens POI raises nothing.
		assertNull(notification());
		drive(home, 1.1, 5);
		await("the alert", () -> text(notification()).startsWith("Radar fixe à"));
		await("the meeting", () -> server.getPoi(myWay).getNbMeeting() == 1);
		// Neither skipped POI was counted as met.
		assertEquals(0, server.getPoi(otherRoad).getNbMeeting() + server.getPoi(otherWay).getNbMeeting());
	}

	@Test
	public void aPoiAheadAlertsInMyDirectionAcrossNorth() {
		preferences().edit().putBoolean("pref_radar_direction", true).commit();
		// Driving back towards Porte Maillot: a bearing of 34 in the app's terms, the POI's is 350.
		String poi = server.addPoi(poi(1, 0, 0.5, ROAD).setSens("1").setBearing("350"));
		HomeActivity home = startDriving(BOB);
		drive(home, 0.9, 5);
		drive(home, 0.7, 5);
		await("the alert", () -> text(notification()).startsWith("Radar fixe à"));
		await("the meeting", () -> server.getPoi(poi).getNbMeeting() == 1);
	}

	@Test
	public void theAlertPreferencesChooseTheMessageAndSpeechSoundOrBeeps() {
		seedPoi(1, 0, 0.4, ROAD);
		seedPoi(1, 0, 0.7, ROAD);
		seedPoi(1, 0, 1.0, ROAD);
		// %1$s takes the POI's type name and %2$d the distance in metres.
		preferences().edit().putString("pref_alert_message_choice", "Attention : %1$s dans %2$d mètres")
				.putString("pref_alert_type_alert", "speech").commit();
		HomeActivity home = startDriving(BOB);

		drive(home, 0.3, 6);
		await("the alert", () -> "Attention : Radar fixe dans 213 mètres".equals(text(notification())));
		await("the speech", () -> spoken().size() == 1);
		// The alert type is read per alert, so changing it between fixes changes the next alert
		// only.
		preferences().edit().putString("pref_alert_type_alert", "sound").commit();
		drive(home, 0.6, 5);
		await("the sound", () -> mSounds.size() == 1);
		preferences().edit().putString("pref_alert_type_alert", "beep").commit();
		drive(home, 0.9, 6);
		// 213 m away: three beeps of 1.4 s at 8000 Hz.
		await("the beeps", () -> AudioTrackHost.WRITES.equals(Collections.singletonList(3 * 11200)));
		// Each mode adds only its own output: still one speech and one sound.
		assertEquals(1, spoken().size());
		assertEquals(1, mSounds.size());
	}

	@Test
	public void distanceTravelledGivesAStoneEachKilometreAndKilometresEachTen() {
		seedPoi(1, 0, -3, "Boulevard Périphérique");
		HomeActivity home = startDriving(BOB);
		drive(home, 0, 6);
		drive(home, 3, 5);
		// One stone is given after driving from 0 to 3 while the kilometre count still reads 0.
		await("a stone", () -> server.getUser(BOB).getCaillou() == 1);
		assertEquals(0, (int) server.getUser(BOB).getNbKms());
		drive(home, 6, 5);
		await("the kilometres", () -> server.getUser(BOB).getNbKms() == 12);
		await("a second stone", () -> server.getUser(BOB).getCaillou() == 2);
		// The first stone is placed where it was earned, at along(3).
		assertEquals(along(3).latitude, server.getLastCaillou(BOB).getLatitude(), 1e-9);
	}

	@Test
	public void withinTwentyFiveMetresOfTheAlertedPoiAPositionErrorIsReported() {
		String poi = seedPoi(1, 0, 0.5, ROAD);
		HomeActivity home = startDriving(BOB);
		drive(home, 0.45, 6);
		await("the alert", () -> text(notification()).startsWith("Radar fixe"));
		// The alert alone files no report.
		assertTrue(server.getErrorReports().isEmpty());
		drive(home, 0.495, 5);
		await("a report", () -> !server.getErrorReports().isEmpty());
		// The report names the app and the POI's id.
		assertEquals("ABEMotoTest/" + poi, server.getErrorReports().get(0));
	}

	@Test
	public void theSpeedIsSpokenAtThePreferenceInterval() {
		preferences().edit().putString("pref_speed_speech", "2").commit();
		seedPoi(1, 0, -3, "Boulevard Périphérique");
		HomeActivity home = startDriving(BOB);
		drive(home, 0.2, 6);
		// With "2", 100 s of driving brings no speech, and 120 s does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
		assertTrue(spoken().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		await("the speed", () -> spoken().contains("Vous roulez à 50 kilomètres heure"));
	}

	@Test
	public void aSecondSoundReleasesTheFirstAndPlaysToItsEnd() {
		startDriving(BOB);
		AudioService audio = ServiceHost.get(AudioService.class);
		Uri sound = Uri.parse("content://settings/system/notification_sound");
		audio.playSound(sound);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		audio.playSound(sound);
		// Starting the second sound releases the first player, which ends in END.
		assertEquals(ShadowMediaPlayer.State.END, mSounds.get(0).getState());
		// 300 ms into the second sound of 500 ms: past the end of the first one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(ShadowMediaPlayer.State.STARTED, mSounds.get(1).getState());
	}

	@Override
	protected HomeActivity startDriving(String email) {
		// The device's notification sound, which the app plays through a MediaPlayer.
		Uri sound = Uri.parse("content://settings/system/notification_sound");
		// Registers a 500 ms media for the sound URI so ShadowMediaPlayer can prepare and play it.
		// This and the listener are set before driving starts, so no player created during the
		// drive is missed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mSounds.add(shadow));
		return super.startDriving(email);
	}

	/** Two fixes on the road, far from the POIs, until the screen shows the road's name. */
	private void knowTheRoad(HomeActivity home) {
		drive(home, 0.35, 6);
		drive(home, 0.45, 5);
		await("the road name", () -> ROAD_NAME.equals(shown(home, R.id.road_name_textview)));
	}

	private static String text(Notification notification) {
		// Null when no alert notification is shown, so await and assertNull can both use it.
		return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
	}

	private static String shown(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}
}
