package dgirard.radar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.appspot.eileiquio.abe.model.POIEntity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abelib.business.Hotspot;
import com.jalvanex.abelib.business.HotspotFixed;
import com.jalvanex.abelib.business.HotspotTransient;
import com.pelnoria.abelib.service.AbeService;
import com.pelnoria.abelib.service.DownloadService;
import com.pelnoria.abelib.service.RouteService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collection;
import java.util.List;

/**
 * The start for the drive jobs: a device with a network, and a drive along Avenue Charles de
 * Gaulle (Neuilly), from Porte Maillot (0) to Pont de Neuilly (1), whose places are in
 * stubs/server/places.txt. The app's services are instrumented so that their clock is the
 * device's (Robolectric's), which the tests move on, and the host plays 16-bit sound.
 */
@Config(instrumentedPackages = "com.pelnoria.abelib.service", shadows = AudioTrackHost.class)
public abstract class DriveAppTest extends AppTest {

	protected static final String ROAD = "Avenue Charles de Gaulle";

	@Before
	public void resetDriveState() {
		AudioTrackHost.WRITES.clear();
		// Process-wide state the app keeps between drives (a new process would start without it).
		ReflectionHelpers.setStaticField(HotspotFixed.class, "mHotspots", null);
		HotspotTransient.getInstance().getHotspotCollection().clear();
		ReflectionHelpers.<List<?>>getStaticField(Hotspot.class, "hotspotAlreadySignaled").clear();
		ReflectionHelpers.<Collection<?>>getStaticField(DownloadService.class, "mListeners").clear();
		ReflectionHelpers.<Collection<?>>getStaticField(RouteService.class, "mlisteners").clear();
		ReflectionHelpers.setStaticField(AbeService.class, "mCurrentRouteName", "");
		ReflectionHelpers.setStaticField(AbeService.class, "sRoadHysteresis", 0);
		ReflectionHelpers.setStaticField(AbeService.class, "mRotation", 0f);
		// The device is online: connectivity is a sticky broadcast.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(connectivity(true));
	}

	@After
	public void endDrive() {
		// The drive service ends with the test, and with it its helpers and their threads.
		RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), AbeService.class));
		idle();
	}

	/** A point of the drive: 0 is Porte Maillot, 1 Pont de Neuilly (about 2.1 km). */
	protected static LatLng along(double f) {
		return new LatLng(48.8781 + f * 0.01073, 2.2829 - f * 0.02418);
	}

	/** A POI at that point of the drive, limited to 50 km/h. */
	protected static POIEntity poi(int type, int state, double f, String road) {
		LatLng at = along(f);
		return new POIEntity().setType(type).setState(state).setLatitude(at.latitude).setLongitude(at.longitude)
				.setRoad(road).setSpeed("50");
	}

	/** Seeds the server with a POI at that point of the drive; returns its geohash. */
	protected String seedPoi(int type, int state, double f, String road) {
		return server.addPoi(poi(type, state, f, road));
	}

	/** Launches, signs in and taps the start button; returns once AbeService is in the foreground. */
	protected HomeActivity startDriving(String email) {
		HomeActivity home = launch();
		signIn(home, email);
		home.findViewById(R.id.start_stop_imageview).performClick();
		deliverStartedActivity();
		await("AbeService in the foreground", () -> abe() != null
				&& shadowOf(abe()).getLastForegroundNotification() != null);
		return home;
	}

	/**
	 * The host's part: the app starts HomeActivity again, and the running one receives the intent
	 * (paused, given the intent, resumed).
	 */
	protected void deliverStartedActivity() {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		controller.pause().newIntent(intent).resume();
		idle();
	}

	protected static AbeService abe() {
		return ServiceHost.get(AbeService.class);
	}

	/**
	 * The device reports a fix at that point of the drive, some seconds after the last one, at
	 * 50 km/h; returns once the drive screen has it (the map follows the car).
	 */
	protected void drive(HomeActivity home, double f, int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		LatLng at = along(f);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(at.latitude);
		fix.setLongitude(at.longitude);
		fix.setSpeed(13.9f);
		fix.setAccuracy(5);
		fix.setTime(ShadowSystem.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locationManager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(fix);
		await("the fix on the drive map", () -> at.equals(map(home).getCameraPosition().target));
	}

	/**
	 * A finger down and up at that place of the window, on the screen as last drawn (the host
	 * draws a frame first, which Robolectric does not do by itself).
	 */
	protected static void touch(HomeActivity home, float x, float y) {
		View screen = home.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		long down = SystemClock.uptimeMillis();
		home.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The drive screen's map. */
	protected static GoogleMap map(HomeActivity home) {
		Fragment container = home.getSupportFragmentManager().findFragmentById(R.id.main_content);
		return ((SupportMapFragment) container.getChildFragmentManager().findFragmentByTag("AbeMapFragment")).getMap();
	}

	/** The notification AbeService shows (the foreground one, or the alert that replaces it). */
	protected static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(AbeService.NOTIFICATION_ID_FIXED);
	}

	/** What the app said aloud, in order. */
	protected static List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		return tts == null ? java.util.Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
	}

	/** The network goes up or down, as the device tells it. */
	protected static void network(boolean up) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		RuntimeEnvironment.getApplication().sendStickyBroadcast(connectivity(up));
		idle();
	}

	private static Intent connectivity(boolean up) {
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
	}
}
