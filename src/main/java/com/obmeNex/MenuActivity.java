/*
 * Shows a full-screen menu that opens the NFC setup screen, the SIP account screen or the system
 * Settings, or returns to MainActivity. It records "MENU" under the INTENT key in PREF_DATA on
 * create and on each resume. Two receivers control its lifetime. One is registered from onCreate
 * to onDestroy and finishes the menu when the screen turns off. A MenuReceiver is registered
 * between onResume and onPause; when a "MENU" broadcast carries COMMAND "CLOSE", it sets INTENT
 * back to "MAIN" and finishes the menu.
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
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class MenuActivity extends Activity implements OnClickListener{
	private ImageView nfcBtn, setBtn, exitBtn, settingBtn;
	
	//NFC_SET 호출
	private static int REQUEST_CODE=0;		
	
	public static final String MENU_RECV = "MENU";
    private BroadcastReceiver menuReceiver;
    
	@SuppressLint("HandlerLeak")
	public Handler mh =new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
		}
	};	
	
	/**
	 * SCREEN_ON matches but does nothing; SCREEN_OFF closes the menu.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equals("android.intent.action.SCREEN_ON")){   // 스크린 ON 상태
	    		
	    	}
	    	else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
	    		finish();
	    	}
	    }
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu);

		// Keeps INTENT at MENU while this screen is up; MenuReceiver switches it to MAIN when a
		// CLOSE command ends the menu.
		storePrefs("INTENT", "MENU");		

		setBtn = (ImageView) findViewById(R.id.setBtn);
		nfcBtn = (ImageView) findViewById(R.id.nfcBtn);
		exitBtn = (ImageView) findViewById(R.id.exitBtn);
		settingBtn = (ImageView) findViewById(R.id.settingBtn);
		
		setBtn.setOnClickListener(this);
		nfcBtn.setOnClickListener(this);		
		exitBtn.setOnClickListener(this);
		
		settingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);			
			}
		});
		
		registerScreenActionReceiver();
	}
   
	private void openNfc(){
		Intent intent = new Intent(MenuActivity.this, NfcSetActivity.class);
		startActivityForResult(intent, REQUEST_CODE);		
	}
	private void openSipSet(){
		Intent intent = new Intent(MenuActivity.this, ConfigureAccountActivity.class);
		startActivityForResult(intent, REQUEST_CODE);		
	}

	/**
	 * Missing and empty values both come back as null.
	 */
	private String restoreSetPrefs(String tag){
		String v = null;
		SharedPreferences settings;
		settings = getSharedPreferences("PREF_DATA", Activity.MODE_PRIVATE);	
		if(!(settings.getString(tag, "").equals(""))){    	
			v = settings.getString(tag,"");
		} 
		return v;
    
	}

	//INTENT ACTION 에대한 FLAG 저장
	private void storePrefs(String tag, String v){
    	SharedPreferences settings;
    	settings = getSharedPreferences("PREF_DATA", Activity.MODE_PRIVATE);
    	settings.edit().putString(tag, v).commit();
    }
	
	/**
	 * Dispatches by view id; settingBtn has its own listener, so it never reaches here.
	 */
	@Override
	public void onClick(View v) {
		int code = v.getId(); 
		if(code == R.id.nfcBtn){
			this.openNfc();
		}
		if(code == R.id.setBtn){
			this.openSipSet();
		}
		if(code == R.id.exitBtn){		
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			// If MainActivity is already in the task, CLEAR_TOP brings it forward and finishes the
			// activities above it, including this menu.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);			
		}

	}
	
  	@Override
  	public void onResume() {
	    super.onResume();
	    
	    // A new MenuReceiver is made on each resume and removed in onPause, so at most one is
	    // registered at a time.
	    IntentFilter intentFilter = new IntentFilter(MENU_RECV);    	    
        menuReceiver = new MenuReceiver();
        this.registerReceiver(menuReceiver, intentFilter);

        storePrefs("INTENT", "MENU");
  	}
  	
 	@Override 
 	protected void onPause() {	
 		unregisterReceiver(menuReceiver);
 		super.onPause();	
 	}

 	@Override
 	protected void onDestroy() {
 		// Only the screen receiver is removed here; menuReceiver was already unregistered in
 		// onPause.
 		unregisterReceiver(receiver);
 		super.onDestroy();
 	}
 	
 	/**
 	 * SCREEN_ON and SCREEN_OFF are system broadcasts that only receivers registered in code can
 	 * get, so this registration happens at runtime from onCreate.
 	 */
 	private void registerScreenActionReceiver() {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_SCREEN_OFF);  
	    filter.addAction(Intent.ACTION_SCREEN_ON);  
	    registerReceiver(receiver, filter);	    
	}
 	
	public class MenuReceiver extends BroadcastReceiver   
	{   
		@Override   
	    public void onReceive(Context context, Intent intent)
	    {
			// A missing COMMAND gives null and is ignored; any command other than CLOSE is only
			// logged.
			String command = intent.getStringExtra("COMMAND");
			Log.i("MENU_RECV--", "menu** "+command);    	
			if(command!=null && command.length()>0 && command != "") {
				if(command.equals("CLOSE")){
					// INTENT is set to MAIN before finishing, so the stored flag no longer reads
					// MENU once the menu is gone.
					storePrefs("INTENT", "MAIN");   // INTENT Action
		        	Log.i("NN: MENU--", "End");
		        	MenuActivity.this.finish(); 					
				}
			}		
	    }   
	}
	 
	
}
