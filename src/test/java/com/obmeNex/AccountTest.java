/*
 * Robolectric tests of account setup and of registration at start, built on PanelTest's preference
 * helpers and a second SIP core from phone(). configure() fills ConfigureAccountActivity and taps
 * its configure button. The tests then check what lands in the PREF_DATA preferences and, after
 * idling the main looper, whether the screen finishes or shows a toast. The MainActivity tests
 * seed the account keys first, because the panel registers from them when it starts.
 */
package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.linphone.LinphoneService;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends PanelTest {

	/**
	 * The domain is always door.example. An empty bell or door string must leave the stored DIAL
	 * or DOOR value as it was, as the first test checks.
	 */
	private ConfigureAccountActivity configure(String user, String pwd, String bell, String door) {
		ConfigureAccountActivity screen = Robolectric.buildActivity(ConfigureAccountActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.inpAccount)).setText(user);
		((EditText) screen.findViewById(R.id.inpPwd)).setText(pwd);
		((EditText) screen.findViewById(R.id.inpDomain)).setText("door.example");
		((EditText) screen.findViewById(R.id.inpBellCall)).setText(bell);
		((EditText) screen.findViewById(R.id.inpDoorPwd)).setText(door);
		screen.findViewById(R.id.configure).performClick();
		return screen;
	}

	/** The account is stored and registered, and Ok closes the screen; blank bell and door keep theirs. */
	@Test
	public void configureStoresAccountAndClosesOnRegistration() {
		// DIAL and DOOR are seeded so the blank fields passed below can be shown to keep them.
		store("DIAL", "resident");
		store("DOOR", "2580");
		ConfigureAccountActivity screen = configure("panel", "secret", "", "");
		assertEquals("DONE", stored("REGIS"));
		assertEquals("panel", stored("SIP_ID"));
		assertEquals("door.example", stored("DOMAIN"));
		assertEquals("secret", stored("PWD"));
		assertEquals("thc2sys7", stored("SET_PWD"));
		assertEquals("resident", stored("DIAL"));
		assertEquals("2580", stored("DOOR"));
		// Registration completes only while the main looper runs the service's 20 ms iterate loop.
		// So the screen is still open right after the click and has finished after 100 ms of
		// idling, about five iterations.
		assertFalse(screen.isFinishing());
		idle(100);
		assertTrue(screen.isFinishing());
	}

	/** A registrar that refuses the account leaves the screen open with the reason. */
	@Test
	public void refusedRegistrationToastsFailure() {
		// With an empty password the registrar refuses the account. The toast shows "Failure: "
		// followed by that reason.
		ConfigureAccountActivity screen = configure("panel", "", "resident", "1379");
		idle(100);
		assertEquals("Failure: Unauthorized", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// Bell and door are stored even though registration failed.
		assertEquals("resident", stored("DIAL"));
		assertEquals("1379", stored("DOOR"));
	}

	/** Tapping a label hides the keyboard. */
	@Test
	public void tappingALabelHidesTheKeyboard() {
		ConfigureAccountActivity screen = Robolectric.buildActivity(ConfigureAccountActivity.class).setup().get();
		EditText account = screen.findViewById(R.id.inpAccount);
		// Gives the screen a focused field so there is a shown keyboard for the label tap to hide.
		shadowOf(screen).setCurrentFocus(account);
		InputMethodManager keyboard = screen.getSystemService(InputMethodManager.class);
		keyboard.showSoftInput(account, 0);
		screen.findViewById(R.id.txtDomain).performClick();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	/** On start the stored account registers under its stored name; the LED stays off. */
	@Test
	public void mainRegistersTheStoredAccount() {
		store("REGIS", "DONE");
		store("SIP_ID", "panel");
		store("DOMAIN", "door.example");
		store("PWD", "secret");
		// No REGIS check is needed here, because the keys above already mark the account as
		// registered.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(100);
		// A successful registration leaves the LED hidden.
		assertFalse(shown(main.findViewById(R.id.led)));

		// Records every call state the panel's core reports, so the incoming invite can be
		// detected by its state.
		final List<Call.State> panel = new ArrayList<>();
		LinphoneService.getCore().addListener(new CoreListenerStub() {
			@Override
			public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
				panel.add(state);
			}
		});
		Core resident = phone("resident", "door.example");
		// The bare name "panel" is turned into an address by the resident's core. The invite
		// arrives only if the panel registered under that name.
		resident.inviteAddressWithParams(resident.interpretUrl("panel"), resident.createCallParams(null));
		assertTrue(panel.contains(Call.State.IncomingReceived));
		// Ends the call so that it does not carry into later tests.
		resident.terminateAllCalls();
	}

	/** A failed registration lights the LED with led_error. */
	@Test
	public void failedRegistrationShowsLedError() {
		// No PWD is stored, so this registration is refused.
		store("REGIS", "DONE");
		store("SIP_ID", "panel");
		store("DOMAIN", "door.example");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(100);
		ImageView led = main.findViewById(R.id.led);
		assertTrue(shown(led));
		// getCreatedFromResId tells which drawable resource the LED is showing.
		assertEquals(R.drawable.led_error, shadowOf(led.getDrawable()).getCreatedFromResId());
	}
}
