/*
 * Robolectric tests of MenuActivity, NfcSetActivity and OutCallActivity's close command, using
 * PanelTest's helpers. They check which screen each button starts and the value each screen leaves
 * in the stored INTENT key. They also cover the card-slot flow: a save button opens a timed window
 * and records the slot in NEW_KEY. A swipe inside that window is stored under the slot's key, and
 * the window's end clears NEW_KEY.
 */
package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuTest extends PanelTest {

	/** Each menu button opens its screen. */
	@Test
	public void menuButtonsOpenTheirScreens() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Simply opening the menu records MENU in INTENT.
		assertEquals("MENU", stored("INTENT"));
		menu.findViewById(R.id.nfcBtn).performClick();
		assertEquals(NfcSetActivity.class.getName(), nextStarted().getComponent().getClassName());
		menu.findViewById(R.id.setBtn).performClick();
		assertEquals(ConfigureAccountActivity.class.getName(), nextStarted().getComponent().getClassName());
		menu.findViewById(R.id.exitBtn).performClick();
		Intent exit = nextStarted();
		assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
		// CLEAR_TOP makes the exit return to an existing MainActivity and drop the screens above
		// it, rather than stacking a new one.
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		menu.findViewById(R.id.settingBtn).performClick();
		// The settings button starts the system settings by action, not by class.
		assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
	}

	/** A CLOSE command closes the menu, the card screen and the out-call screen. */
	@Test
	public void closeCommandsCloseTheirScreens() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		NfcSetActivity nfc = Robolectric.buildActivity(NfcSetActivity.class).setup().get();
		OutCallActivity outCall = Robolectric.buildActivity(OutCallActivity.class).setup().get();

		// Each screen listens on its own broadcast action, and the command travels in the COMMAND
		// extra. idle(0) lets the main looper deliver the broadcast.
		menu.sendBroadcast(new Intent(MenuActivity.MENU_RECV).putExtra("COMMAND", "CLOSE"));
		idle(0);
		assertTrue(menu.isFinishing());
		assertEquals("MAIN", stored("INTENT"));

		nfc.sendBroadcast(new Intent(NfcSetActivity.NFC_RECV).putExtra("COMMAND", "CLOSE"));
		idle(0);
		assertTrue(nfc.isFinishing());
		assertEquals("MAIN", stored("INTENT"));

		outCall.sendBroadcast(new Intent(OutCallActivity.OUT_RECV).putExtra("COMMAND", "CLOSE"));
		idle(0);
		assertTrue(outCall.isFinishing());
		// Closing the out-call screen sets INTENT to EMP, while the menu and card screens set
		// MAIN.
		assertEquals("EMP", stored("INTENT"));
	}

	/** Turning the screen off closes the menu. */
	@Test
	public void screenOffClosesTheMenu() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The menu reacts to the system screen-off broadcast as well as to its own CLOSE command.
		menu.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(0);
		assertTrue(menu.isFinishing());
	}

	/** A card swiped in slot 4's window, with MainActivity underneath, is stored and shown there. */
	@Test
	public void swipeInTheSaveWindowEnrolsTheCard() throws InterruptedException {
		// Leaves a created, then stopped, MainActivity under the card screen, as the test's title
		// describes.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
		NfcSetActivity nfc = Robolectric.buildActivity(NfcSetActivity.class).setup().get();
		// A slot's preference key is the decimal string of its input view's resource id, so
		// NEW_KEY names the slot the next swipe fills.
		String slot = String.valueOf(R.id.nfcInp04);
		nfc.findViewById(R.id.saveBtn04).performClick();
		assertEquals(slot, stored("NEW_KEY"));
		assertTrue(sounds().contains(R.raw.nfc_start));

		// swipe() waits for the reader thread to post the card, and idle(0) then runs that post.
		swipe("CARD-4");
		idle(0);
		assertEquals("CARD-4", stored(slot));
		assertNull(stored("NEW_KEY"));
		// The static handler is cleared once the card is saved.
		assertNull(NfcSetActivity.nfc_handler);
		assertTrue(sounds().contains(R.raw.beep));
		assertEquals("CARD-4", ((TextView) nfc.findViewById(R.id.nfcInp04)).getText().toString());
	}

	/** A window with no swipe times out and leaves the slot; clear empties it; configure opens the menu. */
	@Test
	public void saveWindowTimesOutAndClearEmptiesTheSlot() {
		String slot = String.valueOf(R.id.nfcInp02);
		store(slot, "CARD-2");
		NfcSetActivity nfc = Robolectric.buildActivity(NfcSetActivity.class).setup().get();
		TextView field = nfc.findViewById(R.id.nfcInp02);
		assertEquals("CARD-2", field.getText().toString());

		nfc.findViewById(R.id.saveBtn02).performClick();
		// With no swipe for 20 s the window ends: NEW_KEY is cleared, nfc_end plays and the slot
		// keeps CARD-2.
		idle(20000);
		assertNull(stored("NEW_KEY"));
		assertTrue(sounds().contains(R.raw.nfc_end));
		assertEquals("CARD-2", stored(slot));

		// Clear empties both the field on screen and the stored key.
		nfc.findViewById(R.id.clearBtn02).performClick();
		assertEquals("", field.getText().toString());
		assertNull(stored(slot));

		// Configure returns to the menu, which records MENU again.
		nfc.findViewById(R.id.configure).performClick();
		assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("MENU", stored("INTENT"));
	}
}
