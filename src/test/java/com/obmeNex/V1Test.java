package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.common.face.api.FaceUtil;

import org.junit.Test;
import org.linphone.LinphoneService;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class V1Test extends PanelTest {

	/** MainActivityV1 opens the door for a card from the 10000-card store, and for no other card after it. */
	@Test
	public void storedCardOpensTheDoor() throws InterruptedException {
		store("nfc42", "CARD-42");
		Robolectric.buildActivity(MainActivityV1.class).setup();
		swipe("CARD-42");
		assertEquals(1, FaceUtil.getRelay());
		swipe("STRANGER");
		assertTrue(sounds().contains(R.raw.err_sound));
		idle(3000);
		assertEquals(0, FaceUtil.getRelay());
	}

	/** A relay that fails on the right code leaves the keypad working. */
	@Test
	public void relayFailureLeavesTheKeypadWorking() {
		store("DOOR", "2580");
		keypadWorksAfterARelayFault(Robolectric.buildActivity(MainActivityV1.class).setup().get(), "2580");
	}

	/** The bell calls the resident; the answer, heard under the out-call screen, shows the in-call note. */
	@Test
	public void bellCallIsFollowedUnderTheOutCallScreen() {
		store("REGIS", "DONE");
		store("SIP_ID", "panel");
		store("DOMAIN", "door.example");
		store("PWD", "secret");
		store("DIAL", "resident");
		Core resident = phone("resident", "door.example");
		ActivityController<MainActivityV1> controller = Robolectric.buildActivity(MainActivityV1.class).setup();
		idle(100);
		controller.get().findViewById(R.id.dial_friend).performClick();
		ActivityController<OutCallActivity> outCall = cover(controller, OutCallActivity.class);
		resident.getCurrentCall().accept();
		uncover(controller, outCall);
		TextView note = controller.get().findViewById(R.id.txt_Note);
		assertEquals(controller.get().getString(R.string.incall_note), note.getText().toString());
		LinphoneService.getCore().terminateAllCalls();
	}

	/** The add window stores a card once, in the first free slot; the delete window removes it. */
	@Test
	public void addAndDeleteWindowsEditTheCardStore() throws InterruptedException {
		store("nfc0", "CARD-0");
		Robolectric.buildActivity(MainActivityV1.class).setup().pause().stop();
		NfcSetActivityV1 nfc = Robolectric.buildActivity(NfcSetActivityV1.class).setup().get();
		TextView count = nfc.findViewById(R.id.show_nfc);
		assertEquals("1/10000", count.getText().toString());

		nfc.findViewById(R.id.set_nfc).performClick();
		swipe("CARD-9");
		idle(0);
		assertEquals("CARD-9", stored("nfc1"));
		assertNull(NfcSetActivityV1.nfc_handler);
		assertEquals("2/10000", count.getText().toString());

		nfc.findViewById(R.id.set_nfc).performClick();
		swipe("CARD-9");
		idle(5000);
		assertNull(stored("nfc2"));
		assertNull(stored("KEY"));

		nfc.findViewById(R.id.clear_nfc).performClick();
		swipe("CARD-0");
		idle(0);
		assertNull(stored("nfc0"));
		assertEquals("1/10000", count.getText().toString());
	}

	/** add1000 fills free slots with Fake<i>, del1000 removes them; a slot stored empty is free. */
	@Test
	public void add1000AndDel1000() {
		store("nfc0", "CARD-0");
		store("nfc1", "");
		NfcSetActivityV1 nfc = Robolectric.buildActivity(NfcSetActivityV1.class).setup().get();
		TextView count = nfc.findViewById(R.id.show_nfc);
		assertEquals("1/10000", count.getText().toString());

		nfc.findViewById(R.id.add1000).performClick();
		assertEquals("1001/10000", count.getText().toString());
		assertEquals("Fake1", stored("nfc1"));
		assertEquals("Fake1000", stored("nfc1000"));

		nfc.findViewById(R.id.del1000).performClick();
		assertEquals("1/10000", count.getText().toString());
		assertEquals("CARD-0", stored("nfc0"));
	}
}
