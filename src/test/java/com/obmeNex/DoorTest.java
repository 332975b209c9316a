package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.face.api.FaceUtil;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.linphone.LinphoneService;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class DoorTest extends PanelTest {

	private MainActivity main;
	private RelativeLayout root;

	@Before
	public void openMain() {
		store("REGIS", "DONE");
		store("SIP_ID", "panel");
		store("DOMAIN", "door.example");
		store("PWD", "secret");
		store("DOOR", "2580");
		store(String.valueOf(R.id.nfcInp03), "CARD-3");
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		root = main.findViewById(R.id.relative_root);
	}

	private String entry() {
		String text = "";
		for (int id : new int[] { R.id.inp01, R.id.inp02, R.id.inp03, R.id.inp04 }) {
			text += ((TextView) main.findViewById(id)).getText();
		}
		return text;
	}

	/** The door code switches the relay on with door_open, and off 3 s later. */
	@Test
	public void doorCodeOpensTheDoorForThreeSeconds() {
		type(main, "2580");
		assertEquals(1, FaceUtil.getRelay());
		assertTrue(sounds().contains(R.raw.door_open));
		idle(3000);
		assertEquals(0, FaceUtil.getRelay());
	}

	/** A relay that fails on the right code leaves the keypad working. */
	@Test
	public void relayFailureLeavesTheKeypadWorking() {
		keypadWorksAfterARelayFault(main, "2580");
	}

	/** Wrong codes play pwd_err; the third in a row locks the keypad for 60 s, beeping each second. */
	@Test
	public void thirdWrongCodeLocksTheKeypadForAMinute() {
		int views = root.getChildCount();
		type(main, "1111");
		type(main, "1111");
		assertTrue(sounds().contains(R.raw.pwd_err));
		assertEquals(views, root.getChildCount());
		type(main, "1111");
		assertEquals(views + 1, root.getChildCount());
		type(main, "2");
		assertEquals("", entry());
		idle(60000);
		assertEquals(views, root.getChildCount());
		assertTrue(Collections.frequency(sounds(), R.raw.beep) >= 59);
		type(main, "2580");
		assertEquals(1, FaceUtil.getRelay());
		idle(3000);
	}

	/** A right code resets the count of wrong ones. */
	@Test
	public void rightCodeResetsTheWrongCount() {
		int views = root.getChildCount();
		type(main, "1111");
		type(main, "1111");
		type(main, "2580");
		idle(3000);
		type(main, "1111");
		assertEquals(views, root.getChildCount());
	}

	/** An enrolled card opens the door for 3 s; an unknown card plays err_sound. */
	@Test
	public void enrolledCardOpensTheDoorUnknownCardErrs() throws InterruptedException {
		swipe("CARD-3");
		assertEquals(1, FaceUtil.getRelay());
		assertTrue(sounds().contains(R.raw.door_open));
		idle(3000);
		assertEquals(0, FaceUtil.getRelay());
		swipe("STRANGER");
		assertEquals(0, FaceUtil.getRelay());
		assertTrue(sounds().contains(R.raw.err_sound));
	}

	/** "**" then a swipe makes the master card, which later opens the menu, even when also enrolled. */
	@Test
	public void masterCardIsEnrolledThenOpensTheMenu() throws InterruptedException {
		type(main, "**");
		swipe("CARD-3");
		assertEquals("CARD-3", stored("ROOT"));
		assertTrue(sounds().contains(R.raw.beep));
		idle(10000);
		swipe("CARD-3");
		assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(0, FaceUtil.getRelay());
	}

	/** A CLEAR command empties the code entry. */
	@Test
	public void clearCommandEmptiesTheEntry() {
		type(main, "25");
		assertEquals(2, entry().length());
		main.sendBroadcast(new Intent(MainActivity.MAIN_RECV).putExtra("COMMAND", "CLEAR"));
		idle(0);
		assertEquals("", entry());
	}

	/** Near hides the system UI and pulses the wake lock; far releases it, unless a call is up. */
	@Test
	public void proximityWakesThePanel() {
		SensorManager sensors = main.getSystemService(SensorManager.class);
		Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		View decor = main.getWindow().getDecorView();
		decor.setSystemUiVisibility(0);
		PowerManager.WakeLock lock = MainActivity.wakeLock;
		int held = shadowOf(lock).getTimesHeld();

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		assertEquals(held + 1, shadowOf(lock).getTimesHeld());
		assertFalse(lock.isHeld());

		lock.acquire();
		Core core = LinphoneService.getCore();
		core.inviteAddressWithParams(core.interpretUrl("nobody"), core.createCallParams(null));
		SensorEvent far = SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build();
		shadowOf(sensors).sendSensorEventToListeners(far);
		assertTrue(lock.isHeld());
		idle(100);
		shadowOf(sensors).sendSensorEventToListeners(far);
		assertFalse(lock.isHeld());
	}
}
