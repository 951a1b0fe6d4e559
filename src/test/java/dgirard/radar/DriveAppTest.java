package dgirard.radar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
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

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
	protected static final String BOB = "bob@example.com";

	@Before
	public void resetDriveState() {
		AudioTrackHost.WRITES.clear();
		// Process-wide state the app keeps between drives (a new process would start without it).
		HotspotTransient.getInstance().getHotspotCollection().clear();
		ReflectionHelpers.<List<?>>getStaticField(Hotspot.class, "hotspotAlreadySignaled").clear();
		ReflectionHelpers.<Collection<?>>getStaticField(DownloadService.class, "mListeners").clear();
		ReflectionHelpers.setStaticField(AbeService.class, "mCurrentRouteName", "");
		ReflectionHelpers.setStaticField(AbeService.class, "sRoadHysteresis", 0);
		ReflectionHelpers.setStaticField(AbeService.class, "mRotation", 0f);
		// The device is online: connectivity is a sticky broadcast.
		network(true);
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
		return startDriving(launch(), email);
	}

	/** Waits for the app to hold the fixed POIs, if the server has any. */
	protected void awaitFixedPois() {
		await("the fixed POIs", () -> server.getPois().isEmpty() || HotspotFixed.getInstance().getHotspotCollection() != null
				&& !HotspotFixed.getInstance().getHotspotCollection().isEmpty());
	}

	/**
	 * The device reports a fix at that point of the drive, some seconds after the last one, at
	 * 50 km/h; returns once the drive screen has it (the map follows the car).
	 */
	protected void drive(HomeActivity home, double f, int seconds) {
		LatLng at = along(f);
		fix(at.latitude, at.longitude, 13.9f, seconds);
		await("the fix on the drive map", () -> at.equals(map(home).getCameraPosition().target));
	}

	/**
	 * Some seconds later, the device reports a fix there at that speed (m/s) to the app, once it
	 * asks for them.
	 */
	protected static void fix(double latitude, double longitude, float speed, int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setSpeed(speed);
		fix.setAccuracy(5);
		fix.setTime(ShadowSystem.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		await("location updates", () -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		shadowOf(locationManager).simulateLocation(fix);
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
}
