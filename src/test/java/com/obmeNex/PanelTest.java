package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.common.face.api.FaceUtil;
import com.common.nfc.api.NfcRd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.linphone.core.AccountCreator;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** Runs the app as Android would under Robolectric: the service first, then the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class PanelTest {

	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void startService() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Robolectric.buildService(LinphoneService.class).create();
		idle(0);
	}

	/** The raw sounds played so far, as resource ids. */
	List<Integer> sounds() {
		List<Integer> ids = new ArrayList<>();
		for (ShadowMediaPlayer player : players) {
			ids.add(player.getSourceResId());
		}
		return ids;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PREF_DATA", Activity.MODE_PRIVATE);
	}

	static void store(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	static String stored(String key) {
		return prefs().getString(key, null);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Swipes a card on the reader and lets the screen's reader thread hand it to the UI. */
	static void swipe(String id) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idle();
		NfcRd.getInstance().swipe(id, 0);
		for (int i = 0; i < 1000 && main.isIdle(); i++) {
			Thread.sleep(5);
		}
		main.idle();
	}

	/** Taps the keypad keys that show these characters on MainActivity. */
	static void type(Activity main, String code) {
		int[] keys = { R.id.pos01, R.id.pos02, R.id.pos03, R.id.pos04, R.id.pos05, R.id.pos06, R.id.pos07,
				R.id.pos08, R.id.pos09, R.id.pos10, R.id.posStar, R.id.posHash };
		for (char c : code.toCharArray()) {
			for (int key : keys) {
				TextView view = main.findViewById(key);
				if (view.getText().toString().equals(String.valueOf(c))) {
					view.performClick();
					break;
				}
			}
		}
		idle(500);
	}

	/** Types the right code on a relay that fails, then again on a working one, which opens the door. */
	static void keypadWorksAfterARelayFault(Activity main, String code) {
		FaceUtil.setStatus(-1);
		type(main, code);
		FaceUtil.setStatus(0);
		type(main, code);
		assertEquals(1, FaceUtil.getRelay());
		idle(3000);
	}

	/** A second Core on the SIP network, registered as user@domain. */
	static Core phone(String user, String domain) {
		Core core = Factory.instance().createCore(null, null, null);
		AccountCreator creator = core.createAccountCreator(null);
		creator.setUsername(user);
		creator.setDomain(domain);
		creator.setPassword("secret");
		core.setDefaultProxyConfig(creator.createProxyConfig());
		core.iterate();
		return core;
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the started screen over `under` as Android does: `under` pauses, and stops once covered. */
	static <T extends Activity> ActivityController<T> cover(ActivityController<?> under, Class<T> type) {
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		under.pause();
		ActivityController<T> top = Robolectric.buildActivity(type, intent).setup();
		under.stop();
		return top;
	}

	/** Closes the finishing `top` as Android does: it pauses, `under` comes back, then `top` goes. */
	static void uncover(ActivityController<?> under, ActivityController<?> top) {
		assertTrue(top.get().isFinishing());
		top.pause();
		under.restart().resume();
		top.stop().destroy();
	}

	static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
