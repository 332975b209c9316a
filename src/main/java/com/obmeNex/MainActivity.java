/*
 * Runs a full-screen door-entry panel with two ways to open the door. A four-digit code typed on a
 * shuffled on-screen keypad is compared with the stored "DOOR" preference. An NFC card swipe is
 * matched against the enrolled card ids. Either match drives FaceUtil.RelaySet(1) and switches the
 * relay off again three seconds later. A video-call button uses the Linphone core, and a core
 * listener swaps that button between dial and hang-up and attaches the video surfaces. Settings
 * live in the "PREF_DATA" SharedPreferences file, read through restoreSetPrefs and written through
 * storePrefs. Static fields carry shared state between callbacks: set_mode reroutes keypad presses
 * and swipes into root setup, and err_cnt counts wrong codes until cntBlock locks the panel for a
 * minute.
 */
package com.obmeNex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.common.face.api.FaceUtil;
import com.common.nfc.api.NfcRd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.linphone.LinphoneService;
import org.linphone.core.AccountCreator;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.linphone.core.tools.Log;

public class MainActivity extends Activity implements View.OnClickListener  {

	/**
	 * Action string that MainReceiver listens on; the NFC handler also sends it to this activity
	 * with COMMAND=CLEAR.
	 */
	public static final String MAIN_RECV = "MAIN";

	/**
	 * Only a permission result carrying this request code reaches the branch in
	 * onRequestPermissionsResult that can finish the activity.
	 */
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
	private static final int PERMISSION_ALL = 1;

	private static CountDownTimer cntDownTimer;
	private static LinearLayout cover;
	private static LayoutInflater inflater;
	private static RelativeLayout mRelativeLayout;

	private static int nfc_ret;
	public static PowerManager pm;

	/**
	 * Lock overlay, inflated without a parent in onCreate so that cntBlock can attach it to
	 * relative_root; the lock timer's onFinish detaches it.
	 */
	private static View lockView;
	private static int REQUEST_CODE = 0;

	/**
	 * Seconds left on the lock countdown, used only for the tick log; onFinish resets it to 60.
	 */
	private static int sec = 60;
	/**
	 * The running lock countdown. While isRunning is true, the swipe paths cancel it and call
	 * onFinish directly, which lifts the lock before the minute is over.
	 */
	private static CountDownTimer waitTimer = null;

	private AccountCreator mAccountCreator;
	private TextureView mVideoView;
	private TextureView mCaptureView;
	private TextView mTextView_info;
	private ImageView mLed;
	private TextView txt_note;
	public static boolean isRunning = false;

	private TextView inp01;
	private TextView inp02;
	private TextView inp03;
	private TextView inp04;
	/**
	 * Card ids that are accepted in addition to the enrolled ones. With the empty initializer,
	 * only ids in rec_key can match a swipe.
	 */
	private static String[] def_id = new String[]{};

	/**
	 * Enrolled card ids, rebuilt by getKeys in every onResume; the swipe handler reads its size,
	 * so it relies on onResume having run first.
	 */
	private static ArrayList<String> rec_key = null;

	/**
	 * Id of the card that opens the settings menu instead of the door. It is loaded from "ROOT"
	 * with an unset value mapped to "", and it is replaced when a card is swiped while set_mode is
	 * true.
	 */
	private static String root_id = null;
	/**
	 * Password that the root entry sequence collected in ATTEMPT_ROOT, or typed into inpDialog, is
	 * compared with.
	 */
	private static String set_pwd = "";

	/**
	 * Result of the keypad path's last RelaySet call; only 0 is treated as success.
	 */
	public static int ret = -1;
	private static int relay_ret = -1;
	private static String mode_attempt = "";
	/**
	 * When true, keypad presses go to attemptRoot instead of filling code slots, and a card swipe
	 * is stored as the new root card instead of being checked for access.
	 */
	private static Boolean set_mode = false;
	/**
	 * True once the root password has been accepted; the inpDialog cancel listener uses it to
	 * decide whether set_mode stays on.
	 */
	private static Boolean set_lock = false;
	/**
	 * Count of consecutive wrong codes. checkDoorAccess locks the panel on the third miss, and a
	 * successful entry resets the count.
	 */
	public static int err_cnt = 0;
	/**
	 * Bright screen wake lock created with ACQUIRE_CAUSES_WAKEUP. Acquiring it turns the screen on
	 * even when it is released right away, which is how the click, swipe and sensor paths wake the
	 * display.
	 */
	public static PowerManager.WakeLock wakeLock = null;

	public static Camera mCamera = null;

	private ImageButton friend_dial;
	private BroadcastReceiver mainReceiver;

	private TextView inp = null;

	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;

	private NfcRd nfcRd = null;
	private String m_id = "";
	/**
	 * Card type reported by onSwipe; the log string shows 0 as type A and any other value as type
	 * B.
	 */
	private int m_type = 0; // 0:A / 1:B
	private int m_auth = 0;
	/**
	 * Sector authenticated on each swipe and block read after a successful authentication.
	 */
	private int m_sector = 1;
	private int m_block = 4;
	/**
	 * Six-entry key passed to MifareAuth and printed in hex in the swipe log.
	 */
	private char[] key = {(char) 0xff, (char) 0xff, (char) 0xff, (char) 0xff, (char) 0xff, (char) 0xff};
	private char[] block_wdata = {};
	/**
	 * Sixteen entries read from m_block; it stays null when authentication or the block read
	 * fails, and in that case the log leaves out the data part.
	 */
	private char[] block_rdata = null;

	/**
	 * Number of list entries equal to the last swiped id; any value above 0 opens the door, and
	 * the relay-off runnable resets it to 0.
	 */
	private static int def_cks = 0;
	/**
	 * Handler and runnable for the 20-second root-card window that startRootSet opens; they are
	 * nulled when the window closes.
	 */
	public static Runnable root_runnable = null;
	public static Handler root_handler = null;
	/**
	 * Handler and runnable for the 10-second set_mode window that opens after "**" is entered;
	 * attemptRoot cancels it when '#' is pressed.
	 */
	public static Runnable pwd_runnable = null;
	public static Handler pwd_handler = null;

	private CoreListenerStub mCoreListener;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// requestFeature has to run before setContentView below, or the window rejects it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
		// Both branches re-apply the immersive flags, so any change in system UI visibility hides
		// the bars again.
		decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange (int visibility){
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					hideSystemUI();
				}
				else {
					hideSystemUI();
				}
			}
		});

		setContentView(R.layout.main);

		// Marks this screen as the handler of card swipes and drops any partial root password left
		// from before.
		storePrefs("INTENT", "MAIN");
		storePrefs("ATTEMPT_ROOT", null);

		// An unset or empty ROOT gives "", so root_id is never null when the swipe handler
		// compares against it.
		String root = restoreSetPrefs("ROOT");
		if( root != null ){
			if( root.length() > 0 && !root.equals("") ){
				root_id = root;
			}else{
				root_id = "";
			}
		}else {
			root_id = "";
		}

		//-- init lock overlay
		inflater = LayoutInflater.from(this);
		lockView = inflater.inflate(R.layout.lock, null, false);
		mLed = (ImageView) findViewById(R.id.led);
		txt_note = (TextView) findViewById(R.id.txt_Note);
		mVideoView = (TextureView) findViewById(R.id.videoSurface);
		mCaptureView = (TextureView) findViewById(R.id.videoCaptureSurface);
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "blk:bright");
		mTextView_info = (TextView) findViewById(R.id.txv_ps_info);
		friend_dial = (ImageButton) findViewById(R.id.dial_friend);
		inp01 = (TextView) findViewById(R.id.inp01);
		inp02 = (TextView) findViewById(R.id.inp02);
		inp03 = (TextView) findViewById(R.id.inp03);
		inp04 = (TextView) findViewById(R.id.inp04);

		// Shows the registration state on the LED and rebuilds the dial button as the call moves
		// through its states.
		mCoreListener = new CoreListenerStub() {
			@Override
			public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
				updateLed(state);
			}

			@Override
			public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
				// Once media flows, the remote video goes to videoSurface and the local preview to
				// videoCaptureSurface, and the button becomes a hang-up that ends all calls.
				if( state == Call.State.StreamsRunning){
					core.setNativeVideoWindowId(mVideoView);
					core.setNativePreviewWindowId(mCaptureView);
					txt_note.setText(R.string.incall_note);
					friend_dial.setImageResource(R.drawable.incall250);
					friend_dial.setOnClickListener(null);
					friend_dial.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							Core core = LinphoneService.getCore();
							core.terminateAllCalls();
						}
					});
				}

				// While an outgoing call is ringing, the button already acts as hang-up, but the
				// video surfaces are not attached yet.
				if( state.equals(Call.State.OutgoingProgress)){
					txt_note.setText(R.string.outcall_note);
					friend_dial.setImageResource(R.drawable.incall250);
					friend_dial.setOnClickListener(null);
					friend_dial.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							Core core = LinphoneService.getCore();
							core.terminateAllCalls();
						}
					});

				}

				// When the call ends, the surfaces are detached and the dial handler is restored,
				// using the same logic that setClickListener installs.
				if( state == Call.State.End || state == Call.State.Released) {
					core.setNativeVideoWindowId(null);
					core.setNativePreviewWindowId(null);
					txt_note.setText(R.string.bell_note);
					friend_dial.setImageResource(R.drawable.chungyuet_logo156);
					friend_dial.setOnClickListener(null);
					friend_dial.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							String dial_num = restoreSetPrefs("DIAL");
							Core core = LinphoneService.getCore();
							Address addressToCall = core.interpretUrl(dial_num);
							CallParams params = core.createCallParams(null);
							params.enableVideo(true);
							// Dialing is skipped while any call exists or when the stored DIAL
							// value does not resolve to an address.
							if ((core.getCallsNb() > 0) || (addressToCall == null) ){
							} else {
								core.inviteAddressWithParams(addressToCall, params);
							}
						}
					});
				}
			}

		};
		// Added once here and removed in onDestroy, so each instance of this activity has exactly
		// one listener on the shared core.
		LinphoneService.getCore().addListener(mCoreListener);

		// Installs the keypad and dial listeners before any input can arrive.
		setClickListener();

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Proximity readings wake the screen or let it sleep; the listener is unregistered in
		// onDestroy.
		mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

		// Setting of NFC Reader
		nfcRd = NfcRd.getInstance();
		nfc_ret = nfcRd.Open();



		// Authenticates and reads the card first, then moves all view and preference work onto the
		// UI thread.
		nfcRd.setNFCListener(new NfcRd.NfcRdlistener() {
			@Override
			public void onSwipe(String id, int type) {
				m_id = id;
				m_type = type;
				android.util.Log.i("NfcRDTest", "onSwipe [" + type + "]:" + id);
				m_auth = 0;
				block_rdata = null;

				// A MifareAuth result of 0 or more counts as success, and only then is the block
				// read.
				if(nfcRd.MifareAuth(0, m_sector, key) >= 0) {
					m_auth = 1;
					block_rdata = nfcRd.MifareBlockRead(m_block);
					if( block_rdata == null )
						android.util.Log.i("NfcRDTest", "MifareBlockRead error");

				}
				else {
					android.util.Log.i("NfcRDTest", "MifareAuth error");
				}

				// The worker thread only posts back through runOnUiThread, so the whole decision
				// below runs on the UI thread together with the click handlers.
				new Thread(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//Swipe info
								String str = "" + m_id;
								if(m_type == 0)
									str += " [ISO14443 A]";
								else
									str += " [ISO14443 B]";

								//Authentication info
								str += "\nAuth:";
								// Builds a diagnostic log line: the id and card type, the key in
								// hex with the authentication result, the sector, the block, and
								// the 16 data entries when the read succeeded.
								for(int i=0; i<6; i++)
									str += Integer.toHexString( (int) key[i]) + " ";
								if( m_auth > 0 )
									str += "[Success]";
								else
									str += "[Error]";

								//Sector info
								str += "\nSector:" + m_sector;

								//Block info
								str += "\nBlock:" + m_block;

								//Block content
								if( block_rdata != null ){
									str += "\nBlock Data:";
									for(int i=0; i<16; i++)
										str += Integer.toHexString( (int) block_rdata[i]) + " ";
								}

								Log.i("NFC_STR-- ", str);

								// Wakes the screen by acquiring the wake lock, unless it is
								// already held.
								if( wakeLock.isHeld() ){
								}else{
									wakeLock.acquire();
									if (wakeLock.isHeld()) wakeLock.release();
								}

								// Clears any partly typed code and broadcasts CLEAR to
								// MainReceiver. That receiver is registered only between onResume
								// and onPause.
								inp01.setText("");
								inp02.setText("");
								inp03.setText("");
								inp04.setText("");
								sendMsg(MAIN_RECV, "COMMAND", "CLEAR");
								hideSystemUI();

								// When INTENT is "NFC", the swipe enrolls a card for
								// NfcSetActivity; any other value runs the door and root logic.
								// restoreSetPrefs returns null for an unset key, so this depends
								// on INTENT having been written, as onCreate and onResume do.
								String tag = restoreSetPrefs("INTENT");

								if( ! tag.equals("NFC") ) {
									if (set_mode == false) {
										// The root card skips the access check: it clears the
										// error count, ends any running lock early, and opens the
										// settings menu.
										if( m_id.equals(root_id) == true ) {
											err_cnt = 0;
											if (isRunning == true) {
												waitTimer.cancel();
												waitTimer.onFinish();
											}
											openSet();
										}else {

											//-- Reconcile NFC id
											int size = def_id.length;
											int key_size = rec_key.size();
											def_cks = 0;

											for( int cnt = 0; cnt<size; cnt++ ){
												if( m_id.equals( def_id[cnt] )){
													def_cks++;
												}
											}
											for( int key_cnt = 0; key_cnt<key_size; key_cnt++ ){
												if( m_id.equals( rec_key.get(key_cnt) )){
													def_cks++;
												}
											}

											// Pulses the relay: it is switched on here and
											// switched off by a runnable posted 3000 ms later. A
											// nonzero RelaySet result skips the sound, the early
											// unlock and the off runnable.
											if (def_cks > 0) {
												relay_ret = FaceUtil.RelaySet(1);
												err_cnt = 0;

												if (relay_ret == 0) {
													Log.i("DOOR_ACCESS--","");
													// A valid card also ends an active lockout at once
													// by cancelling the countdown and running its
													// onFinish.
													if( isRunning == true ){
														waitTimer.cancel();
														waitTimer.onFinish();
													}

													final MediaPlayer sound_open = MediaPlayer.create( MainActivity.this, R.raw.door_open );
													sound_open.start();
													sound_open.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
														@Override
														public void onCompletion(MediaPlayer mp) {
															mp.release();
														}
													});

													new Handler().postDelayed(new Runnable() {
														@Override
														public void run() {
															relay_ret = FaceUtil.RelaySet(0);
															Log.i("DOOR_ACCESS--","Relay_OFF");
															def_cks = 0;
														}
													}, 3000);
												}


											}else {
												// A refused card only plays the error sound; unlike
												// a wrong code, it does not change err_cnt.
												final MediaPlayer err_sound = MediaPlayer.create( MainActivity.this, R.raw.err_sound );
												if( err_sound != null ) {
													err_sound.start();
													err_sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
														@Override
														public void onCompletion(MediaPlayer mp) {
															mp.release();
														}
													});
												}

											}

											// Every non-root swipe reshuffles the digit labels and
											// clears the code slots.
											List<String> shuffledAry = shuffleAry();
											refreshPos(MainActivity.this, shuffledAry);
										}

									}else {
										// In set_mode the swiped id becomes the new ROOT. commit
										// in storePrefs is synchronous, so the read right after it
										// sees the new value.
										storePrefs("ROOT", m_id );
										root_id = restoreSetPrefs("ROOT");
										final MediaPlayer sound_open = MediaPlayer.create( MainActivity.this, R.raw.beep );
										sound_open.start();
										sound_open.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(MediaPlayer mp) {
												mp.release();
											}
										});
										// If the 20-second root window is open, this closes it
										// early, leaves set mode and plays the end sound.
										if( root_handler != null ) {
											root_handler.removeCallbacks(root_runnable);
											root_handler = null;
											set_mode = false;
											set_lock = false;

											final MediaPlayer sound_end = MediaPlayer.create(MainActivity.this, R.raw.nfc_end);
											sound_end.start();
											sound_end.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												@Override
												public void onCompletion(MediaPlayer mp) {
													mp.release();
												}
											});
										}

									}

								}else {
									// NEW_KEY holds the preference key under which the enrolled id
									// is stored; it is cleared afterwards so that the next swipe
									// does not overwrite the same slot.
									String obj = restoreSetPrefs("NEW_KEY");

									if( obj != null && obj.length() > 0 && !obj.equals("") ){
										storePrefs( obj, m_id );
										storePrefs("NEW_KEY", null );
										final MediaPlayer sound_open = MediaPlayer.create( MainActivity.this, R.raw.beep );
										sound_open.start();
										sound_open.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(MediaPlayer mp) {
												mp.release();
											}
										});
										// Cancels NfcSetActivity's pending timeout and tells it,
										// through a broadcast on the "NFC" action, which key was
										// filled.
										if( NfcSetActivity.nfc_handler != null ) {
											NfcSetActivity.nfc_handler.removeCallbacks(NfcSetActivity.nfc_runnable);
											NfcSetActivity.nfc_handler = null;
											sendMsg(tag, "STATE", obj);
										}

									}

								}

							}

						});
					}
				}).start();

			}
		});
		// End of Setting

	}

	/**
	 * Broadcasts an intent on action tag with a single string extra, flag=token.
	 */
	private void sendMsg( String tag, String flag, String token ){
		Intent intent = new Intent(tag);
		intent.putExtra(flag, token);
		sendBroadcast(intent);
	}

	/**
	 * Clears the four code slots through fresh view lookups instead of the cached fields.
	 */
	private void clearInp(){
		TextView inp001 = ((TextView) findViewById(R.id.inp01));
		TextView inp002 = ((TextView) findViewById(R.id.inp02));
		TextView inp003 = ((TextView) findViewById(R.id.inp03));
		TextView inp004 = ((TextView) findViewById(R.id.inp04));
		inp001.setText("");
		inp002.setText("");
		inp003.setText("");
		inp004.setText("");
	}

	@Override
	protected void onStart() {
		super.onStart();
		String [] PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		// hasPermissions checks the whole array on each pass, so while any permission is missing,
		// every pass logs one name and requests the full set again.
		for( int i = 0; i < PERMISSIONS.length; i++ ){
			if( ! hasPermissions( this, PERMISSIONS) ){
				android.util.Log.i( "PERMISSION--", PERMISSIONS[i] );
				ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL );
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to this screen resets the error count and the root attempt, and takes back
		// swipe handling from other screens through INTENT=MAIN.
		err_cnt = 0;
		storePrefs("ATTEMPT_ROOT", null);
		storePrefs("INTENT", "MAIN");

		Core core = LinphoneService.getCore();
		// Created on each resume; configureAccount needs it to be set before it runs.
		mAccountCreator = LinphoneService.getCore().createAccountCreator(null);

		String root = restoreSetPrefs("ROOT");
		if( root != null ){
			if( root.length() > 0 && !root.equals("") ){
				root_id = root;
			}else{
				root_id = "";
			}
		}else {
			root_id = "";
		}

		// If a proxy config exists, only the LED and the idle texts are refreshed. Otherwise a
		// REGIS value of "DONE" rebuilds the account from stored preferences, and any other case
		// opens ConfigureAccountActivity.
		ProxyConfig proxyConfig = LinphoneService.getCore().getDefaultProxyConfig();
		if( proxyConfig != null ) {
			Call cksCall = core.getCurrentCall();
			if( cksCall == null ) {
				txt_note.setText(R.string.bell_note);
				friend_dial.setImageResource(R.drawable.chungyuet_logo156);
			}
			updateLed(proxyConfig.getState());
		}else{

			String regis_cks = restoreSetPrefs("REGIS");

			if( regis_cks != null ) {

				if( regis_cks.length() > 0 && regis_cks != "" ){
					if (regis_cks.equals("DONE")) {
						configureAccount();
						Call cksCall = core.getCurrentCall();
						if( cksCall == null) {
							txt_note.setText(R.string.bell_note);
							friend_dial.setImageResource(R.drawable.chungyuet_logo156);
						}
					}else{
						startActivity(new Intent(this, ConfigureAccountActivity.class));
					}
				}else{
					startActivity(new Intent(this, ConfigureAccountActivity.class));
				}


			}else {
				startActivity(new Intent(this, ConfigureAccountActivity.class));
			}
		}


		// Registered here and unregistered in onPause, so registration and unregistration stay
		// paired across pause and resume.
		IntentFilter intentFilter = new IntentFilter(MAIN_RECV);
		mainReceiver = new MainReceiver();
		registerReceiver(mainReceiver, intentFilter);


		inp01 = (TextView) findViewById(R.id.inp01);
		inp02 = (TextView) findViewById(R.id.inp02);
		inp03 = (TextView) findViewById(R.id.inp03);
		inp04 = (TextView) findViewById(R.id.inp04);

		inp01.setText("");
		inp02.setText("");
		inp03.setText("");
		inp04.setText("");

		// Each resume shows a fresh keypad layout, and getKeys reloads the enrolled cards so that
		// cards added on other screens take effect.
		List<String> shuffledAry = shuffleAry();
		refreshPos(MainActivity.this, shuffledAry);

		getKeys();

	}

	/**
	 * Builds a UDP proxy config from the SIP_ID, DOMAIN and PWD preferences and makes it the
	 * core's default; any of these is null if unset.
	 */
	private void configureAccount() {

		String sip =  restoreSetPrefs("SIP_ID");
		String domain =  restoreSetPrefs("DOMAIN");
		String pwd = restoreSetPrefs("PWD");

		mAccountCreator.setUsername( sip );
		mAccountCreator.setDomain( domain );
		mAccountCreator.setPassword( pwd );
		mAccountCreator.setTransport(TransportType.Udp);

		ProxyConfig cfg = mAccountCreator.createProxyConfig();
		LinphoneService.getCore().setDefaultProxyConfig(cfg);

	}

	@Override
	protected void onPause(){
		super.onPause();
		unregisterReceiver(mainReceiver);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		LinphoneService.getCore().removeListener(mCoreListener);
		mSensorManager.unregisterListener(mSensorEventListener);
	}

	/**
	 * Shows the error LED only on Failed. Ok, None, Cleared and Progress hide it, and any other
	 * state leaves it as it was.
	 */
	private void updateLed(RegistrationState state) {

		Log.i( "REGIS_STATE--", "state** " + state );

		switch (state) {
			case Ok:
				mLed.setVisibility(View.INVISIBLE);
				break;
			case None:
			case Cleared:
				mLed.setVisibility(View.INVISIBLE);
				break;
			case Failed:
				mLed.setVisibility(View.VISIBLE);
				mLed.setImageResource(R.drawable.led_error);
				break;
			case Progress:
				mLed.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}
	}


	/**
	 * Returns false on the first permission that is not granted. A null context or a null array
	 * counts as granted.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] sucRes) {
		// Only the camera request code is handled. If its first result is not granted, the
		// activity finishes with the extra CODE=CATCH; other codes are ignored.
		switch (reqCode) {
			case MY_PERMISSIONS_REQUEST_CAMERA:
				if (sucRes.length > 0 && sucRes[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					Bundle conData = new Bundle();
					conData.putString("CODE", "CATCH");
					Intent abRes = new Intent();
					abRes.putExtras(conData);
					setResult(RESULT_OK, abRes);
					android.util.Log.i("Main--", "End");
					this.finish();
				}
				return;
		}
	}

	/**
	 * The preference keys are the decimal strings of the ten nfcInp resource ids. Unset or empty
	 * entries read as null and are skipped, so rec_key holds between 0 and 10 ids in slot order.
	 */
	private void getKeys(){

		final String txt01 = restoreSetPrefs(String.valueOf(R.id.nfcInp01));
		final String txt02 = restoreSetPrefs(String.valueOf(R.id.nfcInp02));
		final String txt03 = restoreSetPrefs(String.valueOf(R.id.nfcInp03));
		final String txt04 = restoreSetPrefs(String.valueOf(R.id.nfcInp04));
		final String txt05 = restoreSetPrefs(String.valueOf(R.id.nfcInp05));
		final String txt06 = restoreSetPrefs(String.valueOf(R.id.nfcInp06));
		final String txt07 = restoreSetPrefs(String.valueOf(R.id.nfcInp07));
		final String txt08 = restoreSetPrefs(String.valueOf(R.id.nfcInp08));
		final String txt09 = restoreSetPrefs(String.valueOf(R.id.nfcInp09));
		final String txt10 = restoreSetPrefs(String.valueOf(R.id.nfcInp10));

		// An anonymous ArrayList subclass whose instance initializer adds the non-null values.
		rec_key =  new ArrayList<String>(){{
			if( txt01 != null ) add(txt01);
			if( txt02 != null ) add(txt02);
			if( txt03 != null ) add(txt03);
			if( txt04 != null ) add(txt04);
			if( txt05 != null ) add(txt05);
			if( txt06 != null ) add(txt06);
			if( txt07 != null ) add(txt07);
			if( txt08 != null ) add(txt08);
			if( txt09 != null ) add(txt09);
			if( txt10 != null ) add(txt10);
		}};


		Log.i("REC_KEY--");
		for( int i=0; i<rec_key.size(); i++ ){
			Log.i( "" + i, "--" + rec_key.get(i) );
		}


	}



	/**
	 * Returns null both when the key is missing and when its value is "", so callers only need a
	 * null check for "unset".
	 */
	private String restoreSetPrefs( String tag ){
		String v = null;
		SharedPreferences settings = this.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE );

		if(!settings.getString( tag , "").equals("") )
			v = settings.getString(tag, "");
		return v;
	}

	/**
	 * A null value removes the key, which is how ATTEMPT_ROOT and NEW_KEY are cleared. commit
	 * writes synchronously before it returns.
	 */
	private void storePrefs( String tag, String v ){
		SharedPreferences settings = this.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
		settings.edit().putString( tag, v ).commit();
	}

	/**
	 * Writes the ten labels onto keys pos01 to pos10 in list order and clears the code slots. ary
	 * must hold at least ten entries.
	 */
	private void refreshPos( MainActivity main, List<String> ary ){

		final TextView inp001 = ((TextView) main.findViewById(R.id.inp01));
		final TextView inp002 = ((TextView) main.findViewById(R.id.inp02));
		final TextView inp003 = ((TextView) main.findViewById(R.id.inp03));
		final TextView inp004 = ((TextView) main.findViewById(R.id.inp04));

		final TextView pos01Txt = ((TextView) main.findViewById(R.id.pos01));
		final TextView pos02Txt = ((TextView) main.findViewById(R.id.pos02));
		final TextView pos03Txt = ((TextView) main.findViewById(R.id.pos03));
		final TextView pos04Txt = ((TextView) main.findViewById(R.id.pos04));
		final TextView pos05Txt = ((TextView) main.findViewById(R.id.pos05));
		final TextView pos06Txt = ((TextView) main.findViewById(R.id.pos06));
		final TextView pos07Txt = ((TextView) main.findViewById(R.id.pos07));
		final TextView pos08Txt = ((TextView) main.findViewById(R.id.pos08));
		final TextView pos09Txt = ((TextView) main.findViewById(R.id.pos09));
		final TextView pos10Txt = ((TextView) main.findViewById(R.id.pos10));
	

		// shuffleAry always returns ten one-digit strings, so this check always passes for its
		// lists.
		String pos01 = ary.get(0);

		if( pos01 != null ){
			if( pos01.length() > 0 && pos01 != "") {

				String pos02 = ary.get(1);
				String pos03 = ary.get(2);
				String pos04 = ary.get(3);
				String pos05 = ary.get(4);
				String pos06 = ary.get(5);
				String pos07 = ary.get(6);
				String pos08 = ary.get(7);
				String pos09 = ary.get(8);
				String pos10 = ary.get(9);

				pos01Txt.setText(pos01);
				pos02Txt.setText(pos02);
				pos03Txt.setText(pos03);
				pos04Txt.setText(pos04);
				pos05Txt.setText(pos05);
				pos06Txt.setText(pos06);
				pos07Txt.setText(pos07);
				pos08Txt.setText(pos08);
				pos09Txt.setText(pos09);
				pos10Txt.setText(pos10);

			}
		}

		inp001.setText("");
		inp002.setText("");
		inp003.setText("");
		inp004.setText("");


	}

	/**
	 * Returns a random order of the digits 0 to 9. Collections.shuffle can reorder the fixed-size
	 * Arrays.asList list in place. If the result begins "7","2", then pos01 shows 7 and pos02
	 * shows 2.
	 */
	private List<String> shuffleAry(){
		List<String> list = Arrays.asList("0","1","2","3","4","5","6","7","8","9");
		Log.i("", list);
		Collections.shuffle(list);
		Log.i("SHUFFLED_ARY* 01--", list);
		Collections.shuffle(list);
		Log.i("SHUFFLED_ARY* 02--", list);
		return list;
	}

	/**
	 * Compares the four slots, joined in order, with the DOOR preference. If DOOR is unset, door
	 * is null and equals always fails, so every code counts as wrong.
	 */
	private boolean checkDoorAccess(){

		String door = restoreSetPrefs("DOOR");

		String txt01 = inp01.getText().toString();
		String txt02 = inp02.getText().toString();
		String txt03 = inp03.getText().toString();
		String txt04 = inp04.getText().toString();

		String attempt = txt01 + txt02 + txt03 + txt04;

		Log.i("", door);
		Log.i("DOOR_ATTEMPT--", attempt);

		// A match clears the slots and pulses the relay for 3000 ms. setClickListener re-enables
		// the keys that setPosInp disabled before this check.
		if( attempt.equals(door) ){
			inp01.setText("");
			inp02.setText("");
			inp03.setText("");
			inp04.setText("");

			ret = FaceUtil.RelaySet(1);
			// Only a zero relay result resets err_cnt, plays the sound, schedules the relay-off
			// and reshuffles; the method returns true in either case.
			if( ret == 0 ) {
				err_cnt = 0;
				Log.i("DOOR_ACCESS--","");
				final MediaPlayer sound_open = MediaPlayer.create( this, R.raw.door_open );
				sound_open.start();
				sound_open.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ret = FaceUtil.RelaySet(0);
						Log.i("DOOR_ACCESS--","Relay_OFF");
					}
				}, 3000);

				List<String> shuffledAry = shuffleAry();
				refreshPos(MainActivity.this, shuffledAry);

			}
			setClickListener();

			return true;
		}

		inp01.setText("");
		inp02.setText("");
		inp03.setText("");
		inp04.setText("");

		// The first two misses raise err_cnt to 1 and then 2 and re-enable the keys. The third
		// miss, with err_cnt at 2, calls cntBlock instead, so the keys stay disabled until the
		// lock ends.
		if( err_cnt < 2 ) {
			err_cnt++;
			setClickListener();
		}else {
			cntBlock();
		}

		final MediaPlayer sound_pwd = MediaPlayer.create( this, R.raw.pwd_err );
		sound_pwd.start();
		sound_pwd.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});

		List<String> shuffledAry = shuffleAry();
		refreshPos(MainActivity.this, shuffledAry);

		return false;
	}

	/**
	 * Copies the label of the pressed key into the given slot.
	 */
	private void setPosInp( View view, int code, TextView inp ){
		LinphoneService.getCore();
		TextView pos =  (TextView) view.findViewById(code);

		String pos_num = pos.getText().toString();
		inp.setText(pos_num);
		// When the fourth slot is filled, all listeners are removed so that no further press can
		// change the code, and the check runs 500 ms later, leaving the last digit visible
		// meanwhile.
		if( inp.getId() == R.id.inp04 && inp.getText() != null && inp.getText().length() > 0 && inp.getText() != "" ) {
			clearClickListener();
			final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {
				public void run() {
					checkDoorAccess();
					handler.removeCallbacks(this);
				}
			};

			handler.postDelayed(runnable, 500);
		}

		// Filling the second slot lets confirmDialog test for the "**" sequence that enters set
		// mode.
		if( inp.getId() == R.id.inp02 && inp.getText() != null && inp.getText().length() > 0 && inp.getText() != "" ) {
			confirmDialog();
		}

	}

	/**
	 * Starts MenuActivity twice: once as a new task and once through startActivityForResult with
	 * REQUEST_CODE.
	 */
	private void openSet(){

		final Intent dialogIntent = new Intent(this, MenuActivity.class);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(dialogIntent);

		Intent intent1 = new Intent(this, MenuActivity.class);
		startActivityForResult(intent1, REQUEST_CODE);

	}


	/**
	 * Any registered view wakes the screen, unless a call is active or
	 * ConfigureAccountActivity.in_dwd is set. The keypad keys then either fill code slots or feed
	 * the root password.
	 */
	public void onClick(View view) {
		int code = view.getId();
		Log.i( "ROOT_CLICK-- ", "root_kill");
		if( LinphoneService.in_call ){

		}else{

			if( ConfigureAccountActivity.in_dwd ) {

			}else{
				if( wakeLock.isHeld() ){

				}else{
					wakeLock.acquire();
					if (wakeLock.isHeld()) wakeLock.release();
				}
			}

		}

		if( set_mode == false ){

			String txt01 = inp01.getText().toString();
			String txt02 = inp02.getText().toString();
			String txt03 = inp03.getText().toString();
			String txt04 = inp04.getText().toString();

			// Picks the first empty slot. For example, slots "3","","","" select inp02. When all
			// four are filled, inp keeps its previous value.
			if( txt01 != "" && txt01.length() > 0 ) {
				if (txt02 != "" && txt02.length() > 0) {
					if (txt03 != "" && txt03.length() > 0) {
						if (txt04 != "" && txt04.length() > 0) {
						} else {
							inp = inp04;
						}
					} else {
						inp = inp03;
					}
				} else {
					inp = inp02;
				}
			} else {
				inp = inp01;
			}

			// Only the twelve keypad keys reach setPosInp; clicks on the slots or the root layout
			// only wake the screen.
			if( inp != null ) {
				if (code == R.id.pos01) setPosInp(view, code, inp);
				if (code == R.id.pos02) setPosInp(view, code, inp);
				if (code == R.id.pos03) setPosInp(view, code, inp);
				if (code == R.id.pos04) setPosInp(view, code, inp);
				if (code == R.id.pos05) setPosInp(view, code, inp);
				if (code == R.id.pos06) setPosInp(view, code, inp);
				if (code == R.id.pos07) setPosInp(view, code, inp);
				if (code == R.id.pos08) setPosInp(view, code, inp);
				if (code == R.id.pos09) setPosInp(view, code, inp);
				if (code == R.id.pos10) setPosInp(view, code, inp);
				if (code == R.id.posStar) setPosInp(view, code, inp);
				if (code == R.id.posHash) setPosInp(view, code, inp);
			}

		}else {

			// In set mode each key press is appended to the root attempt, and '#' submits it.
			if (code == R.id.pos01) attemptRoot(view, code);
			if (code == R.id.pos02) attemptRoot(view, code);
			if (code == R.id.pos03) attemptRoot(view, code);
			if (code == R.id.pos04) attemptRoot(view, code);
			if (code == R.id.pos05) attemptRoot(view, code);
			if (code == R.id.pos06) attemptRoot(view, code);
			if (code == R.id.pos07) attemptRoot(view, code);
			if (code == R.id.pos08) attemptRoot(view, code);
			if (code == R.id.pos09) attemptRoot(view, code);
			if (code == R.id.pos10) attemptRoot(view, code);
			if (code == R.id.posStar) attemptRoot(view, code);
			if (code == R.id.posHash) attemptRoot(view, code);

		}

	}

	/**
	 * Attaches this activity as the listener for the keys, the slots and the root layout, so a tap
	 * anywhere wakes the screen. It also restores the default dial action.
	 */
	private void setClickListener(){

		findViewById(R.id.pos01).setOnClickListener(this);
		findViewById(R.id.pos02).setOnClickListener(this);
		findViewById(R.id.pos03).setOnClickListener(this);
		findViewById(R.id.pos04).setOnClickListener(this);
		findViewById(R.id.pos05).setOnClickListener(this);
		findViewById(R.id.pos06).setOnClickListener(this);
		findViewById(R.id.pos07).setOnClickListener(this);
		findViewById(R.id.pos08).setOnClickListener(this);
		findViewById(R.id.pos09).setOnClickListener(this);
		findViewById(R.id.pos10).setOnClickListener(this);

		findViewById(R.id.posStar).setOnClickListener(this);
		findViewById(R.id.posHash).setOnClickListener(this);

		findViewById(R.id.relative_root).setOnClickListener(this);

		findViewById(R.id.inp01).setOnClickListener(this);
		findViewById(R.id.inp02).setOnClickListener(this);
		findViewById(R.id.inp03).setOnClickListener(this);
		findViewById(R.id.inp04).setOnClickListener(this);

		friend_dial.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {

				String dial_num = restoreSetPrefs("DIAL");
				Core core = LinphoneService.getCore();
				Address addressToCall = core.interpretUrl(dial_num);
				CallParams params = core.createCallParams(null);
				params.enableVideo(true);
				if ((core.getCallsNb() > 0) || (addressToCall == null) ){
				} else {
					core.inviteAddressWithParams(addressToCall, params);
				}
			}
		});

	}


	/**
	 * Disables every input, the dial button included, while a code is being checked.
	 * checkDoorAccess or the lock timer's onFinish restores them.
	 */
	private void clearClickListener(){

		findViewById(R.id.pos01).setOnClickListener( null );
		findViewById(R.id.pos02).setOnClickListener( null );
		findViewById(R.id.pos03).setOnClickListener( null );
		findViewById(R.id.pos04).setOnClickListener( null );
		findViewById(R.id.pos05).setOnClickListener( null );
		findViewById(R.id.pos06).setOnClickListener( null );
		findViewById(R.id.pos07).setOnClickListener( null );
		findViewById(R.id.pos08).setOnClickListener( null );
		findViewById(R.id.pos09).setOnClickListener( null );
		findViewById(R.id.pos10).setOnClickListener( null );

		findViewById(R.id.posStar).setOnClickListener( null );
		findViewById(R.id.posHash).setOnClickListener( null );

		findViewById(R.id.relative_root).setOnClickListener( null );

		findViewById(R.id.inp01).setOnClickListener( null );
		findViewById(R.id.inp02).setOnClickListener( null );
		findViewById(R.id.inp03).setOnClickListener( null );
		findViewById(R.id.inp04).setOnClickListener( null );

		friend_dial.setOnClickListener(null);

	}

	/**
	 * Covers the panel with the lock overlay for 60000 ms. The timer ticks every 1000 ms and beeps
	 * on each tick.
	 */
	private void cntBlock(){
		android.util.Log.i("BLOCK--", "Linear");
		// Kept in a static field so that onFinish can remove the overlay from the same layout.
		mRelativeLayout = (RelativeLayout) findViewById(R.id.relative_root);
		mRelativeLayout.addView(lockView);

		waitTimer = new CountDownTimer ( 60000 ,1000 ) {
			@Override
			public void onTick(long millisUntilFinished) {
				isRunning = true;
				sec = sec -1;
				// Releasing and then re-acquiring on each tick re-triggers ACQUIRE_CAUSES_WAKEUP,
				// which keeps the screen on while locked.
				if( wakeLock.isHeld() )
					wakeLock.release();

				if( wakeLock.isHeld() ){
				}else{
					wakeLock.acquire();
				}

				MediaPlayer sound_open = MediaPlayer.create( MainActivity.this, R.raw.beep );
				sound_open.start();
				sound_open.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				android.util.Log.i("", "cnt- " + sec);
			}

			@Override
			public void onFinish() {
				// Ending the lock, whether on time or through an early call from a valid swipe,
				// releases the screen, restores all listeners and resets sec and err_cnt.
				isRunning = false;
				if (wakeLock.isHeld()) wakeLock.release();
				mRelativeLayout.removeView(lockView);
				setClickListener();
				sec = 60;
				err_cnt = 0;
			}
		}.start();
	}

	/**
	 * If the first two slots joined give "**", the slots are cleared, the keys reshuffled and
	 * set_mode opened for 10000 ms. Any earlier pending window is cancelled first, so only one
	 * window runs at a time.
	 */
	private void confirmDialog() {

		String txt01 = inp01.getText().toString();
		String txt02 = inp02.getText().toString();

		String pwd_attempt = txt01 + txt02;

		if ( pwd_attempt.equals("**") ){
			storePrefs("ATTEMPT_ROOT", null);
			set_mode = true;
			inp01.setText("");
			inp02.setText("");
			inp03.setText("");
			inp04.setText("");

			List<String> shuffledAry = shuffleAry();
			refreshPos(MainActivity.this, shuffledAry);

			if( pwd_handler != null ){
				pwd_handler.removeCallbacks(pwd_runnable);
				pwd_handler = null;
			}

			pwd_handler = new Handler();
			pwd_runnable = new Runnable() {
				public void run() {
					// On timeout, set_mode ends only if pwd_handler is still set; pressing '#' in
					// attemptRoot nulls it and cancels this runnable.
					if( pwd_handler != null ) {
						pwd_handler.removeCallbacks(this);
						pwd_handler = null;
						set_mode = false;
					}

				}
			};

			pwd_handler.postDelayed(pwd_runnable, 10000);

		}

	}

	/**
	 * Asks for the root password in a numeric password dialog; set_mode stays true while the
	 * dialog is open.
	 */
	private void inpDialog(){

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		set_mode = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("")
				.setView(input)
				.setPositiveButton("", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mode_attempt = input.getText().toString();
						// A matching entry opens the root-card window through startRootSet, and
						// any other entry leaves set mode.
						if (mode_attempt.equals(set_pwd)) {
							set_lock = true;
							set_mode = true;
							startRootSet();
						}else {
							set_mode = false;
							set_lock = false;

						}
						// Both buttons cancel the dialog, so the cancel listener below runs after
						// each of them and keeps set_mode only when set_lock is true.
						dialog.cancel();
					}
				})
				.setNegativeButton("", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						set_mode = false;
						set_lock = false;
						dialog.cancel();
					}
				})
				.show()
				.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if( set_lock == false ){
							set_mode = false;
						}else {
							set_mode = true;
						}
					}
				});
	}

	/**
	 * Appends each pressed label to the ATTEMPT_ROOT preference until '#' is pressed. Pressing 1,
	 * 2 and then # stores "1", then "12", and then compares "12" with set_pwd.
	 */
	private void attemptRoot( View view, int code ){
		TextView pos =  (TextView) view.findViewById(code);

		String pos_num = pos.getText().toString();

		String attempt_root = restoreSetPrefs("ATTEMPT_ROOT");

		if( !pos_num.equals("#") ) {
			if (attempt_root != null) {
				attempt_root += pos_num;
			} else {
				attempt_root = pos_num;
			}
			storePrefs("ATTEMPT_ROOT", attempt_root);

		}else {
			// Submitting stops the 10-second timeout, so the result of this comparison alone
			// decides whether set mode continues.
			if( pwd_handler != null ){
				pwd_handler.removeCallbacks(pwd_runnable);
				pwd_handler = null;
			}

			attempt_root = restoreSetPrefs("ATTEMPT_ROOT");

			// A match opens the 20-second root-card window; a mismatch leaves set mode. The
			// attempt is cleared in both cases.
			if (attempt_root != null && attempt_root.equals(set_pwd)) {
				set_lock = true;
				set_mode = true;
				storePrefs("ATTEMPT_ROOT", null);
				startRootSet();
			}else {
				set_mode = false;
				set_lock = false;
				storePrefs("ATTEMPT_ROOT", null);
			}
		}

	}

	/**
	 * Plays the start sound and opens a 20000 ms window in which a swiped card becomes the root
	 * card. A previous window is cancelled first.
	 */
	private void startRootSet(){

		final MediaPlayer sound_open = MediaPlayer.create( this, R.raw.nfc_start );
		sound_open.start();
		sound_open.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});

		if( root_handler != null ){
			root_handler.removeCallbacks(root_runnable);
			root_handler = null;
		}

		root_handler = new Handler();
		root_runnable = new Runnable() {
			public void run() {
				// When no card was swiped in time, this plays the end sound and leaves set mode. A
				// swipe during the window nulls root_handler and skips the flag reset here.
				final MediaPlayer sound_end = MediaPlayer.create(MainActivity.this, R.raw.nfc_end);
				sound_end.start();
				sound_end.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				if (root_handler != null) {
					root_handler.removeCallbacks(this);
					root_handler = null;
					set_mode = false;
					set_lock = false;
				}
			}
		};
		root_handler.postDelayed( root_runnable, 20000);

	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hide the system UI whenever the focus changes.
		hideSystemUI();
	}

	/**
	 * Hides both the status and navigation bars; IMMERSIVE lets a user swipe them back in for a
	 * while.
	 */
	private void hideSystemUI() {
		// Enables regular immersive mode.
		getWindow().getDecorView().setSystemUiVisibility(
			  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			);
	}


	/**
	 * Keeps the stable fullscreen layout flags but drops the hide flags, so the bars become
	 * visible.
	 */
	private void showSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(
			  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		);
	}

	private final SensorEventListener mSensorEventListener = new SensorEventListener() {
		public void onSensorChanged( SensorEvent event) {

			if( event.sensor.getType() == Sensor.TYPE_PROXIMITY ){
				// On proximity sensors, a reading of 0.0 means something is near.
				float distance = event.values[0];
				Log.i("SENSOR-- ", distance + "");

				Core cks_core = LinphoneService.getCore();
				Call cksCall = cks_core.getCurrentCall();

				// Only acts while no call is active. A positive distance releases the wake lock so
				// the screen can sleep; a reading of 0.0 hides the bars and wakes the screen. Both
				// skip the wake lock while in_dwd is set.
				if( cksCall == null ) {
					if (distance > 0.0f) {
						if( ConfigureAccountActivity.in_dwd == false ) {
							if( wakeLock.isHeld() )
								wakeLock.release();
						}
					} else {
						hideSystemUI();
						if( ConfigureAccountActivity.in_dwd == false ) {
							if( wakeLock.isHeld() ){

							}else{
								wakeLock.acquire();
								if (wakeLock.isHeld()) wakeLock.release();
							}

						}else {

						}
					}
				}else {
					//-- in call
				}

			}

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@SuppressLint("HandlerLeak")
	public Handler mh = new Handler(){

		// 핸들러의 메시지를 받았을때
		@Override
		public void handleMessage(Message msg) {

			// A message with what == 3 opens the settings menu; every other message gets only the
			// default handling.
			if( msg.what == 3 ){

				openSet();

			}

			// 기본 핸들러를 호출한다.
			super.handleMessage(msg);
		}
	};

	// Swallow every hardware key.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return(true);
	}

	/**
	 * Clears the four code slots on both DARK and CLEAR and ignores any other command. Broadcasts
	 * sent while the activity is paused are not received.
	 */
	public class MainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getStringExtra("COMMAND");
			android.util.Log.i( "MAIN_RECV--", "main** " + command );

			if( command != null ){
				if( command.length() > 0 && command != "" ) {
					if (command.equals("DARK")) {
						inp01.setText("");
						inp02.setText("");
						inp03.setText("");
						inp04.setText("");
						
					}

					if (command.equals("CLEAR")) {
						inp01.setText("");
						inp02.setText("");
						inp03.setText("");
						inp04.setText("");
					}

				}
			}

		}
	}

}
