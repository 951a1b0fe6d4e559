/*
 * Checks where alert audio goes depending on the Bluetooth preference, the headset state and the
 * phone call state. A shadow AudioManager records Bluetooth SCO start and stop requests in a
 * static list, cleared before each test. The headset and call state, which live in process-wide
 * statics, are reset after each test. The preferences are set through the preferences screen,
 * headset and call changes are sent as broadcasts, and fix() moves the car near seeded radars.
 */
package com.pelnoria.abelib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.appspot.eileiquio.abe.model.POIEntity;
import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abeauto.activity.PreferencesActivity;
import com.jalvanex.abelib.business.BluetoothHeadsetConnection;
import com.pelnoria.abelib.receiver.PhoneStateBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dgirard.radar.DriveAppTest;

@Config(shadows = AudioRoutingTest.ScoAudioManager.class)
public class AudioRoutingTest extends DriveAppTest {

	/** The device's audio manager, which also keeps the Bluetooth SCO requests it gets, in order. */
	@Implements(AudioManager.class)
	public static class ScoAudioManager extends ShadowAudioManager {
		/**
		 * Static, because Robolectric creates the shadow; it therefore outlives each test and is
		 * cleared in forgetSco.
		 */
		static final List<String> sco = new CopyOnWriteArrayList<String>();

		@Implementation
		protected void startBluetoothSco() {
			sco.add("start");
		}

		@Implementation
		protected void stopBluetoothSco() {
			sco.add("stop");
		}
	}

	@Before
	public void forgetSco() {
		ScoAudioManager.sco.clear();
	}

	/** The headset and the call state are process-wide. */
	@After
	public void forgetHeadsetAndCall() {
		BluetoothHeadsetConnection.getInstance().setBluetoothHeadsetConnectionListener(null);
		BluetoothHeadsetConnection.setBluetoothDeviceConnectionState(false);
		PhoneStateBroadcastReceiver.isOffHook = false;
	}

	@Test
	public void speechGoesThroughBluetoothScoReleasedWhenItEndsUnlessACallIsOffHook() {
		server.addPoi(new POIEntity().setType(1).setState(0).setSpeed("50").setLatitude(48.8700).setLongitude(2.3077));
		// A second radar 0.011° north, so the drive can reach a later alert after the call ends.
		server.addPoi(new POIEntity().setType(1).setState(0).setSpeed("70").setLatitude(48.8810).setLongitude(2.3077));
		HomeActivity home = launch();
		choose(home, "pref_bluetooth_use", null);
		home.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		drive(home);
		// The call is off hook before the first alert, so SCO is opened but must not be stopped.
		home.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));

		fix(48.8690, 2.3077, 20, 3);
		// An abandoned audio focus listener marks the end of the spoken alert.
		await("the alert to be spoken and end", () -> !spoken().isEmpty() && audioManager().getLastAbandonedAudioFocusListener() != null);
		assertEquals("Radar fixe à 111 mètres", spoken().get(0));
		// With Bluetooth in use, speech goes to the voice-call stream, which is the one routed
		// over SCO.
		assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		assertTrue(ScoAudioManager.sco.contains("start"));
		assertFalse("SCO released during a call", ScoAudioManager.sco.contains("stop"));

		home.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
		// 48.8810 − 48.8790 = 0.002° of latitude, about 222 m. With the call back to idle, the end
		// of this alert releases SCO.
		fix(48.8790, 2.3077, 20, 3);
		await("the next alert to be spoken and SCO released", () -> spoken().contains("Radar fixe à 222 mètres")
				&& "stop".equals(ScoAudioManager.sco.get(ScoAudioManager.sco.size() - 1)));
	}

	@Test
	public void withoutTheBluetoothPreferenceSpeechGoesToTheSpeaker() {
		server.addPoi(new POIEntity().setType(1).setState(0).setSpeed("50").setLatitude(48.8700).setLongitude(2.3077));
		HomeActivity home = launch();
		home.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		drive(home);
		fix(48.8690, 2.3077, 20, 3);
		await("the alert to be spoken", () -> !spoken().isEmpty());
		assertEquals(AudioManager.STREAM_MUSIC, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
		// Without the preference, even a connected headset leaves speech on the music stream
		// through the speaker, with no SCO request.
		assertTrue(((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		assertEquals(new ArrayList<String>(), ScoAudioManager.sco);
	}

	@Test
	public void headsetConnectionsWhileDrivingStartAndStopSco() {
		HomeActivity home = launch();
		choose(home, "pref_bluetooth_use", null);
		drive(home);
		// Broadcasts sent before AudioService registers for SCO updates would be lost, so the test
		// waits for the receiver.
		await("AudioService to follow SCO", () -> hasReceiver(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
		home.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		home.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		// The adapter turning on counts as a headset connected, any other adapter state as none.
		home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		idle();
		// Each connection starts SCO and each loss stops it, in the order sent.
		assertEquals(Arrays.asList("start", "stop", "start", "stop"), ScoAudioManager.sco);
	}

	@Test
	public void beepsGoThroughScoReleasedWhenTheyEnd() {
		server.addPoi(new POIEntity().setType(1).setState(0).setSpeed("50").setLatitude(48.8700).setLongitude(2.3077));
		HomeActivity home = launch();
		choose(home, "pref_bluetooth_use", null);
		choose(home, "pref_alert_type_alert", "beep");
		home.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		drive(home);
		// AudioService plays no beep in its first 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		fix(48.8690, 2.3077, 20, 3);
		await("the beeps", () -> audioManager().getLastAudioFocusRequest() != null);
		// The beeps ask for audio focus on the voice-call stream, opening SCO first.
		assertEquals(AudioManager.STREAM_VOICE_CALL, audioManager().getLastAudioFocusRequest().streamType);
		assertEquals("start", ScoAudioManager.sco.get(ScoAudioManager.sco.size() - 1));
		assertTrue(spoken().isEmpty());
		await("SCO to be released when the beeps end", () -> {
			// Each poll moves the clock by 1 s so the beeps can finish and SCO can be released.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return "stop".equals(ScoAudioManager.sco.get(ScoAudioManager.sco.size() - 1));
		});
	}

	/** Sets a preference on the preferences screen: taps its row, and picks value in its list if given. */
	private void choose(HomeActivity home, String key, String value) {
		ActivityController<PreferencesActivity> screen = openPreferences(home);
		// With no value the row tap is itself the change, as for the Bluetooth preference here.
		Preference item = tapPreference(screen.get().getListView(), key);
		if (value != null) {
			ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
			// The list's row index is found from the preference's own values, so the test does not
			// depend on the order of the entries.
			int index = ((ListPreference) item).findIndexOfValue(value);
			choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
			idle();
		}
		// Closing the preferences screen leaves HomeActivity in front again for the rest of the
		// test.
		screen.pause().stop().destroy();
	}

	/** Signs in, starts driving and waits for the fixed POIs. */
	private void drive(HomeActivity home) {
		startDriving(home, "audio@example.com");
		awaitFixedPois();
	}

	private static Intent phone(String state) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	private static ShadowAudioManager audioManager() {
		return shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
	}

	private static boolean hasReceiver(String action) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// True as soon as any registered receiver's filter lists the action.
			if (wrapper.getIntentFilter().hasAction(action)) {
				return true;
			}
		}
		return false;
	}
}
