/*
 * Runs the in-call screen for calls handled by TwilioService. onCreate puts audio into in-call
 * mode, wires the speaker and microphone toggles, binds the service through connection, and fills
 * the number and name views from whichever intent extras are present while starting the
 * chronometer. It then registers FirstReceiver for the disconnect broadcast and, for phone-number
 * or caller-id calls, adds the Dtmf keypad fragment. Ending a call goes through disconnectcall,
 * which uses calldirection to choose the incoming or outgoing disconnect on the bound service and
 * finishes the screen on success. Keypad presses arrive in onbuttonSelected, which echoes them and
 * forwards each tone to the service.
 */
package com.dorvovo.twilioid;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class Calling extends FragmentActivity implements Dtmf.Onbuttonclicked {


    String THISFILE = "Calling";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until binding
     * completes, and during that time disconnectcall and onbuttonSelected do nothing.
     */
    TwilioService service;
    Animation animFadein;
    Chronometer chronometer;
    /**
     * Set true before binding and set false only after a successful disconnect in disconnectcall;
     * onDestroy uses it to decide whether to disconnect.
     */
    Boolean callconnected;
    String CHECK = "check_calling";
    /**
     * Either "incoming" or "outgoing", taken from the intent extras; it stays null when none of
     * the four extras is present, and disconnectcall then does nothing.
     */
    String calldirection = null;
    ImageButton end_call ;
    String dialled_no;
    AudioManager mAudioMgr;
    TextView dtmf_value,call_number;
    /**
     * Keypad characters pressed so far, as shown in dtmf_value.
     */
    String val = "";
    private FirstReceiver firstReceiver;
    ImageView speaker;
    ImageView mike;
    ImageView mute_speaker;
    /**
     * Speaker state; it starts false to match the setSpeakerphoneOn(false) call in onCreate.
     */
    boolean isOn=false;
    /**
     * Set true when the mike button unmutes and false when it mutes.
     */
    boolean isValue=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ProjectFlow","Calling");
        Log.v(THISFILE,"reached oncreate");

        setContentView(R.layout.activity_calling);
        TextView calling_number = (TextView) findViewById(R.id.TV_CallingNo);
        TextView call_status = (TextView) findViewById(R.id.TV_Call_status);
        end_call = (ImageButton)findViewById(R.id.Button_end_call);
        dtmf_value=(TextView)findViewById(R.id.dtmf_text);
        speaker = (ImageView)findViewById(R.id.speaker);


        Context context = getApplicationContext();
        AudioManager myAudioManager;
        myAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Two AudioManager handles are used, one from the application context and one from the
        // activity; both set in-call mode, and together they fix the starting state as microphone
        // unmuted and speaker off.
        myAudioManager.setMode(AudioManager.MODE_IN_CALL);
        myAudioManager.setMicrophoneMute(false);



        mAudioMgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        mAudioMgr.setMode(AudioManager.MODE_IN_CALL);
        mAudioMgr.setSpeakerphoneOn(false);

      mike = (ImageView)findViewById(R.id.mike);

       chronometer = (Chronometer)findViewById(R.id.chronometer);
        call_number = (TextView) findViewById(R.id.TV_CallingName);


        speaker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // toggling the speaker
                if (isOn) {
                    isOn = false;
                    mAudioMgr.setMode(AudioManager.MODE_IN_CALL);
                    mAudioMgr.setSpeakerphoneOn(false);
                    speaker.setImageResource(R.drawable.smartphone);
                    Toast.makeText(getApplicationContext(), "Speaker is off", Toast.LENGTH_LONG).show();
                }
                else {
                    isOn = true;
                    mAudioMgr.setMode(AudioManager.MODE_NORMAL);
                    mAudioMgr.setMode(AudioManager.MODE_IN_CALL);
                    mAudioMgr.setSpeakerphoneOn(true);
                    speaker.setImageResource(R.drawable.volum);
                    Toast.makeText(getApplicationContext(), "Speaker is on", Toast.LENGTH_LONG).show();
                }
            }
        });



        mike.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // toggling the mike

                AudioManager myAudioManager;
                Context context = getApplicationContext();
                myAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                myAudioManager.setMode(AudioManager.MODE_IN_CALL);
                // The state is read from the system rather than from a field, so each tap inverts
                // the microphone's actual mute state, even if something else changed it.
                if (myAudioManager.isMicrophoneMute()) {
                    isValue = true;
                    Log.d("mike_as","on");
                    myAudioManager.setMicrophoneMute(false);
                    mike.setImageResource(R.drawable.green_mike_3);
                } else {
                    Log.d("mike_as","off");
                    isValue = false;
                    myAudioManager.setMicrophoneMute(true);
                    mike.setImageResource(R.drawable.red_mike_2);

                }


            }
        });




        animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        calling_number.startAnimation(animFadein);
        Intent i = new Intent(getApplicationContext(), TwilioService.class);
        Log.v(THISFILE,"Binding service");
        callconnected = true;
        // BIND_AUTO_CREATE creates the service if it is not running; service is filled in
        // asynchronously through connection, and callconnected is already true beforehand.
        bindService(i, connection, Context.BIND_AUTO_CREATE);


            if (getIntent() != null) {
                // The four extras are checked as separate ifs, not else-ifs, so when several are
                // present the last matching block sets calldirection and the number text.
                if (getIntent().getStringExtra("phonenumber") != null) {
                    Log.v("calling","outgoing call from regular dial");
                    calldirection = "outgoing";
                    call_status.setText("Outgoing call");
                    dialled_no = getIntent().getStringExtra("phonenumber");
                    String passname = getIntent().getStringExtra("personname");
                    Log.d("send_person", "name in calling activity " + passname);
                    Log.d("calling_number", "in calling activity " + dialled_no);
                    // Every + is removed and the result trimmed, so the startsWith check below is
                    // always false and the number is shown with a single leading +; for example,
                    // "+1 555" is shown as "+1 555".
                    dialled_no = dialled_no.replace("+", "");
                    Log.d("calling_number", "in after replacement as  "+passname);
                    calling_number.clearAnimation();

                    dialled_no=dialled_no.trim();


                    if (dialled_no != null) {
                        if (!dialled_no.startsWith("+")) {
                            calling_number.setText("+" + dialled_no);
                        }
                        else{
                            calling_number.setText(dialled_no);
                        }

                        // A name made only of digits once + is stripped counts as no name:
                        // "+15551234" becomes "15551234", matches [0-9]+, and Unknown Number is
                        // shown.
                        if (passname.startsWith("+")) {
                            passname = passname.replace("+", "");
                        }
                        if (passname.matches("[0-9]+")) {

                            Log.d("call_number", "as "+"Unknown Number");
                            call_number.setText("Unknown Number");

                        } else {
                            Log.d("call_number", "as "+passname);
                            call_number.setText(passname);
                        }


                    }


                    chronometer.start();

                }
                if(getIntent().getStringExtra("callerid") != null){     // for incoming call
                     Log.d("calling_activity", "incoming call number ");
                    calldirection = "incoming";
                    call_status.setText("Incoming call");
                    String  value  =  getIntent().getStringExtra("callerid");
                    Log.v(THISFILE,"incoming number"+value);

                    calling_number.clearAnimation();
                    if (value != null) {
                        // Every "client" in the caller id is shown as "Extension"; for example,
                        // "client42" is displayed as "Extension42".
                        String number = value.replace("client", "Extension");
                        String callername = getIntent().getStringExtra("callername");
                        if (callername.startsWith("+")) {          // strip + so a plain number is shown as unknown
                            callername = callername.replace("+", "");
                            callername=callername.trim();  // trim() to avoid the spaces
                        }
                        // Trim runs only for names that began with +, so "15551234 " with no +
                        // keeps its trailing space, fails [0-9]+, and is shown as is.
                        if (callername.matches("[0-9]+")) {
                            call_number.setText("Unknown Number");
                        }
                        else{
                            call_number.setText(callername);
                        }
                        calling_number.setText(number);

                    }
                    chronometer.start();
                }
                 if ((getIntent().getStringExtra("extension")) != null){  // outgoing call to an extension
                    Log.v("Calling","Outgoingfrom twilio call");
                    calldirection = "outgoing";
                    // call_status is set only for phone-number and caller-id calls; for extension
                    // and Type calls it keeps its layout text.
                    String value = getIntent().getStringExtra("extension");
                    calling_number.clearAnimation();
                    if (value != null){
                        calling_number.setText(value);  // the receiver number.
                    }
                    chronometer.start();

                }
                if ((getIntent().getStringExtra("Type")) != null){  // outgoing to conference or custom
                    Log.v("Calling","Outgoing to conference or custom");
                    calldirection = "outgoing";
                    String value = getIntent().getStringExtra("Type");
                    calling_number.clearAnimation();
                    if (value != null){
                        calling_number.setText(value);  // the receiver number.
                    }
                    chronometer.start();

                }

            }


            // FirstReceiver closes this screen when Callstatus.intent_disconnected is broadcast;
            // it is registered before the early return below, so it is registered on every
            // creation.
            IntentFilter intent_filter = new IntentFilter(Callstatus.intent_disconnected);
            firstReceiver = new FirstReceiver();
            this.registerReceiver(firstReceiver, intent_filter);
    if (getIntent() != null) {
        // Only phone-number and caller-id calls get the keypad; extension and Type calls do not.
        if ((getIntent().getStringExtra("phonenumber") != null) || (getIntent().getStringExtra("callerid") != null)) {
            if (findViewById(R.id.fragment_container) != null) {

                // On recreation the fragment manager restores the keypad fragment already added,
                // so adding another would duplicate it; the return skips only the fragment setup.
                if (savedInstanceState != null) {
                    Log.d(CHECK, "savedInstanceState != null");
                    return;
                }

                // Create a new Fragment to be placed in the activity layout
                Dtmf dtmf_fragment = Dtmf.newInstance();

                if (dtmf_fragment != null) {
                    Log.d("dtmfFragment", "value as " + dtmf_fragment);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // Add the fragment to the 'fragment_container' view
                    ft.add(R.id.fragment_container, dtmf_fragment);
                    ft.commit();

                } else {
                    Log.v(THISFILE,"dtmffragment null");
                }
            } else {
                Log.d(CHECK, "id null here");
            }
        }
    }



    }


    /**
     * Takes a View so that it fits a click-handler signature; the view itself is ignored.
     */
    public void Endcall(View EndView)
    {
        Log.d(CHECK,"invoked end call method ");
        Log.v(THISFILE,"Endcall");
        disconnectcall();
    }

    /**
     * Acts only when Global.isService_running is set, the service is bound and the direction is
     * known; otherwise it returns silently and the screen stays open. A disconnect counts as
     * successful only when it returns 1, and callconnected is then cleared before finish, so that
     * onDestroy does not disconnect again.
     */
    public void disconnectcall() {
        if (Global.isService_running) {
            Log.v(THISFILE, "disconnectcall Global.isService_running");
            if (service != null) {
                if (calldirection != null) {
                    // Any direction other than "incoming" uses the outgoing disconnect.
                    if (calldirection.equals("incoming")) {
                        Log.v(THISFILE, "disconnectcall calldirection.equals(incoming)");
                        if (service.disconnect_incoming() == 1) {
                            Log.d(CHECK, "incoming call finish");
                            Log.v(THISFILE, "disconnected incoming call");
                            callconnected = false;
                            finish();
                        } else {
                            Log.v(THISFILE, "dnot able to disconnect call");
                        }
                    } else {
                        Log.v(THISFILE, "disconnectcall calldirection.equals(outgoing )");
                        if (service.disconnect() == 1) {
                            Log.d(CHECK, "outgoing call disconnect ");
                            Log.v(THISFILE, "disconnected outgoing call");
                            callconnected = false;
                            finish();
                        } else {
                            Log.v(THISFILE, "dnot able to disconnect call");
                        }
                    }
                }
            }
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calling, menu);
        return true;
    }

    @Override
    public void onDestroy() {

        // A call already ended by Endcall is not disconnected twice. When FirstReceiver closes the
        // screen, callconnected is still true, so disconnectcall runs here. A screen recreated for
        // a configuration change, such as a rotation, leaves the call to its new instance.
        if(callconnected && !isChangingConfigurations()) {
            disconnectcall();
        }
        Log.v("calling","onDestroy unbindService");
        // bindService runs in every onCreate before any early return, so there is always a binding
        // to release here.
        unbindService(connection);
        try {
            // A "Receiver not registered" error is ignored, and any other IllegalArgumentException
            // is rethrown.
            unregisterReceiver(firstReceiver);
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
            } else {
                // unexpected, re-throw
                throw e;
            }
        }


        super.onDestroy();
    }


    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
           // The cast to TwilioService.LocalBinder relies on the service returning that binder
           // from a same-process bind.
           service = ((TwilioService.LocalBinder) binder).getService();
            Log.v(THISFILE,"Service bound");
        }

        public void onServiceDisconnected(ComponentName className) {
           service = null;
            Log.v(THISFILE,"unbound service");
        }
    };

    /**
     * Callback from the Dtmf fragment; presses are ignored until the service is bound. Once val
     * reaches 15 characters, substring(14) keeps only what follows the first 14, so 15 presses
     * leave just the last character and the display starts over.
     */
    @Override
    public void onbuttonSelected(String message) {

      if (service != null){
          Log.d("get_string", "calling activity" + message);
         val = val + message;
          Log.d("get_string", "value as " + val);
          if (val.length() < 15) {
              dtmf_value.setText(val);
          }
          else {
               val = val.substring(14);
              dtmf_value.setText(val);
          }
          // Only the character just pressed is sent as a tone, not the accumulated val.
          service.senddtmf(message);

   }
    }


    class FirstReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(THISFILE,"FirstReceiver");
            // The action is checked against the same constant used for the filter in onCreate; any
            // other action is ignored.
            if(intent.getAction().equals(Callstatus.intent_disconnected)){
                Log.d(CHECK,"call status disconnected ");
                Log.v(THISFILE,"FirstReceiver.equals(Callstatus.intent_disconnected)");
                finish();
            }
        }
    }

}
