package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.obmeNex.OutCallActivity;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;

/**
 * Holds the Linphone core for every screen. The core is iterated on the main thread, as the SDK
 * asks. An outgoing call opens OutCallActivity once the far end rings; a call that ends before it
 * connects closes it.
 */
public class LinphoneService extends Service {

	private static final long ITERATE_MS = 20;

	private static Core mCore;
	public static boolean in_call = false;

	private Handler mHandler;
	private Runnable mIterate;

	public static Core getCore() {
		return mCore;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mCore = Factory.instance().createCore(null, null, this);
		mCore.addListener(new CoreListenerStub() {
			@Override
			public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
				if (state == Call.State.OutgoingRinging) {
					Intent intent = new Intent(LinphoneService.this, OutCallActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				if (state == Call.State.Connected) {
					in_call = true;
				}
				if (state == Call.State.End || state == Call.State.Error) {
					if (!in_call) {
						Intent intent = new Intent(OutCallActivity.OUT_RECV);
						intent.putExtra("COMMAND", "CLOSE");
						sendBroadcast(intent);
					}
					in_call = false;
				}
			}
		});
		mCore.start();

		mHandler = new Handler(Looper.getMainLooper());
		mIterate = new Runnable() {
			public void run() {
				mCore.iterate();
				mHandler.postDelayed(this, ITERATE_MS);
			}
		};
		mHandler.post(mIterate);
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mIterate);
		mCore = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
