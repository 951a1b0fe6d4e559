package dgirard.radar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abelib.util.CreditManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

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
		ServiceHost.reset(); // Robolectric calls no @Resetter of a custom shadow
		// The app keeps its signed-in user in a process-wide singleton.
		CreditManager.getInstance().setAccountCredential(null);
		CreditManager.getInstance().setUser(null);
	}

	@After
	public void stopServer() {
		server.stop();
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
		shadowOf(AccountManager.get(home)).addAccount(new Account(email, "com.google"));
		home.findViewById(R.id.authent_layout).performClick();
		idle();
		ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
		await("the user to load", () -> CreditManager.getInstance().getUser() != null);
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
}
