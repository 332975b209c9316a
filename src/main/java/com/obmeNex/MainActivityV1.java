/*
 * Runs a door-entry panel with three inputs. The first is an on-screen keypad whose ten digits are
 * reshuffled after each attempt. The second is an NFC reader whose card IDs are checked against a
 * master card and stored whitelists. The third is a call button that places a SIP video call
 * through LinphoneService's core. Persistent state lives in the "PREF_DATA" shared preferences,
 * mode flags and timers live in static fields shared by the callbacks, and an accepted code or
 * card pulses the relay on through FaceUtil.RelaySet(1) and off again 3000 ms later.
 */
package com.obmeNex;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class MainActivityV1 extends Activity implements View.OnClickListener {

	/**
	 * Created in onResume and read by configureAccount, so onResume must run before
	 * configureAccount.
	 */
	private AccountCreator mAccountCreator;
	/**
	 * Broadcast action that MainReceiver listens for while the activity is resumed; the swipe
	 * handler sends "COMMAND"="CLEAR" to it.
	 */
	public static final String MAIN_RECV = "MAIN";
	/**
	 * Request code that onRequestPermissionsResult acts on.
	 */
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
	/**
	 * Request code that onStart passes to requestPermissions.
	 */
	private static final int PERMISSION_ALL = 1;
	private static LinearLayout cover;
	private static CountDownTimer cntDownTimer;
	private static LayoutInflater inflater;
	private static RelativeLayout mRelativeLayout;
	/**
	 * Holds the return value of nfcRd.Open() from onCreate.
	 */
	private static int nfc_ret;
	public static PowerManager pm;
	/**
	 * Overlay inflated once in onCreate, added to relative_root by cntBlock and removed when the
	 * lockout timer finishes.
	 */
	private static View lockView;
	private static int REQUEST_CODE = 0;
	/**
	 * Seconds left in the lockout; decremented on each tick, reset to 60 in onFinish and only
	 * logged.
	 */
	private static int sec = 60;
	/**
	 * Lockout timer; together with isRunning it lets a valid card or master card end the lockout
	 * early by calling cancel and onFinish.
	 */
	private static CountDownTimer waitTimer = null;
	/**
	 * Set true by the first lockout tick and false by onFinish.
	 */
	public static boolean isRunning = false;
	/**
	 * Fixed whitelist of card IDs compared on every swipe, together with rec_key.
	 */
	private static String[] def_id = new String[0];
	/**
	 * Card IDs rebuilt by getKeys on every onResume.
	 */
	private static ArrayList<String> rec_key = null;
	/**
	 * Master card ID loaded from "ROOT", or "" when none is stored.
	 */
	private static String root_id = null;
	/**
	 * Password compared with the characters typed in set mode (attemptRoot) or entered in
	 * inpDialog.
	 */
	private static String set_pwd = "";
	/**
	 * Relay result from the keypad path.
	 */
	public static int ret = -1;
	private static int relay_ret = -1;
	/**
	 * Holds the text typed into inpDialog.
	 */
	private static String mode_attempt = "";
	/**
	 * While true, keypad presses go to attemptRoot instead of filling the code slots, and a swipe
	 * is stored as the master card.
	 */
	private static Boolean set_mode = false;
	/**
	 * Marks that set mode was entered with the right password, so inpDialog's cancel listener
	 * keeps set_mode on.
	 */
	private static Boolean set_lock = false;
	/**
	 * Consecutive wrong codes; it is reset by a correct code, an accepted card, the master card,
	 * onResume and the end of a lockout.
	 */
	public static int err_cnt = 0;
	/**
	 * Acquired and then released immediately in several places; the ACQUIRE_CAUSES_WAKEUP flag
	 * makes the acquire turn the screen on.
	 */
	public static PowerManager.WakeLock wakeLock = null;
	public static Camera mCamera = null;
	/**
	 * Number of whitelist entries that matched the current swipe.
	 */
	private static int def_cks = 0;
	private BroadcastReceiver mainReceiver;
	private TextureView mVideoView;
	private TextureView mCaptureView;
	private CoreListenerStub mCoreListener;
	private Handler mHandler;
	private TextView txt_note;
	private ImageView mLed;
	private TextView mTextView_info;
	private ImageButton friend_dial;

	/**
	 * Pending 20-second master-card enrollment window started by startRootSet.
	 */
	public static Runnable root_runnable = null;
	public static Handler root_handler = null;
	/**
	 * Pending 10-second window started by confirmDialog after "**", during which set_mode stays
	 * true.
	 */
	public static Runnable pwd_runnable = null;
	public static Handler pwd_handler = null;

	/**
	 * The four display slots for the typed code; onClick fills the first empty one.
	 */
	private TextView inp01;
	private TextView inp02;
	private TextView inp03;
	private TextView inp04;

	/**
	 * Slot that the next key press writes to; it keeps its previous value when all four slots are
	 * already filled.
	 */
	private TextView inp = null;

	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;

	private NfcRd nfcRd = null;
	/**
	 * Card ID and card type from the last swipe; type 0 is logged as ISO14443 A and any other
	 * value as ISO14443 B.
	 */
	private String m_id = "";
	private int m_type = 0;
	/**
	 * 1 when MifareAuth succeeded for the current swipe, 0 otherwise.
	 */
	private int m_auth = 0;
	/**
	 * Sector to authenticate and block to read after each swipe.
	 */
	private int m_sector = 1;
	private int m_block = 4;
	/**
	 * Six-byte key passed to MifareAuth for m_sector.
	 */
	private char[] key = { (char) 0xFF, (char) 0xFF, (char) 0xFF, (char) 0xFF, (char) 0xFF, (char) 0xFF };
	private char[] block_wdata = {};
	/**
	 * Block read after a successful auth, or null; the log loop reads 16 entries from it.
	 */
	private char[] block_rdata = null;



	/**
	 * Builds the full-screen UI, resets "INTENT" to "MAIN" so swipes go to the access check, and
	 * clears any partial "ATTEMPT_ROOT" buffer. It also loads the master card, hooks call events
	 * to the dial button, and starts the proximity sensor and the NFC reader.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(uiOptions);
		// Both branches call hideSystemUI, so any visibility change, such as the user pulling the
		// bars in, hides them again.
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					hideSystemUI();
				} else {
					hideSystemUI();
				}
			}
		});
		setContentView(R.layout.main);
		// The swipe handler reads "INTENT": "NFC" selects the enrollment branch, and any other
		// value selects the access check; the value is also used as the broadcast action for
		// enrollment replies.
		storePrefs("INTENT", "MAIN");
		storePrefs("ATTEMPT_ROOT", null);
		// restoreSetPrefs returns null for both a missing and an empty value, so root_id ends up
		// as either a stored ID or "".
		String root = restoreSetPrefs("ROOT");
		if (root != null) {
			if (root.length() > 0 && !root.equals("")) {
				root_id = root;
			} else {
				root_id = "";
			}
		} else {
			root_id = "";
		}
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

		// Registration changes drive the LED, and call-state changes switch the dial button
		// between hang-up and place-call actions.
		mCoreListener = new CoreListenerStub() {
			@Override
			public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
				updateLed(state);
			}

			@Override
			public void onCallStateChanged(final Core core, Call call, Call.State state, String message) {
				// The video and preview surfaces are bound only once media is flowing, and the
				// button then ends all calls.
				if (state == Call.State.StreamsRunning) {
					core.setNativeVideoWindowId(mVideoView);
					core.setNativePreviewWindowId(mCaptureView);
					txt_note.setText(R.string.incall_note);
					friend_dial.setImageResource(R.drawable.incall250);
					friend_dial.setOnClickListener(null);
					friend_dial.setOnClickListener(new View.OnClickListener() {
						@SuppressLint("ResourceType")
						public void onClick(View v) {
							LinphoneService.getCore().terminateAllCalls();
						}
					});
				}
				// While an outgoing call is ringing, the same button cancels it.
				if (state.equals(Call.State.OutgoingProgress)) {
					txt_note.setText(R.string.outcall_note);
					friend_dial.setImageResource(R.drawable.incall250);
					friend_dial.setOnClickListener(null);
					friend_dial.setOnClickListener(new View.OnClickListener() {
						@SuppressLint("ResourceType")
						public void onClick(View v) {
							LinphoneService.getCore().terminateAllCalls();
						}
					});
				}
				// After the call ends, the surfaces are unbound and the button gets the same
				// place-call action that setClickListener installs; a call is placed only when no
				// call exists and the "DIAL" address resolves.
				if (state == Call.State.End || state == Call.State.Released) {
					core.setNativeVideoWindowId(null);
					core.setNativePreviewWindowId(null);
					txt_note.setText(R.string.bell_note);
					friend_dial.setImageResource(R.drawable.bell_icon250);
					friend_dial.setOnClickListener(null);
					friend_dial.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String dial_num = restoreSetPrefs("DIAL");
							Core core = LinphoneService.getCore();
							Address addressToCall = core.interpretUrl(dial_num);
							CallParams params = core.createCallParams(null);
							params.enableVideo(true);
							if (core.getCallsNb() <= 0 && addressToCall != null) {
								core.inviteAddressWithParams(addressToCall, params);
							}
						}
					});
				}
			}
		};
		// Paired with removeListener in onDestroy.
		LinphoneService.getCore().addListener(mCoreListener);
		setClickListener();

		// 抓傳感器
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The proximity sensor drives screen wake and sleep in mSensorEventListener; it is
		// unregistered in onDestroy.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

		// The reader is opened once, and every card presented afterwards arrives in onSwipe.
		nfcRd = NfcRd.getInstance();
		nfc_ret = nfcRd.Open();
		nfcRd.setNFCListener(new NfcRd.NfcRdlistener() {
			@Override
			public void onSwipe(String id, int type) {
				m_id = id;
				m_type = type;
				android.util.Log.i("NfcRDTest", "onSwipe [" + m_type + "]:" + id);

				// Auth state is reset on every swipe, so a failed read never shows the previous
				// card's data.
				m_auth = 0;
				block_rdata = null;
				// Authenticates m_sector with key; block m_block is read only when auth returns
				// zero or more, and a null read is logged.
				if( nfcRd.MifareAuth(0,m_sector,key) >= 0 )
				{
					// 驗證成功
					m_auth = 1;
					// 讀取一個區塊
					block_rdata = nfcRd.MifareBlockRead(m_block);
					if( block_rdata == null )
					{
						// 讀取失敗
						android.util.Log.i("NfcRDTest", "MifareBlockRead error");
					}
				}
				else
				{
					// 驗證失敗
					android.util.Log.i("NfcRDTest", "MifareAuth error");
				}

				// The worker thread only posts back to the UI thread, so all the checks below run
				// on the UI thread, where the views and Handlers are used.
				new Thread(new Runnable(){
					@Override
					public void run(){
						runOnUiThread(new Runnable() {
							public void run() {
								int byteIdx;
								// Builds a log line such as "<id> [ISO14443 A]" followed by the
								// key bytes in unpadded lowercase hex, so a byte 0x0A appears as
								// "a".
								String nfc_msg = ""+m_id;
								if( m_type == 0 )
								{
									nfc_msg += " [ISO14443 A]";
								}
								else
								{
									nfc_msg += " [ISO14443 B]";
								}

								nfc_msg += "\nAuth:";
								for( byteIdx=0; byteIdx<6; byteIdx++ )
								{
									nfc_msg += Integer.toHexString(key[byteIdx]) +" ";
								}
								if( m_auth > 0 ) nfc_msg += "[Success]";
								else		     nfc_msg += "[Error]";

								nfc_msg += "\nSector:" + m_sector;
								nfc_msg += "\nBlock:" + m_block;
								if( block_rdata != null )
								{
									nfc_msg += "\nBlock Data:";
									// Assumes a 16-byte block whenever the read succeeded.
									for( byteIdx=0; byteIdx<16; byteIdx++ )
									{
										nfc_msg += Integer.toHexString(block_rdata[byteIdx]) +" ";
									}

								}
								Log.i("NFC_STR-- ", nfc_msg);
								// Wakes the screen with an acquire and releases the lock at once.
								if (!wakeLock.isHeld()) {
									wakeLock.acquire();
									if (wakeLock.isHeld()) {
										wakeLock.release();
									}
								}

								// Clears the code slots directly and also broadcasts CLEAR, which
								// MainReceiver handles only while it is registered.
								inp01.setText("");
								inp02.setText("");
								inp03.setText("");
								inp04.setText("");
								sendMsg(MAIN_RECV, "COMMAND", "CLEAR");
								hideSystemUI();
								String tag = restoreSetPrefs("INTENT");
								// Any "INTENT" other than "NFC" means this screen owns the swipe,
								// so access is checked.
								if (!tag.equals("NFC")) {
									if (set_mode == false) {
										// 有讀到卡，嘗試比較
										// 與master比較
										if (m_id.equals(root_id)) {
											err_cnt = 0;
											if (isRunning) {
												waitTimer.cancel();
												waitTimer.onFinish();
											}
											openSet();
										} else {
											// 與預設白名單比較
											int size = def_id.length;
											// Each match in def_id and rec_key adds one to
											// def_cks, so a card listed twice scores 2; any score
											// above 0 is accepted.
											int key_size = rec_key.size();
											def_cks = 0;
											for (int cnt = 0; cnt < size; cnt++) {
												if (m_id.equals(def_id[cnt])) {
													def_cks += 1;
												}
											}
											// 與紀錄白名單比較
											for (int key_cnt = 0; key_cnt < key_size; key_cnt++) {
												if (m_id.equals(rec_key.get(key_cnt))) {
													def_cks += 1;
												}
											}
											// An accepted card resets err_cnt; the door sound
											// plays and any lockout ends only when the relay call
											// returns 0.
											if (def_cks > 0) {
												// 開門
												relay_ret = FaceUtil.RelaySet(1);
												err_cnt = 0;
												if (relay_ret == 0) {
													Log.i("DOOR_ACCESS--", "");
													if (isRunning) {
														waitTimer.cancel();
														waitTimer.onFinish();
													}
													MediaPlayer sound_open = MediaPlayer.create(MainActivityV1.this,
															R.raw.door_open);
													sound_open.start();
													sound_open.setOnCompletionListener(
															new MediaPlayer.OnCompletionListener() {
																public void onCompletion(MediaPlayer mp) {
																	mp.release();
																}
															});
													// Switches the relay off 3000 ms after it was
													// switched on, on the UI thread's looper.
													new Handler().postDelayed(new Runnable() {
														public void run() {
															relay_ret = FaceUtil.RelaySet(0);
															Log.i("DOOR_ACCESS--", "Relay_OFF");
															def_cks = 0;
														}
													}, 3000);
												}
											} else {
												// A rejected card plays the error sound but does not
												// add to err_cnt, so cards never trigger the
												// lockout.
												MediaPlayer sound_pwd = MediaPlayer.create(MainActivityV1.this,
														R.raw.err_sound);												
												if (sound_pwd != null) {
													sound_pwd.start();
													sound_pwd.setOnCompletionListener(
															new MediaPlayer.OnCompletionListener() {
																public void onCompletion(MediaPlayer mp) {
																	mp.release();
																}
															});
												}
											}	
											// The digit layout is reshuffled after every
											// non-master swipe, whether it was accepted or not.
											List<String> str_ary = shuffleAry();
											refreshPos(MainActivityV1.this, str_ary);										
										}
									} else {
										// 註冊Master Card
										storePrefs("ROOT", m_id);
										// In set mode the swiped card is written as "ROOT" before
										// the window check. If the 20-second window is still
										// pending, it is cancelled and set mode ends.
										root_id = restoreSetPrefs("ROOT");
										MediaPlayer sound_open = MediaPlayer.create(MainActivityV1.this, R.raw.beep);
										sound_open.start();
										sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											public void onCompletion(MediaPlayer mp) {
												mp.release();
											}
										});
										if (root_handler != null) {
											root_handler.removeCallbacks(root_runnable);
											root_handler = null;

											set_mode = false;
											set_lock = false;
											MediaPlayer sound_end = MediaPlayer.create(MainActivityV1.this,
													R.raw.nfc_end);
											sound_end.start();
											sound_end.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												public void onCompletion(MediaPlayer mp) {
													mp.release();
												}
											});
											Toast.makeText(MainActivityV1.this, "", Toast.LENGTH_SHORT).show();
										}
									}
								} else {
									// The enrollment screen asked for a specific preference name:
									// the card is stored under it, the request is cleared, and the
									// name is broadcast back as "STATE" only if that screen's
									// timeout is still pending.
									String set_rec = restoreSetPrefs("NEW_KEY");
									if (set_rec != null) {
										if (set_rec.length() > 0 && !set_rec.equals("")) {
											storePrefs(set_rec, m_id);
											storePrefs("NEW_KEY", null);
											MediaPlayer sound_open = MediaPlayer.create(MainActivityV1.this, R.raw.beep);
											sound_open.start();
											sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												public void onCompletion(MediaPlayer mp) {
													mp.release();
												}
											});
											if (NfcSetActivity.nfc_handler != null) {
												NfcSetActivity.nfc_handler.removeCallbacks(NfcSetActivity.nfc_runnable);
												NfcSetActivity.nfc_handler = null;
												sendMsg(tag, "STATE", set_rec);
											}
										}
									}
									// "KEY"="NEW" adds the card to the first free "nfcN" slot
									// unless the card is already stored.
									String type = restoreSetPrefs("KEY");
									if (type != null && type.equals("NEW")) {
										String key = "";
										boolean has_cks = false;
										// 查看是否有儲存過相同值
										for (int i = 0; i < 10000; i++) {
											// Scans nfc0 to nfc9999 for the same ID, which can
											// take up to 10000 preference reads per swipe.
											String key_rec = restoreSetPrefs("nfc" + String.valueOf(i));
											if (key_rec != null) {
												if (key_rec.equals(m_id)) {
													has_cks = true;
													break;
												}
											}
										}
										if (!has_cks) {
											// Picks the lowest empty slot; for example, with nfc0
											// and nfc1 filled and nfc2 empty, the key becomes
											// "nfc2".
											for (int i = 0; i < 10000; i++) {
												String key_rec = restoreSetPrefs("nfc" + String.valueOf(i));
												if (key_rec == null) {
													key = "nfc" + String.valueOf(i);
													break;
												}
											}
											if (type.length() > 0 && !type.equals("")) {
												storePrefs(key, m_id);
												storePrefs("KEY", null);
												MediaPlayer sound_open = MediaPlayer.create(MainActivityV1.this,
														R.raw.beep);
												sound_open.start();
												sound_open.setOnCompletionListener(
														new MediaPlayer.OnCompletionListener() {
															public void onCompletion(MediaPlayer mp) {
																mp.release();
															}
														});
												// "KEYV" names the view the enrollment screen should
												// refresh, and it is sent back as "STATE".
												String view_id = restoreSetPrefs("KEYV");
												if (NfcSetActivityV1.nfc_handler != null) {
													NfcSetActivityV1.nfc_handler.removeCallbacks(NfcSetActivityV1.nfc_runnable);
													NfcSetActivityV1.nfc_handler = null;
													sendMsg(tag, "STATE", view_id);
												}
											}
										} else {
											// For an ID that is already stored, no slot is
											// written; the request is cleared, the beep confirms
											// the swipe, and the pending timeout is cancelled.
											storePrefs("KEY", null);
											MediaPlayer sound_open = MediaPlayer.create(MainActivityV1.this,
													R.raw.beep);
											sound_open.start();
											sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												public void onCompletion(MediaPlayer mp) {
													mp.release();
												}
											});
											if (NfcSetActivityV1.nfc_handler != null) {
												NfcSetActivityV1.nfc_handler.removeCallbacks(NfcSetActivityV1.nfc_runnable);
												NfcSetActivityV1.nfc_handler = null;
												Toast.makeText(MainActivityV1.this, "", Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
									// "KEY"="CLEAR" deletes the first slot holding this ID,
									// because storePrefs with null removes the entry, and then
									// notifies the enrollment screen.
									if (type != null && type.equals("CLEAR")) {
										for (int i = 0; i < 10000; i++) {
											String key_rec = restoreSetPrefs("nfc" + String.valueOf(i));
											if (key_rec != null) {
												if (key_rec.equals(m_id)) {
													storePrefs("nfc" + String.valueOf(i), null);
													break;
												}
											}
										}
										if (type.length() > 0 && !type.equals("")) {
											storePrefs("KEY", null);
											MediaPlayer sound_open = MediaPlayer.create(MainActivityV1.this,
													R.raw.beep);
											sound_open.start();
											sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												public void onCompletion(MediaPlayer mp) {
													mp.release();
												}
											});
											if (NfcSetActivityV1.nfc_handler != null) {
												NfcSetActivityV1.nfc_handler.removeCallbacks(NfcSetActivityV1.nfc_runnable);
												NfcSetActivityV1.nfc_handler = null;
												String view_id = restoreSetPrefs("KEYV");
												sendMsg(tag, "STATE", view_id);
											}
										}
									}
								}
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Sends a broadcast whose action is tag and which carries one string extra; with tag MAIN_RECV
	 * it reaches MainReceiver.
	 */
	private void sendMsg(String tag, String flag, String token) {
		Intent broad_intent = new Intent(tag);
		broad_intent.putExtra(flag, token);
		sendBroadcast(broad_intent);
	}

	/**
	 * Blanks the four code slots by looking them up again by id.
	 */
	private void clearInp() {
		TextView label01 = (TextView) findViewById(R.id.inp01);
		TextView label02 = (TextView) findViewById(R.id.inp02);
		TextView label03 = (TextView) findViewById(R.id.inp03);
		TextView label04 = (TextView) findViewById(R.id.inp04);
		label01.setText("");
		label02.setText("");
		label03.setText("");
		label04.setText("");
	}

	/**
	 * Each loop pass re-checks all four permissions, so requestPermissions can be called up to
	 * four times while any one of them is missing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		String[] PERMISSIONS = { android.Manifest.permission.CAMERA,
				android.Manifest.permission.RECORD_AUDIO,
				android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
		for (int cnt = 0; cnt < PERMISSIONS.length; cnt++) {
			if (!hasPermissions(this, PERMISSIONS)) {
				android.util.Log.i("PERMISSION--", PERMISSIONS[cnt]);
				ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
			}
		}
	}

	/**
	 * Each return to the foreground resets errors and the set-mode buffer and points swipes back
	 * at this screen. It also reloads the master card and whitelist, reshuffles the keypad and
	 * registers the receiver that onPause unregisters.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		err_cnt = 0;
		storePrefs("ATTEMPT_ROOT", null);
		storePrefs("INTENT", "MAIN");
		Core core = LinphoneService.getCore();
		mAccountCreator = LinphoneService.getCore().createAccountCreator(null);
		String root = restoreSetPrefs("ROOT");
		if (root != null) {
			if (root.length() > 0 && !root.equals("")) {
				root_id = root;
			} else {
				root_id = "";
			}
		} else {
			root_id = "";
		}
		// An existing proxy config only refreshes the LED. Without one, the account is built from
		// preferences when "REGIS" is "DONE"; otherwise the setup screen is opened.
		ProxyConfig proxyConfig = LinphoneService.getCore().getDefaultProxyConfig();
		if (proxyConfig != null) {
			Call cksCall = core.getCurrentCall();
			if (cksCall == null) {
				txt_note.setText(R.string.bell_note);
				friend_dial.setImageResource(R.drawable.bell_icon250);
			}
			updateLed(proxyConfig.getState());
		} else {
			String regis_cks = restoreSetPrefs("REGIS");
			if (regis_cks != null) {
				if (regis_cks.length() > 0 && regis_cks != "") {
					if (regis_cks.equals("DONE")) {
						configureAccount();
						Call cksCall = core.getCurrentCall();
						if (cksCall == null) {
							txt_note.setText(R.string.bell_note);
							friend_dial.setImageResource(R.drawable.bell_icon250);
						}
					} else {
						startActivity(new Intent(this, ConfigureAccountActivity.class));
					}
				} else {
					startActivity(new Intent(this, ConfigureAccountActivity.class));
				}
			} else {
				startActivity(new Intent(this, ConfigureAccountActivity.class));
			}
		}
		// A new receiver is created on every resume, which keeps register and unregister paired
		// with onResume and onPause.
		IntentFilter mainFilter = new IntentFilter(MAIN_RECV);
		mainReceiver = new MainReceiver();
		registerReceiver(mainReceiver, mainFilter);

		inp01 = (TextView) findViewById(R.id.inp01);
		inp02 = (TextView) findViewById(R.id.inp02);
		inp03 = (TextView) findViewById(R.id.inp03);
		inp04 = (TextView) findViewById(R.id.inp04);
		inp01.setText("");
		inp02.setText("");
		inp03.setText("");
		inp04.setText("");
		List<String> str_ary = shuffleAry();
		refreshPos(this, str_ary);
		getKeys();
	}

	/**
	 * Builds a UDP SIP account from the stored "SIP_ID", "DOMAIN" and "PWD" and makes it the
	 * core's default proxy config.
	 */
	private void configureAccount() {
		String sip = restoreSetPrefs("SIP_ID");
		String domain = restoreSetPrefs("DOMAIN");
		String pwd = restoreSetPrefs("PWD");
		mAccountCreator.setUsername(sip);
		mAccountCreator.setDomain(domain);
		mAccountCreator.setPassword(pwd);
		mAccountCreator.setTransport(TransportType.Udp);
		ProxyConfig cfg = mAccountCreator.createProxyConfig();
		LinphoneService.getCore().setDefaultProxyConfig(cfg);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mainReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LinphoneService.getCore().removeListener(mCoreListener);
		mSensorManager.unregisterListener(mSensorEventListener);
	}

	/**
	 * The LED is shown only for Failed, with the error image; Ok, None, Cleared and Progress hide
	 * it, and other states leave it unchanged.
	 */
	private void updateLed(RegistrationState state) {
		Log.i("REGIS_STATE--", "state** " + state);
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
	 * Returns false at the first permission not granted; a null context or null list returns true.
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

	// 權限是否允許
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only MY_PERMISSIONS_REQUEST_CAMERA is handled, and only grantResults[0] is checked; a
		// denial sets RESULT_OK with "CODE"="CATCH" and finishes the activity.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_CAMERA: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 已許可要求的權限
			} else {
				// 未允許此一權限，所以此一功能無法使用
				final Bundle b = new Bundle();
				b.putString("CODE", "CATCH");
				final Intent i = new Intent();
				i.putExtras(b);
				setResult(Activity.RESULT_OK, i);
				android.util.Log.i("Main--", "End");
				MainActivityV1.this.finish();
			}
			return;
		}
		}
	}

	/**
	 * Builds rec_key from the preference keyed by the decimal form of R.id.nfcInp01, followed by
	 * every non-null nfc0 to nfc9999 entry, which is up to 10001 reads. The list is filled in an
	 * anonymous subclass initializer.
	 */
	private void getKeys() {
		final String txt01 = restoreSetPrefs(String.valueOf(R.id.nfcInp01));
		rec_key = new ArrayList<String>() {
			{
				if (txt01 != null) {
					add(txt01);
				}
				for (int i = 0; i < 10000; i++) {
					String key_name = restoreSetPrefs("nfc" + String.valueOf(i));
					if (key_name != null) {
						add(restoreSetPrefs("nfc" + String.valueOf(i)));
					}
				}
			}
		};
		Log.i("REC_KEY--");
		for (int key = 0; key < rec_key.size(); key++) {
			Log.i("" + key, "--" + rec_key.get(key));
		}
	}

	/**
	 * A missing key and an empty stored value both return null, so callers' null checks cover both
	 * cases.
	 */
	private String restoreSetPrefs(String str) {
		SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
		String strSavedText = null;
		if (!settings.getString(str, "").equals(""))
			strSavedText = settings.getString(str, "");
		return strSavedText;
	}

	/**
	 * commit writes synchronously; a null val removes the key, which is how the buffers and
	 * requests are cleared.
	 */
	private void storePrefs(String key, String val) {
		SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
		settings.edit().putString(key, val).commit();
	}

	/**
	 * Writes the ten shuffled digits onto pos01 to pos10 and always blanks the four code slots;
	 * the list must hold at least ten elements.
	 */
	private void refreshPos(MainActivityV1 thisActv, List<String> str_ary) {
		TextView label01 = (TextView) thisActv.findViewById(R.id.inp01);
		TextView label02 = (TextView) thisActv.findViewById(R.id.inp02);
		TextView label03 = (TextView) thisActv.findViewById(R.id.inp03);
		TextView label04 = (TextView) thisActv.findViewById(R.id.inp04);
		TextView pos01Txt = (TextView) thisActv.findViewById(R.id.pos01);
		TextView pos02Txt = (TextView) thisActv.findViewById(R.id.pos02);
		TextView pos03Txt = (TextView) thisActv.findViewById(R.id.pos03);
		TextView pos04Txt = (TextView) thisActv.findViewById(R.id.pos04);
		TextView pos05Txt = (TextView) thisActv.findViewById(R.id.pos05);
		TextView pos06Txt = (TextView) thisActv.findViewById(R.id.pos06);
		TextView pos07Txt = (TextView) thisActv.findViewById(R.id.pos07);
		TextView pos08Txt = (TextView) thisActv.findViewById(R.id.pos08);
		TextView pos09Txt = (TextView) thisActv.findViewById(R.id.pos09);
		TextView pos10Txt = (TextView) thisActv.findViewById(R.id.pos10);
		String pos01 = str_ary.get(0);
		if (pos01 != null) {
			if (pos01.length() > 0 && pos01 != "") {
				String pos02 = str_ary.get(1);
				String pos03 = str_ary.get(2);
				String pos04 = str_ary.get(3);
				String pos05 = str_ary.get(4);
				String pos06 = str_ary.get(5);
				String pos07 = str_ary.get(6);
				String pos08 = str_ary.get(7);
				String pos09 = str_ary.get(8);
				String pos10 = str_ary.get(9);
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
		label01.setText("");
		label02.setText("");
		label03.setText("");
		label04.setText("");
	}

	/**
	 * Arrays.asList gives a fixed-size list that still allows the in-place swaps
	 * Collections.shuffle makes; the list is shuffled twice before being returned.
	 */
	private List<String> shuffleAry() {
		List<String> str_ary = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
		Log.i("", str_ary);
		Collections.shuffle(str_ary);
		Log.i("SHUFFLED_ARY* 01--", str_ary);
		Collections.shuffle(str_ary);
		Log.i("SHUFFLED_ARY* 02--", str_ary);
		return str_ary;
	}

	/**
	 * Joins the four slots, for example "1", "2", "3", "4" into "1234", and compares the result
	 * with the stored "DOOR"; when no code is stored, door is null and every attempt fails.
	 */
	private boolean checkDoorAccess() {
		String door = restoreSetPrefs("DOOR");
		String doorInp01 = inp01.getText().toString();
		String doorInp02 = inp02.getText().toString();
		String doorInp03 = inp03.getText().toString();
		String doorInp04 = inp04.getText().toString();
		String doorAttempt = doorInp01 + doorInp02 + doorInp03 + doorInp04;
		if (doorAttempt.equals(door)) { // 成功
			inp01.setText("");
			inp02.setText("");
			inp03.setText("");
			inp04.setText("");
			// The keypad is reshuffled only when the relay call returns 0, but the listeners
			// removed by setPosInp are restored in either case.
			ret = FaceUtil.RelaySet(1);
			if (ret == 0) {
				MainActivityV1.err_cnt = 0;
				Log.i("DOOR_ACCESS--", "");
				MediaPlayer sound_open = MediaPlayer.create(MainActivityV1.this, R.raw.door_open);
				sound_open.start();
				sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				new Handler().postDelayed(new Runnable() {
					public void run() {
						ret = FaceUtil.RelaySet(0);
						Log.i("DOOR_ACCESS--", "Relay_OFF");
					}
				}, 3000);
				List<String> str_ary = shuffleAry();
				refreshPos(MainActivityV1.this, str_ary);
			}
			setClickListener();
			return true;
		} else {
			/* 其他密碼嘗試 */
			inp01.setText("");
			inp02.setText("");
			inp03.setText("");
			inp04.setText("");
			// With err_cnt starting at 0, the first two wrong codes raise it to 1 and then 2 and
			// re-enable the keys; the third starts cntBlock with the keys still disabled.
			if (MainActivityV1.err_cnt < 2) {
				MainActivityV1.err_cnt += 1;
				setClickListener();
			} else {
				cntBlock();
			}
			MediaPlayer sound_pwd = MediaPlayer.create(MainActivityV1.this, R.raw.pwd_err);
			sound_pwd.start();
			sound_pwd.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			List<String> str_ary = shuffleAry();
			refreshPos(MainActivityV1.this, str_ary);
			return false;
		}
	}

	/**
	 * Copies the pressed key's label into the target slot. Filling the fourth slot disables input
	 * and checks the code 500 ms later; filling the second slot lets confirmDialog look for "**".
	 */
	private void setPosInp(View thisV, int id, TextView inp) {
		LinphoneService.getCore();
		TextView setPos = (TextView) thisV.findViewById(id);
		String posInp = setPos.getText().toString();
		inp.setText(posInp);
		if (inp.getId() == R.id.inp04 && inp.getText() != null) {
			if (inp.getText().length() > 0 && inp.getText() != "") {
				clearClickListener();
				final Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						checkDoorAccess();
						handler.removeCallbacks(this);
					}
				};
				handler.postDelayed(runnable, 500);
			}
		}
		if (inp.getId() == R.id.inp02 && inp.getText() != null) {
			if (inp.getText().length() > 0 && inp.getText() != "") {
				confirmDialog();
			}
		}
	}

	/**
	 * Starts MenuActivity with FLAG_ACTIVITY_NEW_TASK, then starts it again with
	 * startActivityForResult using REQUEST_CODE.
	 */
	private void openSet() {
		Intent dlgIntent = new Intent(MainActivityV1.this, MenuActivity.class);
		dlgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(dlgIntent);
		Intent intent = new Intent(MainActivityV1.this, MenuActivity.class);
		startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Every click wakes the screen unless a call is active or ConfigureAccountActivity.in_dwd is
	 * set. Only the twelve key ids act; clicks on the slots or on relative_root just wake the
	 * screen.
	 */
	@SuppressLint("ResourceType")
	public void onClick(View v) {
		int id = v.getId();
		Log.i("ROOT_CLICK-- ", "root_kill");
		if (!LinphoneService.in_call && !ConfigureAccountActivity.in_dwd) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
		if (set_mode == false) {
			String inpText01 = inp01.getText().toString();
			String inpText02 = inp02.getText().toString();
			String inpText03 = inp03.getText().toString();
			String inpText04 = inp04.getText().toString();
			// Picks the first empty slot; for example, with inp01 set to "5" and the rest empty,
			// inp becomes inp02.
			if (inpText01 != "" && inpText01.length() > 0) {
				if (inpText02 != "" && inpText02.length() > 0) {
					if (inpText03 != "" && inpText03.length() > 0) {
						if (inpText04 == "" || inpText04.length() <= 0) {
							inp = this.inp04;
						}
					} else {
						inp = this.inp03;
					}
				} else {
					inp = this.inp02;
				}
			} else {
				inp = this.inp01;
			}
			if (inp != null) {
				if (id == R.id.pos01) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.pos02) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.pos03) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.pos04) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.pos05) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.pos06) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.pos07) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.pos08) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.pos09) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.pos10) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.posStar) {
					setPosInp(v, id, this.inp);
				}
				if (id == R.id.posHash) {
					setPosInp(v, id, this.inp);
				}
			}
		} else {
			// In set mode the keys build the password in attemptRoot, and the code slots are left
			// untouched.
			if (id == R.id.pos01) {
				attemptRoot(v, id);
			}
			if (id == R.id.pos02) {
				attemptRoot(v, id);
			}
			if (id == R.id.pos03) {
				attemptRoot(v, id);
			}
			if (id == R.id.pos04) {
				attemptRoot(v, id);
			}
			if (id == R.id.pos05) {
				attemptRoot(v, id);
			}
			if (id == R.id.pos06) {
				attemptRoot(v, id);
			}
			if (id == R.id.pos07) {
				attemptRoot(v, id);
			}
			if (id == R.id.pos08) {
				attemptRoot(v, id);
			}
			if (id == R.id.pos09) {
				attemptRoot(v, id);
			}
			if (id == R.id.pos10) {
				attemptRoot(v, id);
			}
			if (id == R.id.posStar) {
				attemptRoot(v, id);
			}
			if (id == R.id.posHash) {
				attemptRoot(v, id);
			}
		}
	}

	/**
	 * Re-enables all keys, slots and the root view, and gives the dial button its place-call
	 * action; it is called after checks and when a lockout ends.
	 */
	private void setClickListener() {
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
		friend_dial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String dial_num = restoreSetPrefs("DIAL");
				Core core = LinphoneService.getCore();
				Address addressToCall = core.interpretUrl(dial_num);
				CallParams params = core.createCallParams(null);
				params.enableVideo(true);
				if (core.getCallsNb() <= 0 && addressToCall != null) {
					core.inviteAddressWithParams(addressToCall, params);
				}
			}
		});
	}

	/**
	 * Disables all input, including the dial button, during the 500-ms code check and for the
	 * whole lockout.
	 */
	private void clearClickListener() {
		findViewById(R.id.pos01).setOnClickListener(null);
		findViewById(R.id.pos02).setOnClickListener(null);
		findViewById(R.id.pos03).setOnClickListener(null);
		findViewById(R.id.pos04).setOnClickListener(null);
		findViewById(R.id.pos05).setOnClickListener(null);
		findViewById(R.id.pos06).setOnClickListener(null);
		findViewById(R.id.pos07).setOnClickListener(null);
		findViewById(R.id.pos08).setOnClickListener(null);
		findViewById(R.id.pos09).setOnClickListener(null);
		findViewById(R.id.pos10).setOnClickListener(null);
		findViewById(R.id.posStar).setOnClickListener(null);
		findViewById(R.id.posHash).setOnClickListener(null);

		findViewById(R.id.relative_root).setOnClickListener(null);
		findViewById(R.id.inp01).setOnClickListener(null);
		findViewById(R.id.inp02).setOnClickListener(null);
		findViewById(R.id.inp03).setOnClickListener(null);
		findViewById(R.id.inp04).setOnClickListener(null);
		friend_dial.setOnClickListener(null);
	}

	private void cntBlock() {
		// 載入圖層內容
		android.util.Log.i("BLOCK--", "Linear");
		// The overlay is added to the root layout; onFinish removes it, so cntBlock must not start
		// twice without onFinish running in between.
		mRelativeLayout = (RelativeLayout) findViewById(R.id.relative_root);
		mRelativeLayout.addView(lockView);

		// 定時器，60秒鎖定
		waitTimer = new CountDownTimer(60000, 1000) {
			// Ticks about once every 1000 ms for 60000 ms; each tick beeps and cycles the wake
			// lock so the screen stays on.
			@Override
			public void onTick(long millisUntilFinished) {
				isRunning = true;
				sec--;
				// Releasing before acquiring keeps the lock held with a count of one across ticks;
				// onFinish releases it at the end.
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
				MediaPlayer sound_open = MediaPlayer.create(MainActivityV1.this, R.raw.beep);
				sound_open.start();
				sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				android.util.Log.i("", "cnt- " + sec);
			}

			@Override
			public void onFinish() {
				// Also runs when a valid card calls cancel followed by onFinish; it restores
				// input, resets the counters and removes the overlay.
				isRunning = false;
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				mRelativeLayout.removeView(lockView);
				setClickListener();
				sec = 60;
				err_cnt = 0;
			}
		}.start();
	}

	/**
	 * When the first two slots read "**", set mode starts, the slots are cleared, the keys are
	 * reshuffled and a 10-second timer is armed. The timer turns set mode off unless "#" in
	 * attemptRoot cancels it first.
	 */
	private void confirmDialog() {
		String inpText01 = inp01.getText().toString();
		String inpText02 = inp02.getText().toString();
		String inpText = inpText01 + inpText02;
		if (inpText.equals("**")) {
			storePrefs("ATTEMPT_ROOT", null);
			set_mode = true;
			inp01.setText("");
			inp02.setText("");
			inp03.setText("");
			inp04.setText("");
			List<String> str_ary = shuffleAry();
			refreshPos(MainActivityV1.this, str_ary);
			// An earlier pending window is cancelled first, so only the latest 10-second timer can
			// end set mode.
			if (pwd_handler != null) {
				pwd_handler.removeCallbacks(pwd_runnable);
				pwd_handler = null;
			}
			pwd_handler = new Handler();
			pwd_runnable = new Runnable() {
				@Override
				public void run() {
					if (pwd_handler != null) {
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
	 * Asks for a numeric password in a dialog. A match sets set_lock and starts enrollment; the
	 * cancel listener, which runs after either button calls dialog.cancel, keeps set_mode only
	 * when set_lock is true.
	 */
	private void inpDialog() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		set_mode = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("").setView(input)
				.setPositiveButton("", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mode_attempt = input.getText().toString();
						if (mode_attempt.equals(set_pwd)) {
							set_lock = true;
							set_mode = true;
							startRootSet();
						} else {
							set_mode = false;
							set_lock = false;
						}
						dialog.cancel();
					}
				}).setNegativeButton("", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						set_mode = false;
						set_lock = false;
						dialog.cancel();
					}
				}).show().setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (!set_lock) {
							set_mode = false;
						} else {
							set_mode = true;
						}
					}
				});
	}

	/**
	 * Appends each key label, including "*", to the "ATTEMPT_ROOT" preference until "#" arrives.
	 * For example, pressing 1, 2 and # stores "1", then "12", and then compares "12" with set_pwd.
	 */
	@SuppressLint("ResourceType")
	private void attemptRoot(View thisV, int id) {
		TextView setPos = (TextView) thisV.findViewById(id);
		String posInp = setPos.getText().toString();
		String attempt_root = restoreSetPrefs("ATTEMPT_ROOT");
		if (!posInp.equals("#")) {
			if (attempt_root != null) {
				attempt_root = attempt_root + posInp;
			} else {
				attempt_root = posInp;
			}
			storePrefs("ATTEMPT_ROOT", attempt_root);
		} else {
			// "#" cancels the 10-second window; then a match starts enrollment and a mismatch
			// leaves set mode, and the buffer is cleared either way.
			if (pwd_handler != null) {
				pwd_handler.removeCallbacks(pwd_runnable);
				pwd_handler = null;
			}
			attempt_root = restoreSetPrefs("ATTEMPT_ROOT");
			if (attempt_root != null && attempt_root.equals(set_pwd)) {
				set_lock = true;
				set_mode = true;
				storePrefs("ATTEMPT_ROOT", null);
				startRootSet();
			} else {
				set_mode = false;
				set_lock = false;
				storePrefs("ATTEMPT_ROOT", null);
			}
		}

	}

	/**
	 * Opens the 20-second window in which the next swipe becomes the master card; a swipe during
	 * the window cancels it, and expiry plays nfc_end and leaves set mode.
	 */
	private void startRootSet() {
		MediaPlayer sound_open = MediaPlayer.create(MainActivityV1.this, R.raw.nfc_start);
		sound_open.start();
		sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		Toast.makeText(this, "開始註冊母卡...", Toast.LENGTH_SHORT).show();
		// Replaces any earlier pending window so only one expiry runs.
		if (root_handler != null) {
			root_handler.removeCallbacks(root_runnable);
			root_handler = null;
		}
		root_handler = new Handler();
		root_runnable = new Runnable() {
			@Override
			public void run() {
				MediaPlayer sound_end = MediaPlayer.create(MainActivityV1.this, R.raw.nfc_end);
				sound_end.start();
				sound_end.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				Toast.makeText(MainActivityV1.this, "", Toast.LENGTH_SHORT).show();
				if (root_handler != null) {
					root_handler.removeCallbacks(this);
					root_handler = null;
					set_mode = false;
					set_lock = false;
				}
			}
		};
		root_handler.postDelayed(root_runnable, 20000);
	}

	/**
	 * Consumes every hardware key the activity receives, including Back, so the panel cannot be
	 * closed from the keys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Hides the bars again whenever the window regains focus, for example after a dialog closes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		hideSystemUI();
	}

	/**
	 * The non-sticky IMMERSIVE flag lets a swipe bring the bars back, and the visibility listener
	 * set in onCreate hides them again.
	 */
	private void hideSystemUI() {
		// Set the IMMERSIVE flag.
		// Set the content to appear under the system bars so that the content
		// doesn't resize when the system bars hide and show.
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	// Shows the system bars by removing all the flags
	// except for the ones that make the content appear under the system bars.
	private void showSystemUI() {
		// Keeps the layout flags so the content does not resize when the bars reappear.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	public class MainReceiver extends BroadcastReceiver {
		/**
		 * "DARK" and "CLEAR" both blank the four code slots; any other command is only logged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getStringExtra("COMMAND");
			android.util.Log.i("MAIN_RECV--", "main** " + command);
			if (command != null) {
				if (command.length() > 0 && command != "") {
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

	public Handler mh = new Handler() {
		public void handleMessage(Message msg) {
			// A message with what equal to 3 opens the settings menu on the main thread.
			if (msg.what == 3) {
				openSet();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 監聽距離感應器
	 */
	private final SensorEventListener mSensorEventListener = new SensorEventListener() {
		// Acts only when no call is active. A reading above 0 means nothing is near, so the wake
		// lock is released; a reading of 0.0 hides the bars and cycles the wake lock to turn the
		// screen on. Both actions are skipped while ConfigureAccountActivity.in_dwd is set.
		@SuppressLint("ResourceType")
		public void onSensorChanged(SensorEvent event) {
			Sensor sensor = event.sensor;
			if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
				float distance = event.values[0];
				Log.i("SENSOR-- ", String.valueOf(distance));
				Call cksCall = LinphoneService.getCore().getCurrentCall();
				if (cksCall == null) {
				if (distance > 0f) {
					if (!ConfigureAccountActivity.in_dwd) {
						if (wakeLock.isHeld()) {
							wakeLock.release();
						}
					}
				} else {
						hideSystemUI();
						if (!ConfigureAccountActivity.in_dwd) {
							if (!wakeLock.isHeld()) {
								wakeLock.acquire();
								if (wakeLock.isHeld()) {
									wakeLock.release();
								}
							}
						}
					}
				}
			}
		}

		// Accuracy changes are ignored.
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

}
