/*
 * Keeps one Twilio client device online using a capability token cached in SharedPreferences, and
 * tracks other clients' presence. The constructor or onInitialized leads to initDevice, which
 * reuses the stored token while it is fresh. When the token is old or missing, initDevice fetches
 * a new one from tokenurl on an AsyncTask, stores it with its creation time, and then calls
 * createorupdatedevice. Later calls to reinitdevice, connect and disconnect go through the same
 * shared device and connection fields. The listener callbacks restart TwilioService when listening
 * stops, and keep the shared Global.available list and a presence broadcast in step.
 */
package com.dorvovo.twilioid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.twilio.client.Connection;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class twiliodevice implements Twilio.InitListener, DeviceListener {

    /**
     * Base URL for the token request; initDevice and reinitdevice append the encoded code, then
     * the name, id, version and app code parameters.
     */
    String tokenurl = "https://auth.example/auth.php?code=";
    Device device;
    /**
     * Assigned nowhere here; connect takes the number to dial as its argument instead.
     */
    String numbertodial = null;
    /**
     * The SharedPreferences fields are reassigned by the getters and the token task on each use,
     * so they only hold the last file opened.
     */
    SharedPreferences code;
    SharedPreferences identifier;
    SharedPreferences name;
    /**
     * Written by the background token task and read back in the same task right after, so it holds
     * the last server response line, or null after a failed request.
     */
    String newToken;
    SharedPreferences creationtime;
    SharedPreferences token;

    Context mycontext;

    Long tokencreationtime;
    /**
     * Preference file names; each file holds a single key (Codekey, Myid, timekey, tokenkey,
     * Myname, start_service) read by the getters below.
     */
    String codefilename = "codestore";
    String idfilename = "idstore";
    String timefilename = "timestore";
    String tokenfilename = "tokenstore";
    String namefilename = "namestore";
    String servicestatusfile = "servicestatusfile";
    String THISFILE = "twiliodevice";

    SharedPreferences servicerunning;

    /**
     * The connection from the latest successful connect call; disconnect and finalize act only on
     * this one.
     */
    Connection connection;
    myconnectionlistener currentlistener;

    private getdataasynctask getidasynctask;
    /**
     * Action of the broadcast sent after every presence event, whether or not the available list
     * changed.
     */
    String onPresence_change = "com.dorvovo.Twilioid.presencechange";

    /**
     * Either the SDK is already initialized and the device is set up at once, or initialization is
     * started and onInitialized later calls initDevice.
     */
    public twiliodevice(Context context) {
        Log.d("device_online", "twiliodevice(Context context)");
        mycontext = context;
        if (Twilio.isInitialized()) {
            Log.d("device_online", "(Twilio.isInitialized())");
            {

                Log.d("ProjectFlow", "twiliodevice");

                Log.v(THISFILE, "isinitialized");


                initDevice();
            }
        } else {
            Log.d("device_online", "(Twilio.isInitialized()) else part ");

            Log.v(THISFILE, "initialize");
            try {
                Twilio.initialize(context, this /* Twilio.InitListener */);
            } catch (Exception e) {
                // Initialization failures are only logged, so device stays null and connect
                // returns 0 until healthcheck or reinitdevice succeeds.
                Log.v(THISFILE, "caught exception" + e);
            }
        }
    }

    public void shutdown() {
        Log.d("device_online", " shutdown() ");
        Twilio.shutdown();
    }

    /**
     * Starts SDK initialization again if needed, then blocks whichever thread called it for five
     * seconds whether or not it reinitialized.
     */
    public void healthcheck() {
        Log.d("device_online", "  healthcheck() ");

        Log.v(THISFILE, "Inside healthcheck");
        if (!Twilio.isInitialized()) {
            Log.d("device_online", "  !Twilio.isInitialized() ");

            Log.v(THISFILE, "reinitialize");

            Twilio.initialize(mycontext, this);
        } else {
            Log.d("device_online", "  !Twilio.isInitialized() else ");


            Log.v(THISFILE, "twilio isinitialized");
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onInitialized() {
        Log.d("device_online", " twilioidevice onInitialized() ");

        Log.v(THISFILE, "Twilio SDK is ready");

        initDevice();
    }

    public void initDevice() {
        Log.d("device_online", "twiliodevice initDevice()");

        Log.v(THISFILE, "initdevice");
        // An old token has already been cleared by istokenold, so a new one must be fetched before
        // any device call; a fresh one is used directly.
        if (istokenold()) {
            Log.d("device_online", "twiliodevice istokenold()");

            String tocallcode = getcode();
            String myname = getname();
            String myid = getid();

            // The request is sent only when a code and an id were stored, since the 'No ...'
            // strings are the getters' defaults for missing values; initDevice also needs a stored
            // name.
            if (tocallcode != "No code" && myid != "No id") {
                if (myname != "No name") {
                    Log.d("device_online", "twiliodevice existingname!=no name");

                    // The code, client name, id, version and app code are all sent as query
                    // parameters on the token URL, the stored values URL-encoded.
                    String tocallurl = tokenurl + Uri.encode(tocallcode) + "&clientName=" + Uri.encode(myname)+"&id="+Uri.encode(myid)+"&version="+Global.version+"&appcode=10";
                    Log.v(THISFILE, "from init device url " + tocallurl);
                    startasynctask(tocallurl);

                }
            } else
                Log.v(THISFILE, "no code or id empty");


        } else {
            createorupdatedevice(this);

        }

    }

    /**
     * Each call makes a new task, because an AsyncTask instance can be executed only once.
     */
    private void startasynctask(String tocallurl) {
        Log.d("device_online", "twiliodevice startasynctask(String url)");

        Log.v(THISFILE, "startasynctask");
        getidasynctask = new getdataasynctask(this, mycontext);
        getidasynctask.execute(tocallurl);
    }

    /**
     * Returns 1 when the SDK hands back a connection and 0 when there is no device or connect
     * returns null; the PhoneNumber and Type entries travel as connect parameters.
     */
    public Integer connect(String tocallridnumber, String type) {

        Log.d("callinf_flow", "connet() twilioi service ");
        // A fresh listener per call, so events from an earlier connection go to that connection's
        // own listener.
        currentlistener = new myconnectionlistener(mycontext);
        Log.v(THISFILE, "in connect");
        Log.v(THISFILE, "conneting to number " + tocallridnumber + " Type " + type);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("PhoneNumber", tocallridnumber);
        parameters.put("Type", type);
        if (device != null) {


            Log.v(THISFILE, "in connect device !=null");
            Log.v(THISFILE, " object device " + device.toString());
            connection = device.connect(parameters, currentlistener);
            if (connection != null) {
                return 1;
            } else {
                Log.v(THISFILE, "in connect connection ==null");
                Log.v(THISFILE, "device state" + device.getState());

            }
        } else Log.v("Twiliodevice", "device = null");


        return 0;
    }

    @Override
    public void onError(Exception exception) {
        Log.e(THISFILE,
                "Twilio SDK couldn't start: " + exception.getLocalizedMessage());
    }

    public void disconnect() {
        Log.d("device_online", "disconnect");

        Log.v(THISFILE, "in disconnect");
        // The field is cleared afterwards, so a second call, or the later finalize, does not
        // disconnect the same connection again.
        if (connection != null) {
            Log.d("device_online", "connection not null");

            Log.v(THISFILE, "in disconnect connection!=null");

            connection.disconnect();
            connection = null;

        }
    }

    @Override
    protected void finalize() {

        Log.v(THISFILE, "in finalize");
        if (connection != null)
            connection.disconnect();
        if (device != null)
            device.release();
    }

    public void cleanup() {

        Log.v(THISFILE, "in cleanup");

        finalize();

    }

    @Override
    public void onStartListening(Device device) {
        Log.v(THISFILE, "Device is now listening for incoming connections");
    }

    @Override
    public void onStopListening(Device device) {
        Log.d("device_online", "device stop listening");

        Log.v(THISFILE,
                "Device is no longer listening for incoming connections");


        // The service is restarted only when start_service is stored as true; if the key was never
        // stored this callback does nothing, because the default is false.
        servicerunning = mycontext.getSharedPreferences(servicestatusfile, Context.MODE_PRIVATE);
        Boolean bstatus = servicerunning.getBoolean("start_service", false);
        if (bstatus) {
            Log.d("device_online", "twilio device service status true");
            Intent i = new Intent("com.example.android.apis.FOREGROUND");
            i.setClass(mycontext, TwilioService.class);
            // Make sure the service is started.
            mycontext.startService(i);

        } else {
            Log.d("device_online", "twilio device service status false");
        }
    }

    @Override
    public void onStopListening(Device device, int errorCode, String errorMessage) {
        Log.d("device_online ", "stop listening with onStopListening");

        Log.v(THISFILE,
                "Device is no longer listening for incoming connections due to error "
                        + errorCode + ": " + errorMessage);

        servicerunning = mycontext.getSharedPreferences(servicestatusfile, Context.MODE_PRIVATE);
        // Unlike the plain stop callback, a missing start_service key defaults to true here, so a
        // stop caused by an error restarts TwilioService unless the flag was stored as false.
        Boolean bstatus = servicerunning.getBoolean("start_service", true);
        if (bstatus) {
            Log.v(THISFILE, "starting service");
            Intent i = new Intent("com.example.android.apis.FOREGROUND");
            i.setClass(mycontext, TwilioService.class);
            // Make sure the service is started.
            mycontext.startService(i);

        }
    }


    @Override
    public boolean receivePresenceEvents(Device device) {
        // Returning true makes the SDK deliver the onPresenceChanged events that fill
        // Global.available.
        return true;
    }

    @Override
    public void onPresenceChanged(Device device, PresenceEvent incomingPresenceEvent) {


        // Global.available holds names of other available clients: the contains check keeps out
        // duplicates, and the own name, built as id_name such as 42_alice, is never added.
        if (incomingPresenceEvent.isAvailable()) {
            Log.v(THISFILE, "onPresencechanged getname " + incomingPresenceEvent.getName());
            Log.v(THISFILE, "is available = true");
            if (Global.available.contains(incomingPresenceEvent.getName())) {

            } else {
                String myname = getid() + "_" + getname();
                Log.v(THISFILE, "is available = true  inPresenceEvent.getName()=" + incomingPresenceEvent.getName() + " myname=" + myname);
                if (!incomingPresenceEvent.getName().equals(myname))
                    Global.available.add(incomingPresenceEvent.getName());

            }
        } else {
            // Unavailable clients are removed only if listed; for a name not in the list this
            // branch changes nothing.
            Log.v(THISFILE, "is available = false");
            if (Global.available.contains(incomingPresenceEvent.getName()))
                Global.available.remove(incomingPresenceEvent.getName());

        }
        Intent in = new Intent(onPresence_change);

        mycontext.sendBroadcast(in);


    }

    /**
     * Returns the shared list itself, so later presence events change what the caller holds.
     */
    public ArrayList<String> getavailable() {
        return Global.available;
    }

    public void reinitdevice() {
        Log.d("device_online", "reinintdevice()");
        Log.v(THISFILE, "reinit() ");
        // Same flow as initDevice, except the token request is sent without first checking for a
        // stored name.
        if (istokenold()) {
            String tocallcode = getcode();
            String myid = getid();
            String myname = getname();
            Log.v(THISFILE, "reinit() istokenold() ||gettoken().equals(No token)");


            if (tocallcode != "No code" && myid != "No id") {
                String tocallurl = tokenurl + Uri.encode(tocallcode) + "&clientName=" + Uri.encode(myname)+"&id="+Uri.encode(myid)+"&version="+Global.version+"&appcode=10";
                Log.v(THISFILE, "url " + tocallurl);
                startasynctask(tocallurl);
            }

        } else {
            Log.v(THISFILE, "create new device using old token");
            createorupdatedevice(this);
        }

    }


    /**
     * Always returns 1; the background token task passes this back as its result.
     */
    public Integer createorupdatedevice(twiliodevice phoneobjectparam) {

        Log.v(THISFILE, "createdevice");
        // Any state other than READY or BUSY, including no device, gets a new device or the
        // current token and a new listen() call. A READY or BUSY device keeps its connection and
        // only gets the current token.
        if (deviceoffline() == 0) {
            Log.d("home_check_msg", "device is offline");
            Log.v(THISFILE, "createdevice deviceoffline is true");
            if (device == null) {
                Log.d("device_online", "create device");
                Log.d("home_check_msg", "device==null");
                device = Twilio.createDevice(gettoken(), phoneobjectparam);


            } else {
                Log.d("device_online", "device listen");
                Log.d("home_check_msg", "listen for decice");
                Log.v(THISFILE, "device.listen()");
                device.updateCapabilityToken(gettoken());
                device.listen();
            }
            if (device != null) {
                Log.d("home_check_msg", "device is online");
                Log.v(THISFILE, "in createdevice device !=null");
                Log.v(THISFILE, " object device " + device.toString());
                //Create a PendingIntent for Device.ACTION_INCOMING_CONNECTION events.
                Intent capabilityIntent = new Intent(mycontext, TwilioService.class);
                // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one
                // PendingIntent to TwilioService instead of piling up new ones.
                PendingIntent pendingIntent = PendingIntent.getService(mycontext, 0, capabilityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                //Set the PendingCapabilityIntent to the Device.
                device.setIncomingIntent(pendingIntent);
            }
        } else {
            // Reached only for states 1 or 2, which deviceoffline returns only for a non-null
            // device.
            device.updateCapabilityToken(gettoken());

        }

        return 1;

    }



    // 1 = ready, 2 = busy, 0 = missing or in any other state
    public Integer deviceoffline() {
        Log.v(THISFILE, "deviceoffline()");
        if (device != null) {
            if (device.getState() == Device.State.READY) {
                Log.v(THISFILE, " device Ready");
                return 1;
            } else if (device.getState() == Device.State.BUSY)
                return 2;

        }
        else
        {
            Log.d("device_online", "device is offline");
        }

        return 0;

    }

    // A stored token older than 0.9 hours is cleared and counted as old
    public boolean istokenold() {
        Log.v(THISFILE, "istokenold()");
        // Age is in hours: a token stored 3,600,000 ms ago gives 1.0, which is over 0.90, so it is
        // cleared and true returned; one stored 1,800,000 ms ago gives 0.5 and is kept.
        double diff = 0;
        Long currenttime = System.currentTimeMillis();
        Long tokenstoredtime = getcreationtime();
        Long diffinlong = currenttime - tokenstoredtime;

        diff = (diffinlong.longValue()) / 3600000.00;
        // With no stored token the age is never checked and the result is true, so a token fetch
        // follows either way.
        if (gettoken().equals("No token") == false) {

            if (diff > 0.90) {
                token = mycontext.getSharedPreferences(tokenfilename, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = token.edit();
                editor.putString("tokenkey", "No token");
                editor.commit();
                Log.v(THISFILE, "diff>10 ");
                Log.v(THISFILE, " istokenold ereturning true");
                return true;
            }

            Log.v(THISFILE, " istokenold ereturning false");
            return false;

        }
        Log.v(THISFILE, "istokenold()=No Token");
        return true;
    }

    public String getcode() {

        Log.v(THISFILE, "phone get code");
        code = mycontext.getSharedPreferences(codefilename, Context.MODE_PRIVATE);

        return code.getString("Codekey", "No code");
    }

    public Long getcreationtime() {

        // The default 10000000 ms is long past, so without a stored time any stored token counts
        // as old.
        return mycontext.getSharedPreferences(timefilename, Context.MODE_PRIVATE).getLong("timekey", 10000000);

    }

    public String gettoken() {
        // 'No token' is the marker for an absent or expired token; istokenold writes it back on
        // expiry.
        String gettoken=mycontext.getSharedPreferences(tokenfilename, Context.MODE_PRIVATE).getString("tokenkey", "No token");
        Log.d("device_online", "get Token key, present: "+!gettoken.equals("No token"));

        return gettoken;

    }

    public String getid() {

        Log.v(THISFILE, "phone get id");
        identifier = mycontext.getSharedPreferences(idfilename, Context.MODE_PRIVATE);
        return identifier.getString("Myid", "No id");

    }

    public String getname() {
        name = mycontext.getSharedPreferences(namefilename, Context.MODE_PRIVATE);
        return name.getString("Myname", "No name");
    }

    /**
     * Fetches a token off the main thread, stores it with its creation time, and brings the device
     * online from the worker thread.
     */
    private class getdataasynctask extends AsyncTask<String, String, Integer> {
        Context context;

        @Override
        protected void onProgressUpdate(String... progress) {

            if (progress[0] != null) {
                Toast.makeText(context, progress[0], Toast.LENGTH_SHORT).show();
            }
        }

        twiliodevice phone = null;

        getdataasynctask(twiliodevice phone, Context tc) {
            this.phone = phone;
            context = tc;
        }


        @Override
        protected Integer doInBackground(String... urls) {


            int statusCode = 0;
            try {

                // Only the first line of the response body is read and kept as the whole reply.
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
              //getting newToken
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String jsonString = reader.readLine();
                reader.close();
                conn.disconnect();
                newToken = jsonString;
            } catch (Exception ex) {

                // Any network or read failure leaves newToken null, so the task returns 0 without
                // touching stored values.
                Log.d("device_exception", "as "+ex.getMessage());
                newToken = null;

            }

            if (newToken != null) {

                Log.v(THISFILE, "Token received");
                // The literal reply 'Error' means the server refused the code: the user sees a
                // toast and nothing is stored.
                if (newToken.equals("Error")) {
                    String istatus = "Enter correct code";
                    publishProgress(istatus);
                    return statusCode = 0;

                } else if(newToken.startsWith("eyJ0eXAiOiJ")){
                    Log.d("device_online", "token starts with ey....");
                    token = mycontext.getSharedPreferences(tokenfilename, Context.MODE_PRIVATE);

                    SharedPreferences.Editor tokenwriter = token.edit();
                    tokenwriter.putString("tokenkey", newToken);
                    tokenwriter.commit();
                    // The time is saved with the token so that istokenold can measure its age from
                    // the moment of receipt.
                    tokencreationtime = System.currentTimeMillis();
                    creationtime = mycontext.getSharedPreferences(timefilename, Context.MODE_PRIVATE);
                    SharedPreferences.Editor creationtimewriter = creationtime.edit();
                    creationtimewriter.putLong("timekey", tokencreationtime);
                    creationtimewriter.commit();

                    // Runs on the worker thread, so device creation or listen happens off the main
                    // thread.
                    statusCode = createorupdatedevice(phone);
                }




            }


            return statusCode;
        }
    }


}
