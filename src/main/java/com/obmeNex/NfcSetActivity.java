/*
 * Lets the user bind up to ten card slots, each with a save button, a clear button and a text view
 * whose content is kept in the "PREF_DATA" shared preferences under the decimal string of that
 * view's resource id. Pressing save writes the slot's id under "NEW_KEY", plays a start sound and
 * starts a 20-second wait. The slot's text is refreshed from preferences either when an "NFC"
 * broadcast names the slot in its "STATE" extra or when the wait ends. Both of those paths clear
 * "NEW_KEY" and play an end sound. The "INTENT" preference marks which screen is current: "NFC"
 * here, "MENU" when leaving for the menu and "MAIN" on a close command.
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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class NfcSetActivity extends Activity implements View.OnClickListener  {

	/**
	 * String form of the resource id of the slot whose save button was pressed last, reset to null
	 * on every click. It is static, so the delayed runnable reads the value current when it runs,
	 * not the value current when it was posted.
	 */
	private static String inp_id = null;		
	
	private ImageView nfcBtn; 
	private ImageView exitBtn;
	private ImageView setBtn;
	
	/**
	 * Pending timeout for the current card wait, kept static so a new save press can cancel the
	 * runnable of the previous wait before posting its own.
	 */
	public static Runnable nfc_runnable = null;
	public static Handler  nfc_handler = null;
	
	private TextView inp01;
	private TextView inp02;
	private TextView inp03;
	private TextView inp04;
	private TextView inp05;
	private TextView inp06;
	private TextView inp07;
	private TextView inp08;
	private TextView inp09;
	private TextView inp10;
	
	/**
	 * Broadcast action that NfcReceiver is registered for while this screen is resumed.
	 */
	public static final String NFC_RECV = "NFC";
	private BroadcastReceiver nfcReceiver;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		setContentView(R.layout.nfc_set);

		// Marks this screen as current in the shared "INTENT" preference; onResume sets it again
		// because the menu button and a close command overwrite it.
		storePrefs("INTENT", "NFC");
		
		findViewById(R.id.saveBtn01).setOnClickListener(this);
		findViewById(R.id.saveBtn02).setOnClickListener(this);
		findViewById(R.id.saveBtn03).setOnClickListener(this);
		findViewById(R.id.saveBtn04).setOnClickListener(this);
		findViewById(R.id.saveBtn05).setOnClickListener(this);
		findViewById(R.id.saveBtn06).setOnClickListener(this);
		findViewById(R.id.saveBtn07).setOnClickListener(this);
		findViewById(R.id.saveBtn08).setOnClickListener(this);
		findViewById(R.id.saveBtn09).setOnClickListener(this);
		findViewById(R.id.saveBtn10).setOnClickListener(this);
		
		findViewById(R.id.clearBtn01).setOnClickListener(this);
		findViewById(R.id.clearBtn02).setOnClickListener(this);
		findViewById(R.id.clearBtn03).setOnClickListener(this);
		findViewById(R.id.clearBtn04).setOnClickListener(this);
		findViewById(R.id.clearBtn05).setOnClickListener(this);
		findViewById(R.id.clearBtn06).setOnClickListener(this);
		findViewById(R.id.clearBtn07).setOnClickListener(this);
		findViewById(R.id.clearBtn08).setOnClickListener(this);
		findViewById(R.id.clearBtn09).setOnClickListener(this);
		findViewById(R.id.clearBtn10).setOnClickListener(this);		
		
		inp01 = (TextView) findViewById(R.id.nfcInp01);
		inp02 = (TextView) findViewById(R.id.nfcInp02);
		inp03 = (TextView) findViewById(R.id.nfcInp03);
		inp04 = (TextView) findViewById(R.id.nfcInp04);
		inp05 = (TextView) findViewById(R.id.nfcInp05);
		inp06 = (TextView) findViewById(R.id.nfcInp06);
		inp07 = (TextView) findViewById(R.id.nfcInp07);
		inp08 = (TextView) findViewById(R.id.nfcInp08);
		inp09 = (TextView) findViewById(R.id.nfcInp09);
		inp10 = (TextView) findViewById(R.id.nfcInp10);
		
		// Must run after the ten text views are looked up above, since it writes into them.
		getInpVal();
		
	}
	
	/**
	 * Fills each slot from its stored value, keyed by the decimal string of the slot view's
	 * resource id. Slots whose value is missing or empty keep the layout's text, because
	 * restoreSetPrefs returns null for both cases; this method also wires the configure button.
	 */
	private void getInpVal() {
		
		String txt01 = restoreSetPrefs(String.valueOf(R.id.nfcInp01));
		String txt02 = restoreSetPrefs(String.valueOf(R.id.nfcInp02));
		String txt03 = restoreSetPrefs(String.valueOf(R.id.nfcInp03));
		String txt04 = restoreSetPrefs(String.valueOf(R.id.nfcInp04));
		String txt05 = restoreSetPrefs(String.valueOf(R.id.nfcInp05));
		String txt06 = restoreSetPrefs(String.valueOf(R.id.nfcInp06));
		String txt07 = restoreSetPrefs(String.valueOf(R.id.nfcInp07));
		String txt08 = restoreSetPrefs(String.valueOf(R.id.nfcInp08));
		String txt09 = restoreSetPrefs(String.valueOf(R.id.nfcInp09));
		String txt10 = restoreSetPrefs(String.valueOf(R.id.nfcInp10));
		
		if(txt01 != null) { inp01.setText(txt01); }
		if(txt02 != null) { inp02.setText(txt02); }
		if(txt03 != null) { inp03.setText(txt03); }
		if(txt04 != null) { inp04.setText(txt04); }
		if(txt05 != null) { inp05.setText(txt05); }
		if(txt06 != null) { inp06.setText(txt06); }
		if(txt07 != null) { inp07.setText(txt07); }
		if(txt08 != null) { inp08.setText(txt08); }
		if(txt09 != null) { inp09.setText(txt09); }
		if(txt10 != null) { inp10.setText(txt10); }
		
		findViewById(R.id.configure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Marks the menu as current before leaving. FLAG_ACTIVITY_CLEAR_TOP brings back an
				// existing MenuActivity in this task and closes the activities above it, instead
				// of stacking a new one.
				storePrefs("INTENT", "MENU");
				
				Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
		    }
		});
	
	}
	
	private void openNfc() {
        Intent intent = new Intent();
        intent.setClass(this, NfcSetActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setAction(getIntent().getAction());
        intent.setType(getIntent().getType());
        startActivity(intent);
    }
	
	private void showDialog() {
	    
		TextView info = new TextView(this); 
	    info.setTextSize(24);		
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
	    builder.setTitle("NFC設定")
	           .setMessage("請開始感應卡片。")
	           .setView(info)
	           .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   dialog.cancel();
	               }
	           })
	           .setPositiveButton("確定", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   dialog.cancel();
	               }
	           })
	           .show();
	}

	/**
	 * Starts waiting for a card for one slot. The slot id written to "NEW_KEY" and read by the
	 * timeout is the static inp_id, which onClick sets to the same value it passes in as the
	 * parameter.
	 */
	private void startNfcSet(String inp_id) {
		
		storePrefs("NEW_KEY", NfcSetActivity.inp_id);
		
	   	// Each sound gets its own MediaPlayer, which is released once playback completes.
	   	MediaPlayer sound_open = MediaPlayer.create(NfcSetActivity.this, R.raw.nfc_start);
		sound_open.start();
		sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
		   public void onCompletion(MediaPlayer mp) 
		   {
		       mp.release();
		   }
		});		
		
		// Cancels a wait still pending from an earlier save press, so only the newest wait ends.
		// For example, pressing save on slot 1 and then on slot 2 ten seconds later leaves a
		// single timeout, which fires 20 seconds after the second press.
		if(nfc_handler != null) {
			
			nfc_handler.removeCallbacks(nfc_runnable);
			nfc_handler = null;		
		}		
		
		// Stop waiting for a card after 20 seconds
		nfc_handler = new Handler();
		nfc_runnable = new Runnable() {
	        public void run() {
	        	
		        // A clear press during the wait resets inp_id to null; in that case no slot is
		        // refreshed, but the wait still ends normally.
		        if(NfcSetActivity.inp_id != null) {
			        
		            String key = restoreSetPrefs(NfcSetActivity.inp_id);
		    		
		    		// The slot id is the decimal form of a resource id, so parsing it back gives
		    		// the id of the text view to update.
		    		TextView txtV = (TextView) findViewById(Integer.parseInt(NfcSetActivity.inp_id));
		    		
		    		// Only a non-empty stored value replaces the text; otherwise the slot keeps
		    		// what it showed.
		    		if(key != null && key.length() > 0 && !key.equals("")) {
		    			txtV.setText(key);
		    		}   	        	
		        }
	    		
	    		// Passing null removes "NEW_KEY", so it no longer names a slot.
	    		storePrefs("NEW_KEY", null);
	    		
	    	   	MediaPlayer sound_open = MediaPlayer.create(NfcSetActivity.this, R.raw.nfc_end);
	    		sound_open.start();
	    		sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
	    		{
	    		   public void onCompletion(MediaPlayer mp) 
	    		   {
	    		       mp.release();
	    		   }
	    		});	        	
	        
	            // Drops the handler reference so that a later save press finds no wait to cancel.
	            if(nfc_handler != null) 
		        {	
	            	nfc_handler.removeCallbacks(this);	
	            	nfc_handler = null;
		        }	        	        
	        }
	    };

	    // 20000 ms gives the 20-second wait.
	    nfc_handler.postDelayed(nfc_runnable, 20000);
		
	}
	
	/**
	 * Returns the stored string for tag, or null when the key is absent or holds an empty string.
	 * For example, an unset slot reads as "" and yields null, so callers need only a null check.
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

	/**
	 * Writes one string to "PREF_DATA" with commit, which saves synchronously before returning. A
	 * null value removes the key, as the SharedPreferences editor documents.
	 */
	private void storePrefs(String tag, String v) {
		
	    SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
	    settings.edit().putString(tag, v).commit();
	    
	}	
	
	/**
	 * Resolves a slot id string taken from a broadcast into its text view. It returns null when
	 * the string is not an integer, when no view has that id, or when the view is not a TextView,
	 * so a bad STATE extra is ignored rather than crashing.
	 */
	private TextView findInpView(String id) {
		try {
			View view = findViewById(Integer.parseInt(id));
			return (view instanceof TextView) ? (TextView) view : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	@Override
	public void onClick(View v) {

		int code = v.getId();
		
		TextView inp = null;
		// Cleared first, so a clear-button press leaves inp_id null and takes the clear branch
		// below.
		inp_id = null;
		
		// Maps each save button to its slot's id string; for example, saveBtn03 yields
		// String.valueOf(R.id.nfcInp03), the same key getInpVal reads.
		if(code == R.id.saveBtn01) { inp_id = String.valueOf(R.id.nfcInp01);}
		if(code == R.id.saveBtn02) { inp_id = String.valueOf(R.id.nfcInp02);}
		if(code == R.id.saveBtn03) { inp_id = String.valueOf(R.id.nfcInp03);}
		if(code == R.id.saveBtn04) { inp_id = String.valueOf(R.id.nfcInp04);}
		if(code == R.id.saveBtn05) { inp_id = String.valueOf(R.id.nfcInp05);}
		if(code == R.id.saveBtn06) { inp_id = String.valueOf(R.id.nfcInp06);}
		if(code == R.id.saveBtn07) { inp_id = String.valueOf(R.id.nfcInp07);}
		if(code == R.id.saveBtn08) { inp_id = String.valueOf(R.id.nfcInp08);}
		if(code == R.id.saveBtn09) { inp_id = String.valueOf(R.id.nfcInp09);}
		if(code == R.id.saveBtn10) { inp_id = String.valueOf(R.id.nfcInp10);}
		
		if(code == R.id.clearBtn01) { inp = (TextView) findViewById(R.id.nfcInp01); }
		if(code == R.id.clearBtn02) { inp = (TextView) findViewById(R.id.nfcInp02); }
		if(code == R.id.clearBtn03) { inp = (TextView) findViewById(R.id.nfcInp03); }
		if(code == R.id.clearBtn04) { inp = (TextView) findViewById(R.id.nfcInp04); }
		if(code == R.id.clearBtn05) { inp = (TextView) findViewById(R.id.nfcInp05); }
		if(code == R.id.clearBtn06) { inp = (TextView) findViewById(R.id.nfcInp06); }
		if(code == R.id.clearBtn07) { inp = (TextView) findViewById(R.id.nfcInp07); }
		if(code == R.id.clearBtn08) { inp = (TextView) findViewById(R.id.nfcInp08); }
		if(code == R.id.clearBtn09) { inp = (TextView) findViewById(R.id.nfcInp09); }
		if(code == R.id.clearBtn10) { inp = (TextView) findViewById(R.id.nfcInp10); }
		
		// A save press is checked before a clear press; a click that matches neither sets nothing
		// and does nothing.
		if(inp_id != null) {
			
			startNfcSet(inp_id);

		} 
		else if(inp != null) 
		{
			// The stored value is keyed by the decimal string of the view id, so clearing uses the
			// same key that getInpVal reads.
			String id = String.valueOf(inp.getId());
			
			inp.setText("");
			
			storePrefs(id, null);
			
		}
	}	
	
	@Override
	  public void onResume() {
	    super.onResume();

	    // A new receiver is created and registered on each resume and unregistered in onPause, so
	    // broadcasts are handled only while the screen is in front. The two calls must stay
	    // paired, because unregisterReceiver throws for a receiver that is not registered.
	    IntentFilter intentFilter = new IntentFilter(NFC_RECV);

	    nfcReceiver = new NfcReceiver();

	    this.registerReceiver(nfcReceiver, intentFilter);
	    
		storePrefs("INTENT", "NFC");	    
	    
	  }
	
	@Override
	protected void onPause() {

	    unregisterReceiver(nfcReceiver);

		super.onPause();
	}		

	
	/**
	 * Handles "NFC" broadcasts: a COMMAND of "CLOSE" ends the screen, and a STATE extra names the
	 * slot whose stored value should now be shown.
	 */
	public class NfcReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	 
	      String command = intent.getStringExtra("COMMAND");
	      String state = intent.getStringExtra("STATE");
	      
	      if(command != null && command.length() > 0 && command != "") {
	    	  Log.i("NFC_RECV--", "nfc** " + command);
		  
	    	  if(command.equals("CLOSE")) {
					   
	    		// Marks the main screen as current before finishing.
	    		storePrefs("INTENT", "MAIN");
					   
				Log.i("NN: MENU--", "End");
				finish();
			  }		  
	      }	      
	      
	      if(state != null && state.length() > 0 && state != "" ) {
	    	  
	    	  
	    	// Unlike the timeout path, this path takes the slot from the broadcast rather than
	    	// from inp_id.
	    	String key = restoreSetPrefs(state);

	    	TextView txtV = findInpView(state);

	    	if(txtV != null && key != null && key.length() > 0 && !key.equals("")) 
	    	{
	    		txtV.setText(key);
	    	}

    		// Clears "NEW_KEY" and plays the end sound, as the timeout does.
    		storePrefs("NEW_KEY", null);
    		
    	   	MediaPlayer sound_open = MediaPlayer.create(NfcSetActivity.this, R.raw.nfc_end);
    		sound_open.start();
    		sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
    		{
    		   public void onCompletion(MediaPlayer mp) 
    		   {
    		       mp.release();
    		   }
    		});			    	  
	      }
	      
	    }
	}		
	
	/**
	 * Handler with no behaviour of its own beyond the default message handling.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mh = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg); 
		}
	};	

}
