package dgirard.radar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abeauto.activity.PreferencesActivity;
import com.jalvanex.abelib.adapter.SampleItem;
import com.jalvanex.abelib.business.HotspotFixed;
import com.jalvanex.abelib.util.CreditManager;
import com.pelnoria.abelib.service.AbeService;
import com.pelnoria.abelib.service.RouteService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The start, as a user opens the app: the stub server on this machine, then HomeActivity run by
 * the host (Robolectric with the ServiceHost registered in robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final String ADMIN = "admin@example.com";

	protected StubServer server;
	protected ActivityController<HomeActivity> controller;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(ADMIN).start();
		newProcess();
	}

	@After
	public void stopServer() {
		// The drive service ends with the test, and with it its helpers and their threads.
		RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), AbeService.class));
		idle();
		server.stop();
	}

	/**
	 * Forgets what the app keeps process-wide (its signed-in user, listeners, fixed POIs) and the
	 * host's services, as a new process of the app starts without them.
	 */
	protected static void newProcess() {
		ServiceHost.reset();
		CreditManager.getInstance().setAccountCredential(null);
		CreditManager.getInstance().setUser(null);
		ReflectionHelpers.<List<?>>getField(CreditManager.getInstance(), "mListeners").clear();
		ReflectionHelpers.<List<?>>getStaticField(RouteService.class, "mlisteners").clear();
		ReflectionHelpers.setStaticField(HotspotFixed.class, "mHotspots", null);
	}

	/** Launches HomeActivity and lets the app settle. */
	protected HomeActivity launch() {
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		idle();
		return controller.get();
	}

	/**
	 * Signs in from the login screen as a user does: taps the account area and picks a "com.google"
	 * account of the device in the host's chooser; returns once the app has loaded the user.
	 */
	protected void signIn(HomeActivity home, String email) {
		tapAccountArea(home, email);
		pickAccount(home, email);
		await("the user to load", () -> CreditManager.getInstance().getUser() != null);
	}

	/** Puts the account on the device and taps the login screen's account area. */
	protected static void tapAccountArea(HomeActivity home, String email) {
		addAccount(home, email);
		await("the saved account to be read", () -> home.findViewById(R.id.authent_layout).isEnabled());
		home.findViewById(R.id.authent_layout).performClick();
		idle();
	}

	/** Puts a "com.google" account on the device. */
	protected static void addAccount(HomeActivity home, String email) {
		shadowOf(AccountManager.get(home)).addAccount(new Account(email, "com.google"));
	}

	/** Answers the host's account chooser the app opened: picks that account, or cancels if null. */
	protected static void pickAccount(HomeActivity home, String email) {
		Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(picker, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				email == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
	}

	/** Signs in and taps the start button; returns once AbeService is in the foreground. */
	protected HomeActivity startDriving(HomeActivity home, String email) {
		signIn(home, email);
		home.findViewById(R.id.start_stop_imageview).performClick();
		deliverHomeIntent();
		await("AbeService in the foreground", () -> abe() != null
				&& shadowOf(abe()).getLastForegroundNotification() != null);
		return home;
	}

	protected static AbeService abe() {
		return ServiceHost.get(AbeService.class);
	}

	/** The left menu's entries, e.g. "[0, 2 disabled, 3 disabled, 5, 6]". */
	protected String leftMenu() {
		ListAdapter menu = ((ListView) controller.get().findViewById(R.id.left_menu_list)).getAdapter();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItem(i) instanceof SampleItem) {
				entries.add(((SampleItem) menu.getItem(i)).position + (menu.isEnabled(i) ? "" : " disabled"));
			}
		}
		return entries.toString();
	}

	/**
	 * Taps the left menu's entry with that id (it must be enabled, as for a user), then delivers the
	 * HomeActivity intent it starts.
	 */
	protected void tapLeftMenu(int entry) {
		ListView list = (ListView) controller.get().findViewById(R.id.left_menu_list);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof SampleItem && ((SampleItem) item).position == entry) {
				if (!list.getAdapter().isEnabled(i)) {
					fail("left menu entry " + entry + " is disabled");
				}
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				deliverHomeIntent();
				return;
			}
		}
		fail("no left menu entry " + entry);
	}

	/**
	 * Hands a HomeActivity intent the app started from its application context to the running
	 * HomeActivity, as the host does for its single top activity in front (paused, given the
	 * intent, resumed).
	 */
	protected void deliverHomeIntent() {
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (intent != null && HomeActivity.class.getName().equals(intent.getComponent().getClassName())) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			controller.pause().newIntent(intent).resume();
			idle();
		}
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work and HTTP included). */
	protected static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The text of every text view the user can see on the screen, one per line. */
	protected static String visibleText(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView && view.isShown()) {
			CharSequence s = ((TextView) view).getText();
			if (s.length() > 0) {
				text.append(s).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(visibleText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	protected static android.content.SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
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
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
		idle();
	}

	/** Opens the preferences screen from the options menu, as the host builds it. */
	protected static ActivityController<PreferencesActivity> openPreferences(HomeActivity home) {
		shadowOf(home).clickMenuItem(R.id.menu_alert_preferences);
		return Robolectric.buildActivity(PreferencesActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup();
	}

	/** Taps the row of the preference with that key on the preferences screen; returns it. */
	protected static Preference tapPreference(ListView list, String key) {
		Preference tapped = null;
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				idle();
				tapped = (Preference) item;
			}
		}
		return tapped;
	}

	/** Signs in, reloads the fixed POIs from the options menu and opens the alert lists. */
	protected HomeActivity openAlerts(String email) {
		HomeActivity home = launch();
		signIn(home, email);
		shadowOf(home).clickMenuItem(R.id.menu_reload);
		await("the fixed POIs", () -> HotspotFixed.getInstance().getHotspotCollection() != null);
		tapLeftMenu(2);
		return home;
	}

	/** The alert lists' tabs. */
	protected static ViewGroup tabStrip(HomeActivity home) {
		return (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
	}

	/** Taps the alert lists' tab and returns its page's text once it shows the expected text. */
	protected static String tab(HomeActivity home, int index, String expected) {
		tabStrip(home).getChildAt(index).performClick();
		String[] text = {""};
		await("tab " + index + " to show " + expected, () -> {
			Fragment page = page(home, index);
			text[0] = page == null || page.getView() == null ? "" : visibleText(page.getView());
			return text[0].contains(expected);
		});
		return text[0];
	}

	/** The alert lists' page of that tab, or null. */
	protected static Fragment page(HomeActivity home, int index) {
		Fragment container = home.getSupportFragmentManager().findFragmentById(R.id.main_content);
		for (Fragment page : container.getChildFragmentManager().getFragments()) {
			if (page != null && page.getArguments().getInt("innerid") == index) {
				return page;
			}
		}
		return null;
	}
}
