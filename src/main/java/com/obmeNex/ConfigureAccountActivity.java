/*
 * Shows a full-screen form that collects SIP account details, plus an optional bell number and
 * door password. On Connect it saves them in the "PREF_DATA" shared preferences and builds a UDP
 * proxy configuration through Linphone's AccountCreator, which becomes the core's default. A core
 * listener is attached only between onResume and onPause; it closes the screen when registration
 * succeeds and shows a toast with the message when it fails. Taps on labels and other decoration
 * views hide the soft keyboard.
 */
package com.obmeNex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import org.linphone.LinphoneService;
import org.linphone.core.AccountCreator;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

public class ConfigureAccountActivity extends Activity implements OnClickListener{
	
	private EditText mUsername, mPassword;
    private EditText mDomain, bell_inp;
    private RadioGroup mTransport;
    private Button mConnect;
    private AccountCreator mAccountCreator;
    private CoreListenerStub mCoreListener;
    
    /**
     * Fixed value written under the SET_PWD key on every Connect press, whatever the form holds.
     */
    private String set_pwd="thc2sys7";
    public static boolean in_dwd;
    private EditText doorPwd_inp;
    
	
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.register);

        // Created once per activity and reused by every configureAccount call, so each press
        // overwrites the creator's username, domain, password and transport.
        mAccountCreator = LinphoneService.getCore().createAccountCreator(null);

        mUsername = findViewById(R.id.inpAccount);
        mPassword = findViewById(R.id.inpPwd);
        mDomain = findViewById(R.id.inpDomain);
        bell_inp = findViewById(R.id.inpBellCall);
        doorPwd_inp = findViewById(R.id.inpDoorPwd);

        mConnect = findViewById(R.id.configure);
        mConnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                configureAccount();
            }
        });
        
        // All these views share the activity's onClick, which only hides the keyboard, so tapping
        // outside the inputs dismisses it.
        findViewById(R.id.regis_back).setOnClickListener(this);
        findViewById(R.id.sp01).setOnClickListener(this);
        findViewById(R.id.sp02).setOnClickListener(this);
        findViewById(R.id.sp03).setOnClickListener(this);
        findViewById(R.id.head_icon).setOnClickListener(this);
        findViewById(R.id.txtTitle).setOnClickListener(this);
        findViewById(R.id.txtPwd).setOnClickListener(this);
        findViewById(R.id.txtDomain).setOnClickListener(this);
        findViewById(R.id.txtDoorPwd).setOnClickListener(this);
        findViewById(R.id.txtBell).setOnClickListener(this);        
        findViewById(R.id.textView).setOnClickListener(this);

        // Built here but attached only in onResume, so registration changes that arrive while the
        // activity is paused are not seen.
        mCoreListener = new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(final Core core, ProxyConfig cfg, final RegistrationState state, String message) {
                // Ok closes the form and returns to MenuActivity, which started it for result.
                // Failed keeps the form open so the user can edit and retry. Other states are
                // ignored.
                if (state == RegistrationState.Ok) {
                    finish();
                } else if (state == RegistrationState.Failed) {
                    Toast.makeText(ConfigureAccountActivity.this, "Failure: " + message, Toast.LENGTH_LONG).show();
                }
            }
        };
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with removal in onPause, so the core never holds this listener for a paused
        // activity.
        LinphoneService.getCore().addListener(mCoreListener);

    }

    @Override
    protected void onPause() {

        LinphoneService.getCore().removeListener(mCoreListener);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
    	
        super.onDestroy();
    }
    
    /**
     * Reads the three account fields, stores them, then builds the proxy config; the registration
     * outcome arrives later through mCoreListener.
     */
    private void configureAccount() {
    	
    	String sip = mUsername.getText().toString();
        String domain = mDomain.getText().toString();
        String pwd = mPassword.getText().toString();
        
        // REGIS is set to DONE before any check of the inputs, so empty fields are stored too and
        // the flag is still marked DONE.
        storePrefs("REGIS", "DONE");
        storePrefs("SIP_ID", sip);
        storePrefs("DOMAIN", domain);
        storePrefs("PWD", pwd);
        
        String bell_num =  bell_inp.getText().toString();
        String door_pwd = doorPwd_inp.getText().toString();
        
        // The bell number and door password overwrite their keys only when non-empty; leaving a
        // field blank keeps whatever value was stored before.
        if (bell_num!=null && bell_num.length()>0 && bell_num != "") {
        	storePrefs("DIAL", bell_num);
        } 
        if (door_pwd!=null && door_pwd.length()>0 && door_pwd != "") {
        	storePrefs("DOOR", door_pwd);
        }
        storePrefs("SET_PWD", set_pwd);
        
        mAccountCreator.setUsername(sip);
        mAccountCreator.setDomain(domain);
        mAccountCreator.setPassword(pwd);
        mAccountCreator.setTransport(TransportType.Udp);
        // The config is built from the values just set on the creator; making it the default hands
        // it to the core, whose registration state changes reach mCoreListener.
        ProxyConfig cfg = mAccountCreator.createProxyConfig();
        LinphoneService.getCore().setDefaultProxyConfig(cfg);

    }
    
    /**
     * Uses the window token of whichever view currently has focus in the given activity.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = 
            (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
            activity.getCurrentFocus().getWindowToken(), 0);
    }
    
    /**
     * Returns null rather than an empty string when the key is missing or stored as empty.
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
    /**
     * commit writes synchronously, so each call blocks until its value is saved; configureAccount
     * makes several such calls in a row.
     */
    private void storePrefs(String tag, String v){
    	
    	SharedPreferences settings;
    	settings = getSharedPreferences("PREF_DATA", Activity.MODE_PRIVATE);
    	settings.edit().putString(tag, v).commit();
    }
    
    /**
     * Shared by the decoration views registered in onCreate; the Connect button has its own
     * listener and does not reach here.
     */
    @Override
	public void onClick(View v) {
    	hideSoftKeyboard(ConfigureAccountActivity.this);
	}
}
