package com.jalvanex.abeauto.fragmenthandler;

import static org.junit.Assert.assertEquals;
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
		assertEquals("alice@example.com", preferences().getString("accountName", null));
		assertTrue(server.getCalls().toString(), server.getCalls().contains("users.create"));
		String screen = visibleText(home.getWindow().getDecorView());
		assertTrue(screen, screen.contains("alice@example.com"));
	}
}
