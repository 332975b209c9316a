/*
 * Drives a cold start step by step. Under Robolectric, building LauncherActivity only records the
 * startService intent, so the test creates LinphoneService from that intent itself. It then idles
 * 100 ms so the launcher's 30 ms poll can see the core, start MainActivity and finish. No account
 * is stored, so MainActivity goes on to open account setup.
 */
package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends PanelTest {

	/** The launcher brings up the service, then MainActivity, which asks for the account. */
	@Test
	public void launcherStartsServiceThenMainWhichAsksForTheAccount() {
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LinphoneService.class.getName(), service.getComponent().getClassName());
		// The service is created here by hand, and its onCreate is what sets
		// LinphoneService.getCore().
		Robolectric.buildService(LinphoneService.class, service).create();
		idle(100);

		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(launcher.get().isFinishing());

		MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertNotNull(LinphoneService.getCore());
		// With no REGIS stored, MainActivity starts ConfigureAccountActivity to ask for the
		// account.
		assertEquals(ConfigureAccountActivity.class.getName(), nextStarted().getComponent().getClassName());

		StringBuilder keypad = new StringBuilder();
		for (int id : new int[] { R.id.pos01, R.id.pos02, R.id.pos03, R.id.pos04, R.id.pos05, R.id.pos06,
				R.id.pos07, R.id.pos08, R.id.pos09, R.id.pos10, R.id.posStar, R.id.posHash }) {
			keypad.append(((TextView) screen.findViewById(id)).getText()).append(' ');
		}
		// Prints the note and keypad labels for inspection only; nothing is asserted about them.
		System.out.println("Main screen: " + ((TextView) screen.findViewById(R.id.txt_Note)).getText()
				+ " | keypad: " + keypad.toString().trim());
	}
}
