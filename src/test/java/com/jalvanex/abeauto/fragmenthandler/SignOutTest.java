/*
 * Checks signing out through left-menu entry 4. Each test signs in first and waits for the saved
 * "accountName", so that the sign-out has something to forget. After the tap the preference, the
 * CreditManager state and the fragment in R.id.main_content are checked. The fragment becomes the
 * login screen from the user screen, but stays the drive screen while driving.
 */
package com.jalvanex.abeauto.fragmenthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abeauto.fragment.ABEautoFragmentContainer;
import com.jalvanex.abeauto.fragment.FragmentLoginContainer;
import com.jalvanex.abeauto.fragment.FragmentUserContainer;
import com.jalvanex.abelib.util.CreditManager;

import org.junit.Test;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class SignOutTest extends AppTest {

	@Test
	public void disconnectForgetsTheAccountAndShowsTheLoginScreen() {
		HomeActivity home = launch();
		signIn(home, "dave@example.com");
		await("the account to be saved", () -> preferences().contains("accountName"));
		// Entry 3 opens the user screen, so the later switch to FragmentLoginContainer shows the
		// sign-out really replaced the content.
		tapLeftMenu(3);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FragmentUserContainer);

		tapLeftMenu(4);
		// These run right after the tap with no wait, so the preference and the singleton are
		// cleared on the tap itself.
		assertNull(preferences().getString("accountName", null));
		assertFalse(CreditManager.getInstance().isUserAuthent());
		assertNull(CreditManager.getInstance().getUser());
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FragmentLoginContainer);
		// The login screen reads the saved account (none now) before it shows the account prompt.
		await("the account prompt", () -> visibleText(home.getWindow().getDecorView())
				.contains(home.getString(R.string.identification_google_plus)));
		// The menu is back to its signed-out form: 2 and 3 disabled, connect entry 5 listed again.
		assertEquals("[0, 2 disabled, 3 disabled, 5, 6]", leftMenu());
	}

	@Test
	public void disconnectWhileDrivingStaysOnTheDriveScreen() {
		HomeActivity home = launch();
		// startDriving signs in and puts the drive screen into R.id.main_content.
		startDriving(home, "jack@example.com");
		await("the account to be saved", () -> preferences().contains("accountName"));
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ABEautoFragmentContainer);

		tapLeftMenu(4);
		assertNull(preferences().getString("accountName", null));
		assertFalse(CreditManager.getInstance().isUserAuthent());
		// While driving, signing out clears the account but leaves the drive screen in place.
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ABEautoFragmentContainer);
	}
}
