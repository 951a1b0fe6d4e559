/*
 * Checks signing in from the home screen through the account picker. Each test launches
 * HomeActivity, drives the picker and then reads the shared CreditManager singleton, the fake
 * server's call log, the visible text, the left-menu summary and the saved "accountName"
 * preference. Signed in, the menu reads "[0, 2, 3, 4, 6]"; signed out, it reads "[0, 2 disabled, 3
 * disabled, 5, 6]". So the menu alone tells the two states apart.
 */
package com.jalvanex.abeauto.fragmenthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abelib.util.CreditManager;

import org.junit.Test;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class SignInTest extends AppTest {

	@Test
	public void pickingAnAccountCreatesAndLoadsTheUser() {
		HomeActivity home = launch();
		signIn(home, "alice@example.com");
		assertEquals("alice@example.com", CreditManager.getInstance().getUser().getEmail());
		// Signing in must both create the user on the server and fetch it back; the call log is
		// the assertion message so a failure shows what was called.
		assertTrue(server.getCalls().toString(), server.getCalls().contains("users.create"));
		assertTrue(server.getCalls().toString(), server.getCalls().contains("users.get"));
		String screen = visibleText(home.getWindow().getDecorView());
		assertTrue(screen, screen.contains("alice@example.com"));
		assertEquals("[0, 2, 3, 4, 6]", leftMenu());
		// The preference is polled rather than asserted, since the save can land after the user is
		// already loaded.
		await("the account to be saved", () -> "alice@example.com".equals(preferences().getString("accountName", null)));
	}

	@Test
	public void aLaterLaunchRestoresTheSavedAccount() {
		signIn(launch(), "bob@example.com");
		await("the account to be saved", () -> preferences().contains("accountName"));
		// Ending the activity's whole lifecycle and idling lets anything queued by the first
		// launch run out before the second launch.
		controller.pause().stop().destroy();
		idle();
		// A later launch runs in a new process, whose singletons start empty.
		CreditManager.getInstance().setAccountCredential(null);
		CreditManager.getInstance().setUser(null);

		HomeActivity home = launch();
		// Nothing is picked on this launch, so the user can only come from the "accountName" saved
		// by the first one.
		await("the user to load", () -> CreditManager.getInstance().getUser() != null);
		assertEquals("bob@example.com", CreditManager.getInstance().getUser().getEmail());
		String screen = visibleText(home.getWindow().getDecorView());
		assertTrue(screen, screen.contains("bob@example.com"));
		assertEquals("[0, 2, 3, 4, 6]", leftMenu());
	}

	@Test
	public void theLeftMenuConnectEntrySignsInToo() {
		HomeActivity home = launch();
		// The account must exist before the picker opens, or the picker would have nothing to
		// offer.
		addAccount(home, "ivy@example.com");
		// Entry 5 is the connect entry, which is only listed while signed out.
		tapLeftMenu(5);
		pickAccount(home, "ivy@example.com");
		await("the user to load", () -> CreditManager.getInstance().getUser() != null);
		assertEquals("ivy@example.com", CreditManager.getInstance().getUser().getEmail());
		String screen = visibleText(home.getWindow().getDecorView());
		assertTrue(screen, screen.contains("ivy@example.com"));
		assertEquals("[0, 2, 3, 4, 6]", leftMenu());
		await("the account to be saved", () -> "ivy@example.com".equals(preferences().getString("accountName", null)));
	}

	@Test
	public void aCancelledPickerChangesNothing() {
		HomeActivity home = launch();
		tapAccountArea(home, "carol@example.com");
		// A null pick stands for the picker being cancelled.
		pickAccount(home, null);
		idle();

		assertFalse(CreditManager.getInstance().isUserAuthent());
		assertNull(preferences().getString("accountName", null));
		String screen = visibleText(home.getWindow().getDecorView());
		assertTrue(screen, screen.contains(home.getString(R.string.identification_google_plus)));
		// Entries 2 and 3 stay disabled and 5 (connect) stays listed, as before the tap.
		assertEquals("[0, 2 disabled, 3 disabled, 5, 6]", leftMenu());
		// A cancelled pick must not reach the server at all, not even to read the user.
		assertTrue(server.getCalls().toString(), server.getCalls().isEmpty());
	}
}
