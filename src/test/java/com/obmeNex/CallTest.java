package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.linphone.LinphoneService;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class CallTest extends PanelTest {

	private ActivityController<MainActivity> controller;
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
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle(100);
		bell = main.findViewById(R.id.dial_friend);
		note = main.findViewById(R.id.txt_Note);
	}

	private int icon() {
		return shadowOf(bell.getDrawable()).getCreatedFromResId();
	}

	/** After a call, the bell on the uncovered main screen rings the resident again. */
	private void bellDialsAgain() {
		assertEquals(main.getString(R.string.bell_note), note.getText().toString());
		assertEquals(R.drawable.chungyuet_logo156, icon());
		Call last = ringing;
		bell.performClick();
		assertNotSame(last, ringing);
		assertEquals(1, resident.getCallsNb());
		LinphoneService.getCore().terminateAllCalls();
	}

	/** The bell calls the resident; the answer, heard under the out-call screen, shows video; the bell then hangs up. */
	@Test
	public void bellCallsResidentWhoAnswers() {
		Core core = LinphoneService.getCore();
		bell.performClick();
		assertEquals(main.getString(R.string.outcall_note), note.getText().toString());
		assertEquals(R.drawable.incall250, icon());
		ActivityController<OutCallActivity> outCall = cover(controller, OutCallActivity.class);

		ringing.accept();
		uncover(controller, outCall);
		assertSame(main.findViewById(R.id.videoSurface), core.getNativeVideoWindowId());
		assertSame(main.findViewById(R.id.videoCaptureSurface), core.getNativePreviewWindowId());
		assertEquals(main.getString(R.string.incall_note), note.getText().toString());
		assertTrue(LinphoneService.in_call);

		bell.performClick();
		assertEquals(0, core.getCallsNb());
		assertEquals(0, resident.getCallsNb());
		assertNull(core.getNativeVideoWindowId());
		assertNull(core.getNativePreviewWindowId());
		assertFalse(LinphoneService.in_call);
		bellDialsAgain();
	}

	/** A call to nobody fails before it rings: no out-call screen, and the bell is back. */
	@Test
	public void callToNobodyOpensNoOutCallScreen() {
		store("DIAL", "nobody");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		bell.performClick();
		idle(100);
		assertNull(nextStarted());
		assertEquals(0, LinphoneService.getCore().getCallsNb());
		assertEquals(main.getString(R.string.bell_note), note.getText().toString());
	}

	/** The out-call screen's end button ends every call and closes it; the bell dials again. */
	@Test
	public void endButtonEndsTheCall() {
		bell.performClick();
		ActivityController<OutCallActivity> outCall = cover(controller, OutCallActivity.class);
		outCall.get().findViewById(R.id.endBtn).performClick();
		assertEquals(0, LinphoneService.getCore().getCallsNb());
		assertEquals(0, resident.getCallsNb());
		uncover(controller, outCall);
		bellDialsAgain();
	}

	/** The resident declines while it rings: "OUT" CLOSE closes the out-call screen; the bell dials again. */
	@Test
	public void residentDeclinesClosesOutCallScreen() {
		bell.performClick();
		ActivityController<OutCallActivity> outCall = cover(controller, OutCallActivity.class);
		ringing.terminate();
		idle(0);
		assertEquals("EMP", stored("INTENT"));
		uncover(controller, outCall);
		assertEquals("MAIN", stored("INTENT"));
		bellDialsAgain();
	}

	/** With no bell number stored nothing is dialled. */
	@Test
	public void noBellNumberDialsNothing() {
		store("DIAL", null);
		bell.performClick();
		assertEquals(0, LinphoneService.getCore().getCallsNb());
	}
}
