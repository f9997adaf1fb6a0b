/*
 * Lets a user enter a code, checks it against a server over HTTP, and on success stores the code
 * and the returned id, starts TwilioService and moves on to Conf. onCreate asks for eight runtime
 * permissions on API 23 and later, warns when offline, copies any "from" and "Phonenumber" extras,
 * and pre-fills the code field from the codestore preferences. The sign-in button calls getcode,
 * which disables the button and runs getdataasynctask. That task reads the first response line on
 * a worker thread. onPostExecute then either shows an error and re-enables the button, or writes
 * several preference files, forwards the saved extras to Conf and closes this screen.
 */
package com.dorvovo.twilioid;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Welcome extends Activity {

    /**
     * Request code that onRequestPermissionsResult matches against the batch sent by
     * getPermissionToRecordAudio.
     */
    private int REQUEST_CODE = 123;

    String THISFILE = "Welcome";

    TextView messageview;
    SharedPreferences name;
    SharedPreferences token;
    SharedPreferences home_activity;
    SharedPreferences code;
    EditText enteredcode;
    /**
     * Names of preference files, each written here under a single key: Codekey in codestore, Myid
     * in idstore, Myname in namestore and tokenkey in tokenstore.
     */
    String codefilename = "codestore";
    SharedPreferences identifier;
    String idfilename = "idstore";
    /**
     * Progress dialog shown during a lookup; onPostExecute and onDestroy dismiss it and re-enable
     * the sign-in button.
     */
    private ProgressDialog pd;
    String from = null;
    private getdataasynctask myasynctask;
    /**
     * First line of the server reply, written by doInBackground on the worker thread and checked
     * there for null and "0".
     */
    String id = null;
    String message;
    String currentservercode;
    String namefilename = "namestore";
    String tokenfilename = "tokenstore";
    /**
     * Base lookup address; getcode appends the URI-encoded code as the query value.
     */
    String phoneidentifierurl = "https://callcenter.example/getinstance.php?code=";

    /**
     * Caller number from the launching or a later intent, passed on to Conf after a successful
     * lookup.
     */
    String Phonenumber = null;
    @Override

    //Request permission to record the user - required for API 23 and onward
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // if request is cancelled, the result arrays are empty
        if( requestCode == REQUEST_CODE ) {

            // Passes only when all eight permissions requested in getPermissionToRecordAudio come
            // back granted; a cancelled request gives empty arrays, fails the length test and so
            // also ends the app.
            if( grantResults.length == 8
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED
                    && grantResults[3] == PackageManager.PERMISSION_GRANTED
                    && grantResults[4] == PackageManager.PERMISSION_GRANTED
                    && grantResults[5] == PackageManager.PERMISSION_GRANTED
                    && grantResults[6] == PackageManager.PERMISSION_GRANTED 
                    && grantResults[7] == PackageManager.PERMISSION_GRANTED ) {
                Log.d("ProjectFlow","Permission granded when access this application");
             } else {
                Toast.makeText(this,"You must give permissions to use this app. App is exiting.",
                        Toast.LENGTH_SHORT).show();
                // Closes this activity and the ones below it in the same task, so the app cannot
                // be used without the permissions.
                finishAffinity();
            }

            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        Log.d("ProjectFlow","Welcome");

            setContentView(R.layout.activity_welcome);

            // Runtime permission requests exist only from API 23; earlier versions grant them at
            // install time.
            if( Build.VERSION.SDK_INT >= 23 ) {
                getPermissionToRecordAudio();
            }

            messageview = (TextView) findViewById(R.id.TV_connectedtonet);

            TextView helplinklink=(TextView) findViewById(R.id.helplink);
            // Colours the status text red and shows a toast when offline; onResume repeats only
            // the toast on every return to the screen.
            ConnectedToInternet connected=new ConnectedToInternet(this);
            if(!connected.getInternetStatus())
            {
                messageview.setTextColor(Color.RED);
                Toast.makeText(this,"Not connected to internet",Toast.LENGTH_SHORT).show();
            }

        if (getIntent() != null) {

            // Each extra is copied into a field and then removed from the launching intent, so it
            // is held until the jump to Conf.
            if (getIntent().getStringExtra("from") != null) {
                from = getIntent().getStringExtra("from");
                getIntent().removeExtra("from");
            }
            if (getIntent().getStringExtra("Phonenumber") != null) {
                Phonenumber = getIntent().getStringExtra("Phonenumber");
                getIntent().removeExtra("Phonenumber");
            }
        }

            //check code stored
            code = getApplicationContext().getSharedPreferences(codefilename, MODE_PRIVATE);

            // "No code" is the fallback returned when nothing has been stored under Codekey.
            String CODEKEY = code.getString("Codekey", "No code");

            // Branch for a stored code: it fills the input, is kept in olcode so a later
            // successful lookup can save it as the previous code, and is written to the
            // home_activity preferences.
            if (CODEKEY != "No code") {
                Log.v(" Welcome","existing code");
                enteredcode = (EditText) findViewById(R.id.ET_Code);
                enteredcode.setText(CODEKEY);

                olcode= CODEKEY;

                home_activity=getSharedPreferences("home_activity",MODE_PRIVATE);
                home_activity.edit().putString("home_activity", CODEKEY).commit();

                } else {
                Log.v("Welcome","code empty");
            }
        }

    /**
     * Asks for all eight permissions at once if any one is missing, so the result reaches
     * onRequestPermissionsResult with eight entries in this order.
     */
    private void getPermissionToRecordAudio() {
        // Check if user has given permission to record audio
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ) {

            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                                            Manifest.permission.ACCESS_NETWORK_STATE,
                                            Manifest.permission.READ_PHONE_STATE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_CONTACTS,
                                            Manifest.permission.WRITE_CONTACTS},
                        REQUEST_CODE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.v("welcome","onnewintent getting phonenumber");
        // Phonenumber is assigned before the null test, so a new intent without the extra sets the
        // field to null rather than keeping the earlier number.
        if ((Phonenumber = intent.getStringExtra("Phonenumber")) == null) {
            Log.v("welcome","on new intentphonenumber is null");

            return;
        } else {
            intent.removeExtra("Phonenumber");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only warns; nothing here blocks the sign-in button when offline.
        ConnectedToInternet connected=new ConnectedToInternet(this);
        if(!connected.getInternetStatus())
        {
            Toast.makeText(this,"Not connected to internet",Toast.LENGTH_SHORT).show();
        }

    }
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.welcome, menu);
            return true;
        }

    //get code
    public void getcode(View view) {
        // Called from the sign-in button; the button stays disabled from here until onPostExecute
        // or onDestroy re-enables it, except when the field is empty.
        Log.d("welcome","getcode");

        enteredcode = (EditText) findViewById(R.id.ET_Code);
        currentservercode = enteredcode.getText().toString();

        Button buttonsignin = (Button) findViewById(R.id.Button_signIn);
        buttonsignin.setEnabled(false);
        if (TextUtils.isEmpty(currentservercode)) {
            CharSequence text = "please enter a code";
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            toast.show();
            buttonsignin.setEnabled(true);

        } else {

            // Uri.encode escapes the code so spaces or reserved characters cannot alter the query,
            // e.g. a code "ab 1" is sent as "ab%201".
            startasynctask(phoneidentifierurl + Uri.encode(currentservercode));
        }
    }

    /**
     * Static, so it is shared by every instance; set only when onCreate finds a stored code,
     * otherwise it stays null or keeps an earlier value.
     */
    static String olcode;

    //application code received, request to asynctask to fetch user extension
    private void startasynctask(String urlpassed) {
        Log.d("welcome","startasynctask");

        // A new task is built per request because an AsyncTask instance can be executed only once.
        myasynctask = new getdataasynctask(this);
        myasynctask.execute(urlpassed);



    }


    /**
     * Runs the code lookup: doInBackground yields the reply line, "0" or "connection error", and
     * onPostExecute acts on that value on the main thread.
     */
    private class getdataasynctask extends AsyncTask<String, String, String> {
        Context context;

        getdataasynctask(Context context) {
            this.context = context;

        }

        //show processing when fetching extensionnumber
        @Override
        protected void onPreExecute() {
            Log.d("welcome","onPreExecute()");

            // Not cancelable, so the user cannot leave the wait or submit again until the task
            // finishes.
            pd = new ProgressDialog(context);
            pd.setTitle("Processing...");
            pd.setMessage("Please wait.");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }

        @Override
        protected String doInBackground(String... url) {
            Log.d("welcome","doInBackground()");

            // Create a URL for the desired page
            try {
                Log.d("delete_history","Ion request result started url  is :"+url[0]);

                URL sourceURL = new URL(url[0]);

                HttpURLConnection connection = (HttpURLConnection) sourceURL.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Only the first line is read; any further lines in the body are ignored.
                id = in.readLine();
                in.close();
                connection.disconnect();
                Log.d("UPGRADE","value is "+id);
            } catch (Exception e) {
                // Any failure to build the URL, connect or read gives the same result as a reply
                // with no line.
                return "connection error";
            }

            // an empty response carries no id
            if (id == null) {
                return "connection error";
            }

            // "0" is the server's answer for a code it does not accept; onPostExecute shows
            // "Entered code not correct" for it.
            if (id.equals("0")) {
                // publishProgress carries the message field, and onProgressUpdate shows it only
                // when it is not null.
                String[] parts = new String[1];
                parts[0] = message;
                 publishProgress(parts);
                 return "0";

            } else {
                Log.v("Welcome","new code  id received from http in do in background id= "+id);
                return id;
            }
        }

        @Override
        protected void onProgressUpdate(String[] message) {

            // A null entry is skipped, so no empty toast is shown.
            if (message[0] != null)
                Toast.makeText(getApplicationContext(), message[0], Toast.LENGTH_SHORT).show();
        }

        //RECEIVED the user extension from the application code
        @Override
        protected void onPostExecute(String result) {
            Log.d("delete_history","received connection as "+result);

                // pd is created in onPreExecute, so this normally holds and the button becomes
                // usable again for a retry after any result.
                if (pd != null) {
                    Log.d("welcome","onPostExecute");

                    pd.dismiss();
                    Button buttonsignin = (Button) findViewById(R.id.Button_signIn);
                    buttonsignin.setEnabled(true);
                }
                // The three outcomes are checked in order: network failure, rejected code, and
                // anything else taken as the id.
                if (result.equals("connection error")) {
                    Log.v("welcome","onpost execute received=connection error");
                    messageview = (TextView) findViewById(R.id.TV_connectedtonet);
                    messageview.setTextColor(Color.RED);
                    messageview.setText("Could not contact server. Please check network connection and re-try");
                } else if (result == "0") {
                    Log.v("welcome","onpost execute received==0");
                    messageview = (TextView) findViewById(R.id.TV_connectedtonet);
                    messageview.setTextColor(Color.RED);
                    messageview.setText("Entered code not correct");

                } else {
                    //not 0
                    Log.v("welcome","onpost execute received!=0");
                    Log.d("welcome","change next page");
                    // Saves the code that was stored before this sign-in under the oldcode
                    // preferences.
                    SharedPreferences oldcodepref = getSharedPreferences("oldcode",MODE_PRIVATE);
                    oldcodepref.edit().putString("code", olcode).apply();

                    //clear token on code change
                    //store token
                    token = getApplicationContext().getSharedPreferences(tokenfilename, MODE_PRIVATE);

                    SharedPreferences.Editor commit_token = token.edit();
                    commit_token.putString("tokenkey", "No token");
                    commit_token.commit();


                    Log.v("welcome",currentservercode);

                    //store code
                    Log.d("update_code","code as "+currentservercode);

                    code = getApplicationContext().getSharedPreferences(codefilename, MODE_PRIVATE);

                    SharedPreferences.Editor commit_code = code.edit();

                    // Overwrites Codekey, so the next onCreate pre-fills this newly accepted code.
                    commit_code.putString("Codekey", currentservercode);
                    commit_code.commit();
                    //end of store code


                    //store instanceid/Myid
                    identifier = getApplicationContext().getSharedPreferences(idfilename, MODE_PRIVATE);

                    SharedPreferences.Editor commit = identifier.edit();

                    // The reply line becomes the id and the user name is built from it, e.g. reply
                    // "42" stores Myid "42" and Myname "extn42".
                    commit.putString("Myid", result);
                    commit.commit();
                    //end of store id

                    String usname = "extn" + result;

                    //store username
                    name = getApplicationContext().getSharedPreferences(namefilename, MODE_PRIVATE);

                    SharedPreferences.Editor commit_name = name.edit();
                    commit_name.putString("Myname", usname);
                    commit_name.commit();
                    //end of store user name

                    //run service after downloading
                    Log.d("welcome","foreground service");
                    Context context = getApplicationContext();
                    // The service is started before the screen changes, with an action and a
                    // "from" extra telling it the start came from this activity.
                    Intent intent = new Intent(context, TwilioService.class);

                    intent.setAction("com.example.android.apis.FOREGROUND");
                    intent.putExtra("from","welcome");
                    Log.v(THISFILE,"starting service from welcome");
                    startService(intent);

                    //end of run service

                    final String code_send = enteredcode.getText().toString();

                    // Forwards the caller details captured in onCreate or onNewIntent together
                    // with the code from the field; finish then removes this screen so Back does
                    // not return to it.
                    Intent myIntent2=new Intent(Welcome.this,Conf.class);
                    myIntent2.putExtra("from",from);
                    myIntent2.putExtra("Phonenumber",Phonenumber);
                    myIntent2.putExtra("code_intent",code_send); //Optional parameters
                    myIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Welcome.this.startActivity(myIntent2);
                    Welcome.this.finish();

                }

            }

    }

    /**
     * Click handler that opens a fixed video address in whatever app handles ACTION_VIEW for it.
     */
    public void Openvideo(View view)
    {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=DGLwL5s2GNU"));
        startActivity(i);

    }
    @Override
    protected void onDestroy() {
        Log.d("welcome", "onDestroy()");
        // Dismisses a dialog still showing if the activity is destroyed while a lookup is running.
        if (pd != null) {
            pd.dismiss();
            Button buttonsignin = (Button) findViewById(R.id.Button_signIn);
            buttonsignin.setEnabled(true);
        }
        super.onDestroy();

    }
}
