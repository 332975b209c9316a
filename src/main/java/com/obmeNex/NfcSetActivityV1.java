/*
 * Runs the NFC card setup screen, whose state lives in the private PREF_DATA preferences: card
 * slots under keys nfc0 to nfc9999, an INTENT marker naming the active screen, and KEY, KEYV and
 * NEW_KEY flags that open a card-adding, card-clearing or single-field mode. Each mode is started
 * from onClick, plays a start sound and posts a five-second runnable on the shared static handler.
 * That runnable closes the mode by clearing its flag, refreshing the display and playing an end
 * sound. A receiver registered between onResume and onPause handles broadcasts with action NFC:
 * COMMAND CLOSE ends the activity, and STATE names a view to refresh from preferences. Slot counts
 * are recomputed by scanning all 10000 keys and shown as count/10000.
 */
package com.obmeNex;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class NfcSetActivityV1 extends Activity implements View.OnClickListener
{
    /**
     * Broadcast action the receiver listens for; onResume builds its IntentFilter from it.
     */
    public static final String  NFC_RECV ="NFC";



    private TextView inp01, inp02, inp03, inp04, inp05, inp06, inp07,  inp08, inp09, inp10, show_nfc;

    private BroadcastReceiver nfcReceiver;

    private ImageView setBtn,  exitBtn, nfcBtn;
    private Button set_nfc, add1000, del1000, clear_nfc;

    /**
     * Decimal string of the view id chosen by the last click, or null; static so the delayed
     * runnable reads its value when it runs, not when it was posted.
     */
    private static String inp_id = null;

    /**
     * Shared by startNfcSet, startSetNFC and startClearNFC; each removes the pending runnable from
     * the old handler before posting its own, so at most one five-second timeout from these
     * methods is pending.
     */
    public static Runnable nfc_runnable = null;
    public static Handler  nfc_handler  = null;



    /**
     * Passes every message to the base class and adds no handling of its own.
     */
    public Handler mh = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Removes title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Removes notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.nfc_set);

        // Marks this screen as the active one; onResume writes the same value again after the menu
        // button changed it to MENU.
        storePrefs("INTENT", "NFC");

        // The six buttons share one listener; onClick tells them apart by view id.
        findViewById(R.id.set_nfc).setOnClickListener(this);
        findViewById(R.id.add1000).setOnClickListener(this);
        findViewById(R.id.saveBtn01).setOnClickListener(this);
        findViewById(R.id.clear_nfc).setOnClickListener(this);
        findViewById(R.id.del1000).setOnClickListener(this);
        findViewById(R.id.clearBtn01).setOnClickListener(this);

        show_nfc = (TextView) findViewById(R.id.show_nfc);
        inp01     = (TextView) findViewById(R.id.nfcInp01);


        // Must run after show_nfc and inp01 are looked up, since it writes to both.
        getInpVal(); // Restore inp value
    }

    // Restore Inp Values -----------------------
    private void getInpVal()
    {
        // A slot counts when restoreSetPrefs returns non-null, that is when its stored value is
        // present and non-empty; with 1000 filled slots the label reads 1000/10000.
        String txt;
        int count_nfc = 0;

        for (int i=0; i < 10000; i++)
        {
            txt = restoreSetPrefs("nfc" + String.valueOf(i));

            if (txt != null)
            {
                count_nfc++;
            }
        }

        show_nfc.setText(String.valueOf(count_nfc) + "/" + "10000");



        // The field's saved text is keyed by its view id written as a decimal string, the same key
        // onClick clears and the receiver reads.
        txt = restoreSetPrefs(String.valueOf(R.id.nfcInp01));

        if (txt != null)
            inp01.setText(txt);


        // Configure button opens the menu
        findViewById(R.id.configure).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Set before leaving, so the stored marker names the menu while this screen is in
                // the background.
                storePrefs("INTENT", "MENU");

                Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                // With CLEAR_TOP, an existing MenuActivity in the task is brought forward and the
                // activities above it are closed, rather than a new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }



    private void openNfc()
    {
    	// Restarts this same activity with a fresh intent that carries over the current intent's
    	// extras, action and type.
    	Intent intent = new Intent();

        // Context, Destination Class
        intent.setClass(NfcSetActivityV1.this, NfcSetActivityV1.class);

        // Copy Bundle field in intent
        if (null != getIntent() && null != getIntent().getExtras())
        {
            intent.putExtras(getIntent().getExtras());
        }

        intent.setAction(getIntent().getAction());
        intent.setType(getIntent().getType());

        // Start new Activity
        startActivity(intent);
    }




    private void showDialog()
    {
        // The empty TextView becomes the dialog's content view under the message; both buttons
        // only cancel the dialog.
        final TextView info = new TextView(this);
        info.setTextSize(24);
        new AlertDialog.Builder(this).setTitle("NFC設定")
                                     .setMessage("請開始感應卡片。")
                                     .setView(info)
                                     .setNegativeButton("取消",
                                                        new DialogInterface.OnClickListener() {
                                                             public void onClick(DialogInterface dialog, int whichButton) {
                                                                 dialog.cancel();
                                                             }
                                                         })
                                     .setPositiveButton("確定",
                                                        new DialogInterface.OnClickListener() {
                                                               public void onClick(DialogInterface dialog, int whichButton) {
                                                                   dialog.cancel();
                                                               }
                                                          }).show();
    }


    private void startNfcSet(String inp_id)
    {
        // Publishes the static inp_id under NEW_KEY; the runnable below and the receiver both
        // remove it again.
        storePrefs("NEW_KEY", NfcSetActivityV1.inp_id);


        // The player releases itself once playback completes, so no reference to it is kept.
        MediaPlayer sound_open = MediaPlayer.create(NfcSetActivityV1.this, R.raw.nfc_start);
        sound_open.start();
        sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                mp.release();
            }
        });

        // Cancels any timeout posted by an earlier mode, so starting a new mode within five
        // seconds replaces the old one instead of letting both fire.
        if (nfc_handler != null)
        {
            nfc_handler.removeCallbacks(nfc_runnable);
            nfc_handler = null;
        }

        nfc_handler = new Handler();
        nfc_runnable = new Runnable()
        {
            public void run()
            {
                // inp_id is read at run time, so a click on any other button during the five
                // seconds has set it to null and the field refresh is skipped.
                if (NfcSetActivityV1.inp_id != null)
                {
                    String txt = "";

                    txt = restoreSetPrefs(NfcSetActivityV1.inp_id);

                    // The stored string is parsed back into the view id it was made from.
                    TextView txtV = (TextView) findViewById(Integer.parseInt(NfcSetActivityV1.inp_id));

                    // restoreSetPrefs already returns null for empty values, so a non-null txt is
                    // non-empty; an unset key leaves the field's text unchanged.
                    if (txt != null && txt.length() > 0 && !txt.equals(""))
                    {
                        txtV.setText(txt);
                    }
                }

                storePrefs("NEW_KEY", null);

                /**聲音提示*/
                MediaPlayer sound_open = MediaPlayer.create(NfcSetActivityV1.this, R.raw.nfc_end);
                sound_open.start();
                sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    public void onCompletion(MediaPlayer mp)
                    {
                        mp.release();
                    }
                });

                Toast.makeText(NfcSetActivityV1.this, "結束加卡。", Toast.LENGTH_SHORT).show();

                // Clears the shared handler so the next mode start finds nothing to cancel.
                if (nfc_handler != null)
                {
                    nfc_handler.removeCallbacks(this);
                    nfc_handler = null;
                }
            }
        };

        // The handler was created on the UI thread by a click, so the runnable runs there 5000 ms
        // later and may touch views.
        nfc_handler.postDelayed(nfc_runnable, 5000);
    }


    private void startSetNFC()
    {
        // KEY set to NEW, together with KEYV holding the counter view's id string, opens
        // card-adding mode; the runnable clears KEY, and the receiver clears KEYV when it gets
        // that id as STATE.
        storePrefs("KEY", "NEW");

        String view_id = String.valueOf(R.id.show_nfc);
        storePrefs("KEYV", view_id); //show_nfc == String id

        /**聲音提示*/
        MediaPlayer sound_open = MediaPlayer.create(NfcSetActivityV1.this, R.raw.nfc_start);
        sound_open.start();
        sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                mp.release();
            }
        });

        if (nfc_handler != null)
        {
            nfc_handler.removeCallbacks(nfc_runnable);
            nfc_handler = null;
        }

        nfc_handler = new Handler();
        // Closing the add mode recounts every slot, so cards stored during the five seconds appear
        // in the label.
        nfc_runnable = new Runnable()
        {
            public void run()
            {
                String txt;

                int count_nfc = 0;
                for (int i=0; i < 10000; i++)
                {
                    txt = restoreSetPrefs("nfc" + String.valueOf(i));

                    if (txt != null)
                    {
                        count_nfc++;
                    }
                }

                show_nfc.setText(String.valueOf(count_nfc) + "/" + "10000");

                // Removes KEY only; KEYV stays set unless the receiver has removed it.
                storePrefs("KEY", null);

                /**聲音提示*/
                MediaPlayer sound_open = MediaPlayer.create(NfcSetActivityV1.this, R.raw.nfc_end);
                sound_open.start();
                sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    public void onCompletion(MediaPlayer mp)
                    {
                        mp.release();
                    }
                });

                Toast.makeText(NfcSetActivityV1.this, "結束加卡。", Toast.LENGTH_SHORT).show();

                if (nfc_handler != null)
                {
                    nfc_handler.removeCallbacks(this);
                    nfc_handler = null;
                }
            }
        };

        nfc_handler.postDelayed(nfc_runnable, 5000);
    }


    private void startClearNFC()
    {
    // Same flow as startSetNFC, but KEY is set to CLEAR and a toast announces the start.
    storePrefs("KEY", "CLEAR");

    String view_id = String.valueOf(R.id.show_nfc);
    storePrefs("KEYV", view_id); //show_nfc == String id

    /**聲音提示*/
    MediaPlayer sound_open = MediaPlayer.create(NfcSetActivityV1.this, R.raw.nfc_start);
    sound_open.start();
    sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
        public void onCompletion(MediaPlayer mp)
        {
            mp.release();
        }
    });


    Toast.makeText(NfcSetActivityV1.this, "開始刪卡...", Toast.LENGTH_SHORT).show();

    if (nfc_handler != null)
    {
        nfc_handler.removeCallbacks(nfc_runnable);
        nfc_handler = null;
    }

    nfc_handler = new Handler();
    nfc_runnable = new Runnable()
    {
        public void run()
        {
            String txt;

            int count_nfc = 0;
            for (int i=0; i < 10000; i++)
            {
                txt = restoreSetPrefs("nfc" + String.valueOf(i));

                if (txt != null)
                {
                    count_nfc++;
                }
            }

            show_nfc.setText(String.valueOf(count_nfc) + "/" + "10000");

            // As in startSetNFC, only KEY is removed here.
            storePrefs("KEY", null);

            /**聲音提示*/
            MediaPlayer sound_open = MediaPlayer.create(NfcSetActivityV1.this, R.raw.nfc_end);
            sound_open.start();
            sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mp)
                {
                    mp.release();
                }
            });

            Toast.makeText(NfcSetActivityV1.this, "結束刪卡。", Toast.LENGTH_SHORT).show();

            if (nfc_handler != null)
            {
                nfc_handler.removeCallbacks(this);
                nfc_handler = null;
            }
        }
    };

    nfc_handler.postDelayed(nfc_runnable, 5000);
    }


    // restore stored pref values
    private String restoreSetPrefs(String pref_key)
    {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        String str = null;

        // An empty stored string and an absent key both yield null, so callers need only a null
        // check; a slot holding "" counts as empty.
        if (!(settings.getString(pref_key, "").equals("")))
        {
            str = settings.getString(pref_key, "");
        }

        return str;
    }

    private void storePrefs(String pref_key, String pref_val)
    {
        SharedPreferences settings = getSharedPreferences("PREF_DATA",
                                                          MODE_PRIVATE);
        // A null value removes the key, as putString with null does in SharedPreferences, so
        // storePrefs(key, null) is how slots and flags are cleared; commit writes synchronously
        // before returning.
        settings.edit().putString(pref_key, pref_val).commit();
    }


    public void onClick(View v)
    {
        TextView inp = null;
        String id;
        String txt;

        int count_nfc = 0;

        // Reset on every click, so only saveBtn01 leaves a field id for the check at the end of
        // this method.
        inp_id = null;

        // SET Val
        if (v.getId() == R.id.saveBtn01)
        {
            inp_id = String.valueOf(R.id.nfcInp01);
        }

        if (v.getId() == R.id.set_nfc)
        {
            startSetNFC();
        }
        if (v.getId() == R.id.clear_nfc)
        {
            startClearNFC();
        }


        if (v.getId() == R.id.add1000)
        {
            // Fills the lowest-numbered empty slots with "Fake" plus the index, stopping after
            // 1000: with nfc0 to nfc4 taken, nfc5 to nfc1004 are filled. With fewer than 1000 free
            // slots, the loop ends at nfc9999 having filled what it could.
            for (int i=0; i < 10000; i++)
            {
                txt = restoreSetPrefs("nfc" + String.valueOf(i));

                if (txt == null)
                {
                    storePrefs("nfc" + String.valueOf(i), "Fake" + i);

                    count_nfc++;
                }

                if (count_nfc == 1000)
                {
                    count_nfc = 0;

                    break;
                }
            }// add 1000


            // Recounts from scratch instead of adding the number just filled, because slots filled
            // earlier count too.
            count_nfc = 0;
            for (int i=0; i < 10000; i++)
            {
                txt = restoreSetPrefs("nfc" + String.valueOf(i));

                if (txt != null)
                {
                    count_nfc++;
                }
            }

            show_nfc.setText(String.valueOf(count_nfc) + "/" + "10000");

        } // add 1000



        if (v.getId() == R.id.del1000)
        {
            // Removes up to 1000 slots whose value contains "Fake", lowest index first; values
            // without that text stay.
            for (int i=0; i < 10000; i++)
            {
                txt = restoreSetPrefs("nfc" + String.valueOf(i));

                if (txt != null && txt.contains("Fake"))
                {
                    storePrefs("nfc" + String.valueOf(i), null);

                    count_nfc++;
                }

                if (count_nfc == 1000)
                {
                    count_nfc = 0;

                    break;
                }
            }// del 1000


            count_nfc = 0;
            for (int i=0; i < 10000; i++)
            {
                txt = restoreSetPrefs("nfc" + String.valueOf(i));

                if (txt != null)
                {
                    count_nfc++;
                }
            }

            show_nfc.setText(String.valueOf(count_nfc) + "/" + "10000");

        } // del 1000




        /**
         *
         *  CLEAR Button
         *
         * */
        if (v.getId() == R.id.clearBtn01)
        {
            // Only the clear button sets inp, which the final branch uses to empty the field.
            inp = (TextView) findViewById(R.id.nfcInp01);
        }

        // A save click takes precedence; the clear branch runs only when no field id was chosen.
        if (inp_id != null)
        {
            startNfcSet(inp_id);
        }
        else if (inp != null)
        {
            // Same id-string key that getInpVal restores from, so the cleared text stays cleared
            // on the next start.
            id = String.valueOf(inp.getId());
            inp.setText("");
            storePrefs(id, null);
        }
    }
    // End of OnClick -------------



    // 註冊接收廣播器
    @Override
    public void onResume()
    {
        super.onResume();

        // A new receiver is created on each resume and unregistered in onPause, so registration
        // and unregistration stay paired across pause and resume cycles.
        IntentFilter intentFilter = new IntentFilter(NFC_RECV);

        nfcReceiver = new NfcReceiver();

        this.registerReceiver(nfcReceiver, intentFilter);

        // Restores the marker after the menu changed it to MENU.
        storePrefs("INTENT", "NFC");
    }


    @Override
    protected void onPause()
    {
        unregisterReceiver(nfcReceiver);

        super.onPause();
    }


    /**
     * COMMAND and STATE are read independently, so one broadcast can both refresh a view and close
     * the screen.
     */
    public class NfcReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String command = "";
            String state = "";

            command = intent.getStringExtra("COMMAND");
            state   = intent.getStringExtra("STATE" );

            // Only CLOSE is acted on; other commands are only logged.
            if (command != null && command.length() > 0 && command != "")
            {
                Log.i("NFC_RECV--", "nfc** " + command);

                if (command.equals("CLOSE"))
                {
                    // Marks the main screen as active before finishing, since onPause does not
                    // change INTENT.
                    storePrefs("INTENT", "MAIN");

                    Log.i("NN: MENU--", "End");

                    finish();
                }//if 'CLOSE'
            }//if 'command'


            // STATE carries a view id as a decimal string, either the counter view's or an input
            // field's.
            if (state != null && state.length() > 0 && state != "")
            {
                String key = "";

                if (state != null)
                {
                    // show_nfc == String id
                    if (state.equals(String.valueOf(R.id.show_nfc)))
                    {
                        // The counter view's id signals that a bulk add or clear changed slots, so
                        // all slots are recounted and KEYV is removed.
                        String txt;

                        int count_nfc = 0;
                        for (int i=0; i < 10000; i++)
                        {
                            txt = restoreSetPrefs("nfc" + String.valueOf(i));

                            if (txt != null)
                            {
                                count_nfc++;
                            }
                        }

                        show_nfc.setText(String.valueOf(count_nfc) + "/" + "10000");

                        storePrefs("KEYV", null);
                    }
                    else
                    {
                        int viewId;
                        try
                        {
                            // Any other STATE must parse as an integer and name a TextView in this
                            // layout; otherwise it is logged and the method returns before NEW_KEY
                            // is cleared and before the end sound plays.
                            viewId = Integer.parseInt(state);
                        }
                        catch (NumberFormatException e)
                        {
                            Log.w("NFC_RECV--", "invalid state " + state);
                            return;
                        }

                        View view = findViewById(viewId);

                        if (!(view instanceof TextView))
                        {
                            Log.w("NFC_RECV--", "unknown view " + state);
                            return;
                        }

                        // Reads the value stored under the same id string, as the delayed runnable
                        // in startNfcSet does.
                        key = restoreSetPrefs(state);

                        TextView txtV = (TextView) view;

                        if (key != null && key.length() > 0 && !key.equals(""))
                        {
                            txtV.setText(key);
                        }
                    }
                }

                // Clears NEW_KEY after either STATE branch; a five-second runnable still pending
                // is not cancelled here and will also run.
                storePrefs("NEW_KEY", null);

                /**聲音提示*/
                MediaPlayer sound_open = MediaPlayer.create(NfcSetActivityV1.this, R.raw.nfc_end);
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


}// NfcSetActivityV1
