package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.linphone.LinphoneService;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.robolectric.Robolectric;

public class CallTest extends PanelTest {

	private MainActivity main;
	private Core resident;
	private Call ringing;
	private ImageButton bell;
	private TextView note;

	@Before
	public void registerBoth() {
		store("REGIS", "DONE");
		store("SIP_ID", "panel");
		store("DOMAIN", "door.example");
		store("PWD", "secret");
		store("DIAL", "resident");
		resident = phone("resident", "door.example");
		resident.addListener(new CoreListenerStub() {
			@Override
			public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
				if (state == Call.State.IncomingReceived) {
					ringing = call;
				}
			}
		});
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(100);
		bell = main.findViewById(R.id.dial_friend);
		note = main.findViewById(R.id.txt_Note);
	}

	private OutCallActivity outCallScreen() {
		Intent intent = nextStarted();
		assertEquals(OutCallActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OutCallActivity.class, intent).setup().get();
	}

	private int icon() {
		return shadowOf(bell.getDrawable()).getCreatedFromResId();
	}

	/** Jobs 9 and 10: the bell calls the resident, the answer shows video, the bell then hangs up. */
	@Test
	public void bellCallsResidentWhoAnswers() {
		Core core = LinphoneService.getCore();
		bell.performClick();
		assertEquals(main.getString(R.string.outcall_note), note.getText().toString());
		assertEquals(R.drawable.incall250, icon());
		OutCallActivity outCall = outCallScreen();

		ringing.accept();
		assertTrue(outCall.isFinishing());
		assertSame(main.findViewById(R.id.videoSurface), core.getNativeVideoWindowId());
		assertSame(main.findViewById(R.id.videoCaptureSurface), core.getNativePreviewWindowId());
		assertEquals(main.getString(R.string.incall_note), note.getText().toString());
		assertTrue(LinphoneService.in_call);

		bell.performClick();
		assertEquals(0, core.getCallsNb());
		assertEquals(0, resident.getCallsNb());
		assertNull(core.getNativeVideoWindowId());
		assertNull(core.getNativePreviewWindowId());
		assertEquals(main.getString(R.string.bell_note), note.getText().toString());
		assertEquals(R.drawable.chungyuet_logo156, icon());
		assertFalse(LinphoneService.in_call);

		bell.performClick();
		assertEquals(1, core.getCallsNb());
		core.terminateAllCalls();
	}

	/** Job 10: a call to nobody fails, and the out-call screen is told to close. */
	@Test
	public void callToNobodyClosesOutCallScreen() {
		store("DIAL", "nobody");
		bell.performClick();
		OutCallActivity outCall = outCallScreen();
		idle(100);
		assertTrue(outCall.isFinishing());
		assertEquals("EMP", stored("INTENT"));
		assertEquals(0, LinphoneService.getCore().getCallsNb());
		assertEquals(main.getString(R.string.bell_note), note.getText().toString());
	}

	/** Job 10: the out-call screen's end button ends every call and closes it. */
	@Test
	public void endButtonEndsTheCall() {
		bell.performClick();
		OutCallActivity outCall = outCallScreen();
		outCall.findViewById(R.id.endBtn).performClick();
		assertTrue(outCall.isFinishing());
		assertEquals(0, LinphoneService.getCore().getCallsNb());
		assertEquals(0, resident.getCallsNb());
	}

	/** Job 9: with no bell number stored nothing is dialled. */
	@Test
	public void noBellNumberDialsNothing() {
		store("DIAL", null);
		bell.performClick();
		assertEquals(0, LinphoneService.getCore().getCallsNb());
	}
}
