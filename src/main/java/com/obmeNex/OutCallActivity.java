/*
 * Shows a full-screen view while an outgoing call is set up, and closes it when the call connects,
 * when the end button is pressed or when an "OUT" broadcast carries COMMAND "CLOSE". The "INTENT"
 * preference in "PREF_DATA" holds "OUT" while this screen is shown and "EMP" after a close
 * command. A Linphone core listener and the broadcast receiver are attached in onResume and
 * detached in onPause, so both act only while the screen is in front.
 */
package com.obmeNex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.linphone.LinphoneService;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

public class OutCallActivity extends Activity {
	
	private CoreListenerStub mCoreListener;  
	
	private int TAG1406 = 1005;

	private BroadcastReceiver outCallReceiver;
	
	private ImageButton endBtn;

	public static final String OUT_RECV = "OUT";
	
	@SuppressLint("HandlerLeak")
	public Handler mh = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg); 
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		setContentView(R.layout.out_call);

		// Only the Connected state closes the screen; every other call state is ignored here.
		mCoreListener = new CoreListenerStub() {
			@Override
			public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
					if (state.equals(Call.State.Connected)) {
						finish();
					}
			}
		};
		
		endBtn = (ImageButton) findViewById(R.id.endBtn); 
		
		storePrefs("INTENT", "OUT");
		
		endBtn.setOnClickListener(new View.OnClickListener(){
			  public void onClick(View v){
				  
				    // Ends every call on the shared core, not only the outgoing one, then closes
				    // the screen.
				    Core core = LinphoneService.getCore();
				    core.terminateAllCalls(); 					  
				  
					Log.i("NN: CALL--", "End");
					finish();
 
				  }
		});		
		
	}
	
	@Override
	  public void onResume() {
	    super.onResume();

	    IntentFilter intentFilter = new IntentFilter(OUT_RECV);

	    outCallReceiver = new OutCallReceiver();

	    this.registerReceiver(outCallReceiver, intentFilter);
	    
		storePrefs("INTENT", "OUT");	    
		// Added here and removed in onPause; keep the two calls paired so the core never holds a
		// listener for a paused screen.
		LinphoneService.getCore().addListener(mCoreListener);
	    
	  }
	
	@Override
	protected void onPause() {

	    unregisterReceiver(outCallReceiver);
		LinphoneService.getCore().removeListener(mCoreListener);

		super.onPause();
	}	
	
	public class OutCallReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	 
	      String command = intent.getStringExtra("COMMAND");
	      String callAct = intent.getStringExtra("CALL");
	      
		  Log.i("OUT RECV--", "out** " + callAct);
      
	      if(command != null && command.length() > 0 && command != "") {
	    	  
	    	  Log.i("RECV TOKEN--", "token: " + command);
		  
	    	  if(command.equals("CLOSE")) {

	  			// Records "EMP" before finishing.
	  			storePrefs("INTENT", "EMP");
	    		
	  			finish();
			  }
	      }	      

	    }
	} 	
	
	/**
	 * Sends a local broadcast with action "ACTION" and one string extra under tag;
	 * LocalBroadcastManager delivers it only to receivers inside this app.
	 */
	private void sendServMsg(String tag, String token) {
		
		Intent intent = new Intent("ACTION");

		intent.putExtra(tag, token);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}	
	
	/**
	 * Returns null when tag is absent or stored as an empty string, and otherwise returns its
	 * value.
	 */
	private String restoreSetPrefs(String tag) {

	    String v = null; 
	    
	    SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
	    String tmp_tag = settings.getString(tag, "");
	    	    
	    if (!tmp_tag.equals("")) {
	    	v = settings.getString(tag, "");
	    } 
	    
	    return v;
	}

	private void storePrefs(String tag, String v) {
		
	    SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
	    settings.edit().putString(tag, v).commit();
	    
	}	
	
	
}
