/*
 * Runs the home screen that starts and binds TwilioService, shows its status, and lets the call,
 * SMS, conference and custom buttons act only on the service's reported state. Each onResume
 * creates a fresh worker thread. If the service is enabled and Global.isService_running is set, it
 * binds and posts the updateStatus polling loop; otherwise it may post startService, which starts
 * the service and reports back. Worker code never touches views: it sends Bundles through the
 * static mainUIHandler, which updates the two status TextViews. onPause clears devicestatus, quits
 * the worker and unbinds, while onCreate separately fetches a Firebase token that BackgroundTask
 * may send to a backend.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Home extends Activity {
    /**
     * Created only in onResume when the service is enabled but not yet running; mainUIHandler
     * dismisses it when startService reports success or failure.
     */
    private ProgressDialog pd;
    String THISFILE="Home";
    String servicestatusfile="servicestatusfile";
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; the click handlers read it
     * on the UI thread and updateStatus reads it on the worker thread.
     */
    TwilioService service;
    String Phonenumber = null;
    /**
     * True only after onServiceConnected; onPause, onServiceDisconnected and a failed start clear
     * it. Buttons call service only while this and servicestatus are both true, and onPause
     * unbinds only when it is set.
     */
    boolean bounded = false;
    /**
     * The "start_service" flag from servicestatusfile, true when absent; reread in onResume and
     * startService, with false meaning the service was disabled in settings.
     */
    Boolean servicestatus=true;
    SharedPreferences servicerunning;
    String uniqueID;
    /**
     * Created in onCreate on the main thread, so its messages are handled there; because it is
     * static, each new Home replaces the handler that sendMessage uses.
     */
    private static Handler mainUIHandler;
    /**
     * Replaced with a new thread on every onResume, since onPause quits the old one; volatile so
     * the identity check in updateStatus sees the newest value.
     */
    private volatile MyWorkerThread mWorkerThread;
    /**
     * Loop flag for updateStatus. It is set true just before the runnable is posted and cleared in
     * onPause, which ends the loop. A loop also ends once its worker is no longer the current one,
     * so a resume during its sleep does not keep it running.
     */
    volatile boolean devicestatus;
    /**
     * Built in BackgroundTask.onPreExecute on the UI thread and read in doInBackground on a
     * background thread.
     */
    String str_url;
    /**
     * Filled by the Firebase callback before it starts BackgroundTask, so the request URL carries
     * the current token.
     */
    String FCM_Token;
    /**
     * Read from the "oldcode" preferences in onCreate; a non-empty value makes the token callback
     * send an extra request that includes it.
     */
    String oldcode;
    Context context;
    String codefilename="codestore";
    /**
     * Holds one response line at a time in doInBackground and is null once the read loop ends.
     */
    String jsonstring="";
    SharedPreferences token;
    String existingcode;
    String response=null;
    SharedPreferences country_code;
    SharedPreferences fullsms;
    SharedPreferences full_sms;
    /**
     * Loaded from the "change_mode" preference in onCreate; the value "changed" triggers the
     * restart dialog.
     */
    public static String  code;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Starts the asynchronous token request first; its callback runs after onCreate returns,
        // so uniqueID and oldcode, set below, are already filled when BackgroundTask reads them.
        Get_First_Fcm_Token();
        Log.d("ProjectFlow","Home");
        Log.v(THISFILE,"oncreate");
        // Build.ID is the platform build identifier; it is sent to the backend as the Build_Id
        // parameter.
        uniqueID= Build.ID;
        SharedPreferences getoldcode=getSharedPreferences("oldcode",Context.MODE_PRIVATE);
        oldcode=getoldcode.getString("code",null);
        SharedPreferences fullsms_home=getSharedPreferences("fullsms_home",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit=fullsms_home.edit();
        // Resets the "fullsms" marker each time this screen is created.
        edit.putString("fullsms","first_time_arrival");
        edit.apply();
        SharedPreferences home_activity=getSharedPreferences("home_activity",Context.MODE_PRIVATE);
        String code_check_value=home_activity.getString("home_activity",null);
        SharedPreferences prefs_change=getSharedPreferences("change_mode",Context.MODE_PRIVATE);
        code=prefs_change.getString("change_mode",null);
        Log.d("get_check","code as "+code);
        Log.d("code_check_value","home as "+code_check_value);
        // A "changed" mode shows a restart dialog whose OK button calls finishAffinity, closing
        // this task's activities. The home_activity preferences are cleared and change_mode is
        // stored as "", so the dialog appears once per change; commit writes synchronously, before
        // the user can tap OK.
        if ((code!=null)&&(code.equals("changed"))){
            // Only the static field changes here; the stored preference is reset to an empty
            // string below.
            code="not_changed";
            AlertDialog alertDialog=new AlertDialog.Builder(Home.this).create();
            alertDialog.setTitle("Please re-start the app");
            alertDialog.setIcon(R.drawable.ic_rotate_right_black_24dp);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finishAffinity();
                }
            });
            alertDialog.show();
            SharedPreferences.Editor editor=home_activity.edit();
            editor.clear();
            editor.commit();
            SharedPreferences.Editor clearview_pref=prefs_change.edit();
            clearview_pref.putString("change_mode","");
            clearview_pref.commit();
        }
        // myJSON is static and is assigned only in BackgroundTask.onPostExecute, which receives
        // the null that doInBackground returns.
        Log.d("json_result ","as "+myJSON);
        country_code=getSharedPreferences("country_code",Context.MODE_PRIVATE);
        // Falls back to "No id" when no country code is stored; BackgroundTask later overwrites
        // existingcode with the Codekey value.
        existingcode=country_code.getString("Countrycode","No id");
        Log.d("progress","onCreate"+myJSON);
        final ImageButton button_call= (ImageButton)findViewById(R.id.Button_call);
        button_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("progress","onClick"+myJSON);
              // SERVICE_OFFLINE stays when the service is disabled in settings or not bound. Only
              // the custom button gives it its own message; the others show the default toast.
              int status=Callstatus.SERVICE_OFFLINE;
                if((servicestatus)&&(bounded)){
                    status=service.isdeviceonline();
                }
                Log.d("status_value_as","status "+status);
                // Only PHONE_ONLINE opens CallActivity; NOT_CONNECTED reports no internet and every
                // other value reports the device offline.
                switch (status)
                {
                    case Callstatus.PHONE_ONLINE:

                        Intent callintent = new Intent(Home.this, CallActivity.class);
                        callintent.putExtra("Phonenumber", Phonenumber);
                        // SINGLE_TOP reuses a CallActivity already at the top of the stack instead
                        // of creating another.
                        callintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(callintent);
                        break;
                    case Callstatus.NOT_CONNECTED:
                        Toast.makeText(Home.this,"Not connected to internet, device offline,call cannot be made",Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        Toast.makeText(Home.this,"Device offline,call cannot be made",Toast.LENGTH_SHORT).show();
                }


            }
        });
        final ImageButton Button_sms= (ImageButton)findViewById(R.id.Button_sms);
        Button_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same status handling as the call button, except that PHONE_ONLINE opens FullSms.
                int status=Callstatus.SERVICE_OFFLINE;
                if((servicestatus)&&(bounded)){
                    status=service.isdeviceonline();
                }
                switch(status)
                {

                    case Callstatus.PHONE_ONLINE:
                        Intent smsintent = new Intent(Home.this,FullSms.class);
                        smsintent.putExtra("Phonenumber", Phonenumber);
                        smsintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(smsintent);
                        break;
                    case Callstatus.NOT_CONNECTED:
                        Toast.makeText(Home.this,"Not connected to internet, device offline,sms cannot be send",Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(Home.this,"Device offline,sms cannot be send",Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
        final ImageButton button_conference= (ImageButton)findViewById(R.id.Button_conference);
        button_conference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is checked first, so makecall runs only when the service reports the
                // phone online.
                int status=Callstatus.SERVICE_OFFLINE;
                if((servicestatus)&&(bounded)){
                    status=service.isdeviceonline();
                }
                switch(status){
                    case Callstatus.PHONE_ONLINE:

                        // Only CALL_CONNECTED opens the Calling screen; any other value shows the
                        // toast.
                        Integer nconference=service.makecall(null,"conference");
                        // The Integer result is unboxed for the comparison with the int constant.
                        if(nconference==Callstatus.CALL_CONNECTED){
                            Log.v(THISFILE,"in conference call");
                            Intent cintent = new Intent(Home.this, Calling.class);
                            cintent.putExtra("Type","conference");
                            cintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(cintent);
                        }else{
                            Toast.makeText(Home.this,"Not able to join conference",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case Callstatus.NOT_CONNECTED:
                        Toast.makeText(Home.this,"Not connected to internet, device offline,call cannot be made",Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(Home.this,"Device offline,call cannot be made",Toast.LENGTH_SHORT).show();
                        break;

                }

            }
        });
       final ImageButton bedit=(ImageButton)findViewById(R.id.Button_edit);
        bedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int status=Callstatus.SERVICE_OFFLINE;
                if((servicestatus)&&(bounded)){
                    status=service.isdeviceonline();
                }
                switch (status){
                    case Callstatus.PHONE_ONLINE:

                        // Same contract as the conference button: CALL_CONNECTED opens Calling with
                        // Type "custom".
                        Integer ncustom=service.makecall(null,"custom");
                        if(ncustom==Callstatus.CALL_CONNECTED){
                            Log.v(THISFILE,"in custom call");
                            Intent customintent = new Intent(Home.this, Calling.class);
                            customintent.putExtra("Type","custom");
                            customintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(customintent);
                        }else{
                            Toast.makeText(Home.this,"Not able to reach custom activity",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case Callstatus.NOT_CONNECTED:
                        Toast.makeText(Home.this,"Not connected to internet, device offline,call cannot be made",Toast.LENGTH_SHORT).show();
                        break;
                    case Callstatus.SERVICE_OFFLINE:
                        Toast.makeText(Home.this,"Start service from settings",Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        Toast.makeText(Home.this,"Device offline,call cannot be made",Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
        final ImageButton Button_settings= (ImageButton)findViewById(R.id.Button_settings);
        Button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home.this, Mypreference.class);
                startActivity(intent);
            }
        });
        // Messages carry two strings put by sendMessage: "From" names the sending runnable and
        // "message" holds the text. From "startService", the exact text "Connecting  Twilioid",
        // with two spaces, means the bind was requested; any other non-null text is a failure.
        // Every other sender is updateStatus, whose text sets the status heading.
        mainUIHandler=new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                String from=msg.getData().getString("From");
                String message=msg.getData().getString("message");
                // from is not null for messages built by sendMessage, whose callers pass literal
                // sender names.
                if(from.equals("startService")){
                    if(message!=null){
                        if(message.equals("Connecting  Twilioid")){
                            if(pd!=null){
                                pd.dismiss();
                                // On the start path, polling begins only here, and only if pd
                                // exists; onResume creates pd right before it posts startService.
                                devicestatus=true;
                                mWorkerThread.postTask(updateStatus);
                            }//if pd!=null
                        }//message startservice
                        else{
                            // After a failed start the buttons report the service offline, because
                            // they check bounded.
                            bounded=false;
                            if(pd!=null){
                                pd.dismiss();
                            }
                            TextView currentstatus=(TextView)findViewById(R.id.TV_servicestatus);
                            currentstatus.setTextColor(Color.RED);
                            currentstatus.setText("Tip: Please reset twilioid by disabling and then enabling it from settings. ");
                            TextView statushead=(TextView)findViewById(R.id.TV_currentstatus);
                            statushead.setTextColor(Color.RED);
                            statushead.setText("Offline");
                            Log.v(THISFILE,"Tip: Please reset twilioid by disabling and then enabling it from settings");

                        }//message startservice
                    }//message not null
                }
                else{
                    if(message!=null) {
                        TextView statushead = (TextView) findViewById(R.id.TV_currentstatus);
                        // Texts starting with "Offline", such as "Offline - No internet", turn the
                        // heading red. Every other text keeps it green and shows the disable tip.
                        statushead.setTextColor(Color.rgb(0, 102, 0));
                        if (!message.startsWith("Offline")) {
                            TextView currentstatus = (TextView) findViewById(R.id.TV_servicestatus);
                            currentstatus.setTextColor(Color.rgb(0, 102, 0));
                            currentstatus.setText("Tip:Twilioid can be disabled from settings.");

                        } else {
                            statushead.setTextColor(Color.RED);
                        }
                        Log.v(THISFILE, "handle message mainUIhandler" + message);
                        statushead.setText(message);
                    }
                }
            }
        };//handler

    }
    /**
     * Runs on the worker thread. It starts the service, sleeps one second, then rereads the
     * enabled flag and checks Global.isService_running, so the service gets a second to start
     * before the check decides between binding and reporting failure.
     */
    private final Runnable startService=new Runnable(){
        public void run(){
           Log.d("device_online","start Service");
            
            {
                Intent serviceIntent = new Intent(getApplicationContext(), TwilioService.class);
                serviceIntent.setAction("com.example.android.apis.FOREGROUND");
                serviceIntent.putExtra("from","home");
                Log.v(THISFILE, "starting service from home");
                startService(serviceIntent);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
               servicerunning=getApplicationContext().getSharedPreferences(servicestatusfile, Context.MODE_PRIVATE);
               servicestatus=servicerunning.getBoolean("start_service", true);
                if((servicestatus)&&(Global.isService_running))
                {

                    Log.d("device_online","(servicestatus) &&(Global.isService_running)");
                    Log.v(THISFILE, "binding service ");
                    Intent serviceintent = new Intent(getApplicationContext(), TwilioService.class);
                    // BIND_AUTO_CREATE binds asynchronously; bounded and service are set later by
                    // onServiceConnected on the main thread, so the success message can be handled
                    // before they are.
                    bindService(serviceintent, connection,Context.BIND_AUTO_CREATE);
                    // This text must match the handler's check character for character, including
                    // the double space.
                    sendMessage("Connecting  Twilioid", "startService");
                }
                else{
                    // Any text other than the connecting string, including this one with its
                    // trailing space, takes the handler's failure branch.
                    sendMessage("Cannot Bind ", "startService");

                }


            }


        }
    };//start service

    /**
     * Copies both strings into a Bundle and queues it on mainUIHandler, so the worker thread can
     * call it while the views change only on the main looper; messages from one thread are handled
     * in the order they were sent.
     */
    private void sendMessage(String message,String from) {
        Message msg = mainUIHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putString("From",from);
        msg.setData(b);
        mainUIHandler.sendMessage(msg);
    }
    @Override
    public void onStart()
    {
        super.onStart();}

    @Override
    public void onStop()
    {
        super.onStop();
}
    @Override
    public void onResume()
    {
        // A fresh HandlerThread is needed on each resume, because onPause quit the previous one
        // and a Java thread cannot be started twice.
        mWorkerThread = new MyWorkerThread("myWorkerThread");
        mWorkerThread.start();
        // Must follow start: getLooper waits until the thread's looper exists, and postTask before
        // this call would dereference a null handler.
        mWorkerThread.prepareHandler();
        Log.v(THISFILE,"on resume");
        super.onResume();
        servicerunning=getApplicationContext().getSharedPreferences(servicestatusfile, Context.MODE_PRIVATE);
        servicestatus=servicerunning.getBoolean("start_service", true);

        // Three cases: enabled and running binds and starts polling; disabled in settings shows
        // Offline with an enable tip; enabled but not running shows a blocking progress dialog and
        // starts the service on the worker.
        if((servicestatus)&&(Global.isService_running)){
            Log.v(THISFILE, "binding service ");
            Log.d("device_online","bind service called");
            Intent serviceIntent = new Intent(getApplicationContext(), TwilioService.class);
            bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            // Set before posting, so the loop condition holds when updateStatus first runs.
            devicestatus=true;
            mWorkerThread.postTask(updateStatus);

        }else{
            if(!servicestatus) {
                bounded=false;
                TextView currentstatus=(TextView)findViewById(R.id.TV_servicestatus);
                currentstatus.setTextColor(Color.RED);
                currentstatus.setText("Tip: Enable Twilioid from settings.");
                TextView statushead=(TextView)findViewById(R.id.TV_currentstatus);
                statushead.setTextColor(Color.RED);
                statushead.setText("Offline");
                Log.v(THISFILE,"Service stopped in shared preference");
            }
            else
            {
                Log.v(THISFILE,"showing progress dialog");
                pd = new ProgressDialog(Home.this);
                pd.setTitle("Establishing connection...");
                pd.setMessage("Please wait.");
                // Not cancelable, so the dialog stays until mainUIHandler dismisses it.
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();

                mWorkerThread.postTask(startService);
            }//show progress dialog

        }//service started

    }//onResume

    @Override
    public void onPause()
    {

        super.onPause();
        Log.v("Home","on Pause");
        // Clearing the flag first makes a running updateStatus exit after its current sleep; quit
        // drops any runnable still queued, such as a startService that has not begun.
        devicestatus=false;
        mWorkerThread.quit();
        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is called only after onServiceConnected has set bounded.
        if((bounded)){
            Log.v(THISFILE,"if((bounded)&&(Global.isService_running) do unbind");
            unbindService(connection);
            bounded=false;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the launcher instead of finishing, so this activity stays in its task.
        Intent i = new Intent("android.intent.action.MAIN");
        i.addCategory("android.intent.category.HOME");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }

    /**
     * Both callbacks run on the main thread. onServiceDisconnected is called when the service's
     * process ends unexpectedly, not on unbindService, so onPause clears bounded itself.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d("device_online","onServiceConnected");
            // Casting the binder to LocalBinder works only when the service runs in this process.
            TwilioService.LocalBinder b = (TwilioService.LocalBinder) binder;
            service = b.getService();
            Log.v(THISFILE,"Service bound");
            bounded = true;

        }
        public void onServiceDisconnected(ComponentName className) {

            service = null;
            bounded = false;
            Log.v(THISFILE,"unbound service");
        }


    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
          Intent intent = new Intent(Home.this, Mypreference.class);
           startActivity(intent);
            return true;
        }

        // Returning false lets other menu items fall through to default handling.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * A HandlerThread whose handler posts runnables onto its own looper, so queued jobs run one at
     * a time in the order posted.
     */
    public class MyWorkerThread extends HandlerThread {
        private Handler mWorkerHandler;

        public MyWorkerThread(String name) {
            super(name);
            Log.v("Home", "inside constructor");
        }

        //Call this to post messages i.e. "jobs" to the worker thread (to be processed in the background)
        public void postTask(Runnable task){
            Log.v("Home","inside post task");
            // Throws NullPointerException if prepareHandler has not run yet.
            mWorkerHandler.post(task);
        }

        public void prepareHandler(){
            // getLooper returns null if the thread has not been started, so this call has to
            // follow start().
            mWorkerHandler = new Handler(getLooper());
        }



    }
    /**
     * Polls the service until devicestatus is cleared or a newer worker replaces this one.
     * PHONE_ONLINE shows "Online" and waits 15 s, PHONE_BUSY shows "Busy" and waits 5 s,
     * NOT_CONNECTED_INTERNET shows "Offline - No internet" and waits 1 s. Any other value posts
     * nothing and waits 1 s.
     */
    private final Runnable updateStatus=new Runnable()
    {
        @Override
        public void run() {
            while(devicestatus && Thread.currentThread()==mWorkerThread){
                // When the service is not running or not yet bound, the loop posts "Offline" and
                // checks again.
                if(Global.isService_running){


                    Log.v("UPGRADE","service running");
                    if (service != null) {
                        Log.v(THISFILE,"service!= null");
                        Integer status=service.isdeviceonline();
                        Log.v(THISFILE,"device status as "+status);

                        if(status==Callstatus.PHONE_ONLINE){
                            Log.v(THISFILE,"device is online");
                            Log.v("UPGRADE","deviceonline");
                            sendMessage("Online","updateStatus");
                            try {
                                Thread.sleep(15000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }//Status=4
                        else if (status==Callstatus.PHONE_BUSY){
                            Log.v(THISFILE, "status busy ");
                            sendMessage("Busy","updateStatus");
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.v("UPGRADE","device Busy");
                        }//status=6
                        else if (status==Callstatus.NOT_CONNECTED_INTERNET){
                            Log.v(THISFILE, "offline-no internet");
                            // This text starts with "Offline", so the handler shows it in red.
                            sendMessage("Offline - No internet","updateStatus");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.v("UPGRADE","device offline");

                        }//status=0
                        else {
                            Log.v(THISFILE, "no condition check here");
                            Log.v(THISFILE, "service value as "+service);

                            try {
                                Thread.sleep(1000);
                                Log.v("UPGRADE","sleeping for 1 seconds");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }//else
                    }//service!=null
                    else{
                        Log.v(THISFILE, "service object is null");
                        // Plain "Offline" also turns the heading red in the handler.
                        sendMessage("Offline", "updateStatus");

                    }//service==null
                }else{
                    Log.v(THISFILE,"service is not running");
                    sendMessage("Offline","updateStatus");
                }//with else service running
            }//whileisdevice status true
        }//update status runnable functionn
    };



	/**
	 * Sends the token registration request. onPreExecute runs on the UI thread and builds str_url
	 * from FCM_Token, the stored Codekey, uniqueID and oldcode. doInBackground performs the GET on
	 * a background thread and records the server's answer in the "prefs" file, and onPostExecute
	 * stores the result, which is always null.
	 */
	class BackgroundTask extends AsyncTask<Void,Void,String> {
        String json_url;

        @Override
        protected void onPreExecute() {
            Log.d("progress","onPreExecute");
            token=getApplicationContext().getSharedPreferences(codefilename,Context.MODE_PRIVATE);
            Log.d("Call_history","token as "+token);
            // Replaces the country code read in onCreate; the value is "No id" when no Codekey is
            // stored.
            existingcode=token.getString("Codekey","No id");
            Log.d("Call_history","code as "+existingcode);
            json_url="https://app-backend.example/callhistory_database.php?code="+existingcode;
            Log.d("Call_history","url as "+json_url);


            // Values are concatenated without URL encoding, and a null field such as oldcode
            // appears as the text "null".
            str_url = "https://app-backend.example/Get_FCM_Token.php?token=" + FCM_Token + "&code=" + existingcode+"&Build_Id="+uniqueID+"&oldcode="+oldcode;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                Log.v("progress", "doInBackground");
                URL url = new URL(str_url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                InputStream is = con.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                StringBuilder stringBuilder = new StringBuilder();
                // Lines are joined without separators, so a body "1\n" becomes "1", and trimming
                // removes surrounding whitespace before the comparison.
                while ((jsonstring = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonstring);

                }
                response=stringBuilder.toString().trim();
                // "1" requests the token again, which can start another BackgroundTask while
                // "first" is still true. "0" stores "first" as false, so later token callbacks
                // skip that request, and any other body changes nothing.
                if(response.equals("1")){
                    Log.v("this", "First " + response);

                    Get_First_Fcm_Token();
                }
                else if(response.equals("0")){
                    Log.v("this", "Second " + response);

                    SharedPreferences change_value=getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=change_value.edit();
                    editor.putBoolean("first",false);
                    editor.apply();
                }
               bufferedReader.close();
                is.close();
                con.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // myValue returns its argument unchanged, and that return value is discarded.
            myJSON = result;
            myValue(myJSON);
            Log.d("progress","onPostExecute "+myJSON);
            Log.d("progress","onPostExecute");
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.d("progress","onProgressExecute");
            super.onProgressUpdate(values);
        }
    }
    private String myValue(String result)
    {

        return result;
    }
    private static String myJSON;
    /**
     * Requests the Firebase instance ID asynchronously; the listener runs on the main thread. On
     * failure it logs and stops. On success it stores the token, then starts BackgroundTask when
     * the "first" preference is true or absent, and starts another one when oldcode is non-empty,
     * so when both hold two requests are sent.
     */
    private void Get_First_Fcm_Token(){
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.d("Constraints", "getinstaceFailed", task.getException());
                    return;
                }
                // Get new Instance ID token
                 FCM_Token = task.getResult().getToken();
                SharedPreferences pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                Boolean first = pref.getBoolean("first", true);
                if (first) {
                    Log.v("this", "First inside " + first);
                     new Home.BackgroundTask().execute();

                }
                // TextUtils.isEmpty is true for both null and "", so when no old code is stored
                // this request is skipped.
                if (!TextUtils.isEmpty(oldcode)) {
                    Log.v("this", "second inside" + oldcode);
                    new Home.BackgroundTask().execute();
                }
            }
        });
    }

}
