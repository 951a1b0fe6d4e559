/*
 * Checks the profile page. It must show the server's user data and send a new nickname to the
 * server. The page must stay correct after switching pages and after the activity is paused and
 * resumed. When the server cannot be reached, the page must show the empty state. Left menu entry
 * 3 opens the profile and entry 2 another page, and edits are confirmed with Enter on the nickname
 * field.
 */
package com.jalvanex.abeauto.fragmenthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.appspot.eileiquio.abe.model.UserEntity;
import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abelib.util.CreditManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import dgirard.radar.AppTest;
import dgirard.radar.R;

public class ProfileTest extends AppTest {

	@Test
	public void profileShowsTheServerUserAndSavesANewNickname() {
		// All counters and both lists are set so the server returns a complete user; only email,
		// km count, creation count, score and nickname are checked on screen.
		server.addUser(new UserEntity().setEmail("erin@example.com").setNickname("Erin").setScore(4).setNbKms(1234)
				.setNbCreate(7).setAdmin(false).setCaillou(0).setNbMeeting(0).setNbPlus(0).setNbMinus(0)
				.setPlus(new ArrayList<String>()).setMinus(new ArrayList<String>()));
		HomeActivity home = launch();
		signIn(home, "erin@example.com");
		tapLeftMenu(3);

		View page = home.findViewById(R.id.content);
		String screen = visibleText(page);
		// Each value is matched with a trailing newline, so it must end a line and not just appear
		// inside longer text.
		assertTrue(screen, screen.contains("erin@example.com\n") && screen.contains("1234\n") && screen.contains("7\n"));
		assertEquals(4, ((RatingBar) home.findViewById(R.id.ratingBar)).getRating(), 0);
		EditText nickname = (EditText) home.findViewById(R.id.username_edit_textview);
		assertEquals("Erin", nickname.getText().toString());

		// The edit button comes first, before the text is replaced; Enter then submits the new
		// nickname.
		home.findViewById(R.id.username_edit_button).performClick();
		nickname.setText("Speedy");
		nickname.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		await("the nickname to reach the server", () -> "Speedy".equals(server.getUser("erin@example.com").getNickname()));
		// Leaving for page 2 and coming back rebuilds the profile, which must then show the new
		// nickname.
		tapLeftMenu(2);
		tapLeftMenu(3);
		assertEquals("Speedy", ((EditText) home.findViewById(R.id.username_edit_textview)).getText().toString());
		// The profile left and opened again is the only one told of the user's loads.
		assertEquals(1, ReflectionHelpers.<List<?>>getField(CreditManager.getInstance(), "mListeners").stream()
				.filter(listener -> listener instanceof UserFragmentHandler).count());

		// The user leaves the app, comes back and renames again.
		controller.pause().stop().restart().resume();
		idle();
		// The field is looked up again after resuming rather than reusing the earlier reference.
		nickname = (EditText) home.findViewById(R.id.username_edit_textview);
		home.findViewById(R.id.username_edit_button).performClick();
		nickname.setText("Racer");
		nickname.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		await("the new nickname to reach the server", () -> "Racer".equals(server.getUser("erin@example.com").getNickname()));
	}

	@Test
	public void aUserThatFailsToLoadShowsTheEmptyState() {
		// The server cannot be reached: signing in selects the account but loads no user.
		server.stop();
		HomeActivity home = launch();
		tapAccountArea(home, "frank@example.com");
		pickAccount(home, "frank@example.com");
		idle();

		tapLeftMenu(3);
		View empty = home.findViewById(R.id.internalEmptyContainer);
		await("the empty state", empty::isShown);
		// Both the progress view and the content must be gone, leaving only the empty container on
		// screen.
		assertEquals(View.GONE, home.findViewById(R.id.progress).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.content).getVisibility());
	}
}
