/*
 * Starts LinphoneService, then checks on the main thread every 30 ms until the service's onCreate
 * has set its core. Only then does it open MainActivity and finish, so MainActivity always starts
 * with a core present.
 */
package com.obmeNex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.linphone.LinphoneService;

/**
 * The launcher: starts LinphoneService and opens MainActivity once the core is there.
 */
public class LauncherActivity extends Activity {

	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startService(new Intent(this, LinphoneService.class));

		mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				if (LinphoneService.getCore() != null) {
					startActivity(new Intent(LauncherActivity.this, MainActivity.class));
					finish();
				} else {
					// Reposts this same runnable. The loop has no limit and stops only once the
					// core appears.
					mHandler.postDelayed(this, 30);
				}
			}
		});
	}
}
