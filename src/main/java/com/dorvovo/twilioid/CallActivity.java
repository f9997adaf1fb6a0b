/*
 * Runs the call-history screen: a dial field, a contact picker and a list of past calls, with
 * calls placed through a bound TwilioService. onCreate binds the service, records any
 * incoming-call outcome left in shared preferences and shows rows already held by
 * DBHelperForContacts. It then starts BackgroundTask, which asks a server for history by code
 * (plus the last saved timestamp once one exists) and stores the reply in the database. Each list
 * refresh reads rows from the database, passes them through set_number for contact names and then
 * ShowListView, which adds relative times and arrow icons through set_time. The handlers share
 * existingcode, personList and the "timestamp" preference, so their order matters.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Every list refresh replaces personList and builds a new adapter from it, so personList always
 * backs what the list shows.
 */
public class CallActivity extends Activity {
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;
    private static final int SNACKBAR_DURATION = 4000;
    private static final String TAG_DATE = "date";
    private static final String TAG_DURATION = "duration";
    private static final String TAG_NAME = "name";
    private static final String TAG_NUM = "number";
    private static final String TAG_NUM_MAIN = "mobile_number";
    private static final String TAG_RESOURCE = "resourse";
    private static final String TAG_RESULTS = "result";
    private static final String TAG_SPACE = "";
    private static final String TAG_STATUS = "status";
    private static final String TAG_TIME = "time";
    private static final String TAG_TIMESTAMP = "timestamp";
    private static final String TAG_TIMESTAMP_TODAY = "timestamp_today";
    String THISFILE = "CallActivity";
    /**
     * Length of the country code placed in the dial field, used to put the cursor after it.
     */
    int code_length = 0;
    String  Phonenumber = null;
    Uri data = null;
    String dialed_no = null;
    String codefilename = "codestore";
    JSONArray peoples = null;
    private DBHelperForContacts mydb;
    ProgressBar progressBar;
    /**
     * Static, so it keeps the last value read in onCreate across instances. BackgroundTask
     * compares it with null to choose between a full fetch and an incremental one.
     */
    static String stored_timestamp;
    ArrayList<HashMap<String,String>> timestampList;
    ProgressBar small_progress;
    SharedPreferences sh_pr;
    TwilioService service;

    int c1=0;
    int flag=0;
    TextView no_history;
    /**
     * Holds the country code read in onCreate until BackgroundTask.onPreExecute replaces it with
     * the stored "Codekey". onPreExecute runs inside execute() at the end of onCreate, so the
     * click handlers and inserts that come later see the Codekey value.
     */
    String existingcode,call_status;
    String jsonstring;
    String myJSON;
    EditText getNumber;
    String Duration;
    String check;
    SharedPreferences token;
    Button Button_contact;
    ListAdapter adapter;
    ListView list;
    String myJson_1;
    RelativeLayout relative;
    ImageButton scroll_button;
    /**
     * Row maps keyed by the TAG_ constants; ShowListView hands this same list to the adapter.
     */
    ArrayList<HashMap<String, String>> personList;
    private static final String TWILIO_ACCESS_TOKEN_SERVER_URL = "http://voiceapp.example/new_access_token.php";
    private String accessToken;
    SharedPreferences incoming_number;
    /**
     * Locale date pattern with "/" changed to "-", used to format the date column of every
     * inserted call.
     */
    String pattern;
    SharedPreferences string_store;
    private AudioManager audioManager;
    private int savedAudioMode = -2;
    private boolean isReceiverRegistered = false;
    public static final String INCOMING_CALL_INVITE = "INCOMING_CALL_INVITE";
    public static final String INCOMING_CALL_NOTIFICATION_ID =
            "INCOMING_CALL_NOTIFICATION_ID";
    public static final String ACTION_INCOMING_CALL = "ACTION_INCOMING_CALL";
    public static final String ACTION_FCM_TOKEN = "ACTION_FCM_TOKEN";
    SharedPreferences misssed_call;
    Intent intent;

    HashMap<String, String> twiMLParams = new HashMap<String, String>();
    /**
     * service is only non-null between connect and disconnect, and both call paths test it before
     * dialling.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iservice) {
            // The LocalBinder cast only works when the service runs in this app's own process.
            service = ((TwilioService.LocalBinder) iservice).getService();
            Log.v(THISFILE, "Service bound");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
            Log.v(THISFILE, "unbound service");
        }
    };

    @Override
    public void onBackPressed() {
        // super is not called and this screen is not finished here, so Back opens Home with a
        // "not_changed" flag instead of closing.
        Intent intent=new Intent(this, Home.class);
        intent.putExtra("boolean_Value","not_changed");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        personList = new ArrayList<>();
        timestampList = new ArrayList<>();
        no_history = findViewById(R.id.no_history);
        Intent intent =new Intent(this.getApplicationContext(),TwilioService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binding is released in
        // onDestroy.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

        SharedPreferences stored_ccode=null;
        stored_ccode = getSharedPreferences("country_code",MODE_PRIVATE); //receive country_code
        existingcode = stored_ccode.getString("Countrycode","No id");
        // Spaces are removed before the value is used as a dial prefix or a database key.
        existingcode = existingcode.replace(" ","");
        Log.d("existing_code","length after in call activity "+existingcode.length());

        Log.v(THISFILE,"existing countrcode"+existingcode);
        small_progress=findViewById(R.id.small_progress);
        relative=findViewById(R.id.reletive);
        scroll_button=(ImageButton)findViewById(R.id.floating_button);
        mydb = new DBHelperForContacts(this);
        mydb.getWritableDatabase();


        if(getIntent()!=null) {
            if(getIntent().getStringExtra("Phonenumber")!=null) {
                Log.v(THISFILE, "phonenumber"+Phonenumber);
                // The extra is removed after it is read, so later reads of the same intent fall
                // back to prefilling the country code.
                Phonenumber = getIntent().getStringExtra("Phonenumber");
                Log.v(THISFILE, "phonenumber"+Phonenumber);
                getIntent().removeExtra("Phonenumber");
                getNumber = (EditText)findViewById(R.id.ET_getNumber);
                getNumber.setText(Phonenumber);
            }
            else {
                getNumber = (EditText) findViewById(R.id.ET_getNumber);
                // Removing spaces turns the "No id" fallback into "Noid", so the stored value
                // itself tells whether a country code was saved.
                if(stored_ccode.contains("Countrycode")) {
                    Log.v(THISFILE, "existing countrcode!=No id" + existingcode);

                    code_length = existingcode.length();
                    getNumber.setText(existingcode);
                    // Moves the cursor to the end of the prefix so the user types the rest of the
                    // number after it.
                    getNumber.setSelection(code_length);
                }
            }
        }
        java.text.DateFormat localeFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        java.text.SimpleDateFormat simpleFormat = (java.text.SimpleDateFormat)localeFormat;
        pattern = simpleFormat.toLocalizedPattern();
        // For a pattern such as "M/d/yy" this gives "M-d-yy".
        pattern=pattern.replace("/","-");

        ImageButton Button_call_now = (ImageButton) findViewById(R.id.Button_call_now);

        Button_call_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("update_code","as in button call now "+existingcode);
                Log.d("existing_code","button call noe length as "+existingcode.length());
                no_history.setVisibility(View.GONE);
                Random random = new Random();
                // nextInt(15) returns 0 to 14, so the id is one of 15 values from "value0" to
                // "value910" in steps of 65; it is not unique.
                int rendom_no1 = random.nextInt(15) * 65;
                String call_Sid = "value" + rendom_no1;

                getNumber = (EditText)findViewById(R.id.ET_getNumber);
                dialed_no = getNumber.getText().toString();
                Log.v(THISFILE," dialed_no"+dialed_no);
                // The "+" is added before trimming, so an empty field becomes "+", which fails the
                // length check below.
                if(!dialed_no.startsWith("+"))
                    dialed_no="+"+dialed_no;
                dialed_no=dialed_no.trim();
                String person_name=getName(dialed_no);
                // Seconds since the epoch. The same value is stored as the timestamp and formatted
                // with pattern for the date column.
                Long Timestamp = System.currentTimeMillis() / 1000;
                String Timestamp1 = Timestamp.toString();
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                cal.setTimeZone(TimeZone.getDefault());
                cal.setTimeInMillis(Timestamp * 1000L);
                String Date_time = DateFormat.format(pattern, cal).toString();
                // The outgoing row, duration "0", is written before the call is attempted, so it
                // is stored even when the number is rejected or the call fails.
                mydb.insertContactsOnclick(dialed_no, "outgoing", Date_time, Timestamp1, call_Sid, "0",existingcode);
                personList=mydb.onClickRetrieveData();
                personList=set_number(personList);
                int before_size=personList.size();
                ShowListView();
                // The rows for the current code replace the first list only when there are at
                // least as many of them.
                ArrayList<HashMap<String, String>> codeList = mydb.retrieveDataFromDatabase(existingcode);
                if(codeList.size()>=before_size){
                    personList=set_number(codeList);
                    ShowListView();
                }
                Log.d("calling_flow","in call activity code as "+existingcode);
                // Length below 2 covers an empty field, which is "+" by this point.
                if (dialed_no.length() < 2){
                    Log.v("CallActivity"," No phone number set");

                    Toast toast = Toast.makeText(getApplicationContext(), "Invalid phone number", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if(Global.isService_running){
                    if(service!=null ){
                        Log.v("CallActivity"," make call");
                        // CALL_CONNECTED opens the Calling screen and PHONE_OFFLINE reports
                        // offline; anything else reports not connected. Every branch closes this
                        // screen.
                        Integer result = service.makecall(dialed_no,"regular");
                        if(result==Callstatus.CALL_CONNECTED){
                            Intent intent=new Intent(CallActivity.this,Calling.class);
                            intent.putExtra("phonenumber",dialed_no );
                            intent.putExtra("personname",person_name);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }else if(result==Callstatus.PHONE_OFFLINE){
                            Log.v(THISFILE," Phone offline ");
                            Toast toast = Toast.makeText(getApplicationContext(), " Phone offline ", Toast.LENGTH_SHORT);
                            toast.show();
                            finish();
                        }else{
                            Log.v(THISFILE," Phone offline ");
                            Toast toast = Toast.makeText(getApplicationContext(), " Call not connected ", Toast.LENGTH_SHORT);
                            toast.show();
                            finish();
                        }
                    }
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Button_contact = (Button) findViewById(R.id.Button_contact);
        Button_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 1);

            }
        });
        sh_pr = PreferenceManager.getDefaultSharedPreferences(this);
        list =(ListView) findViewById(R.id.list_view_full);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("existing_code","list.setOnItemClickListener "+existingcode);
                // flag is set here but not read anywhere in this class.
                flag=1;
                int rendom_no1 ;
                Random random = new Random();
                rendom_no1 = random.nextInt(15) * 65;
                HashMap<String, String> map = personList.get(position);
                HashMap<String,String> map1 = new HashMap<>(map);
                String phone_number=map1.get(TAG_NUM);
                String call_Sid = "value" + rendom_no1;
                // Each "+" becomes a space, so "+15551234" is dialled as " 15551234".
                String concatenated_str = phone_number.replace('+', ' ');
                Log.d("number_check","number as "+concatenated_str);
                String person_name=getName(phone_number);
                Log.d("number_check","name "+person_name);
                if (service != null) {
                    Integer result = service.makecall(concatenated_str,"regular");
                    if (result==Callstatus.CALL_CONNECTED) {
                        Intent intent = new Intent(CallActivity.this, Calling.class);
                        intent.putExtra("phonenumber", phone_number);
                        intent.putExtra("personname", person_name);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // finish() only schedules the close, so the insert and list refresh below
                        // still run.
                        finish();

                        Long timestamp = System.currentTimeMillis() / 1000;

                        Calendar cal = Calendar.getInstance(Locale.getDefault());
                        cal.setTimeZone(TimeZone.getDefault());
                        cal.setTimeInMillis(timestamp * 1000L);
                        String Date_time = DateFormat.format(pattern, cal).toString();
                        String timestamp_string = timestamp.toString();
                        // The number now starts with a space, so for " 15551234" this gives
                        // "+15551234" again before storing.
                        if(!concatenated_str.startsWith("+"))
                            concatenated_str=("+"+concatenated_str).replace(" ","");
                        Log.d("check_flow","list view onclick");
                        // Unlike the dial button, a row tap records the call only after it
                        // connects, with duration "5".
                        mydb.insertContactsOnclick(concatenated_str, "outgoing", Date_time, timestamp_string, call_Sid, "5",existingcode);
                        timestampList = mydb.onClickRetrieveData();
                        personList=timestampList;
                        int before_size=personList.size();
                        personList=set_number(personList);
                        ShowListView();

                        timestampList = mydb.retrieveDataFromDatabase(existingcode);
                        personList=timestampList;
                        // As in the dial button, the code-filtered rows are shown only if there
                        // are at least as many as in the first list.
                        if(personList.size()>=before_size){
                            personList=set_number(personList);
                            ShowListView();
                        }
                    } else if (result==Callstatus.PHONE_OFFLINE) {
                        Log.v(THISFILE," Phone offline ");
                        Toast toast = Toast.makeText(getApplicationContext(), " Phone offline ", Toast.LENGTH_SHORT);
                        toast.show();
                        finish();
                    }else{
                        Log.v(THISFILE," Phone offline ");
                        Toast toast = Toast.makeText(getApplicationContext(), " Call not connected ", Toast.LENGTH_SHORT);
                        toast.show();
                        finish();
                    }
                }
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // A larger first visible index means the list moved down, which shows the
                // jump-to-top button; moving up hides it.
                if(mLastFirstVisibleItem<firstVisibleItem)
                {
                    Log.i("scroll_value","scroll down");
                    scroll_button.setVisibility(view.VISIBLE);
                }
                if(mLastFirstVisibleItem>firstVisibleItem)
                {
                    Log.i("scroll_value","scroll up");
                    scroll_button.setVisibility(view.INVISIBLE);
                }
                // Saved so the next scroll event can compare against it.
                mLastFirstVisibleItem=firstVisibleItem;
            }
        });
        scroll_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps the list to its first row.
                list.setSelection(0);
            }
        });
        misssed_call=getSharedPreferences("call_connect",MODE_PRIVATE);
        call_status=misssed_call.getString("call_status",null);
        // The "call_connect" and "call_no" preferences hold the outcome and number of the last
        // incoming call, left for this screen to log.
        if(call_status!=null){
            Log.d("check_flow","string not null add here");
            incoming_number=getSharedPreferences("call_no",MODE_PRIVATE);
            String call_number=incoming_number.getString("call_number",null);
            // Stored numbers may lack the leading "+", so one is added to match the outgoing rows.
            if(!call_number.startsWith("+"))
                call_number=("+"+call_number);
            Long timestamp = System.currentTimeMillis()/1000;
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTimeZone(TimeZone.getDefault());
            cal.setTimeInMillis(timestamp * 1000L);
            String Date_time = DateFormat.format(pattern, cal).toString();
            // a trailing "." on the date marks the call as missed in the list
            if (call_status.equals("incoming_not_response")){
                Log.d("check_flow","incoming_not_response");
                // "NA" and "0" are the durations that set_time shows with the missed-call icon.
                Duration = "NA";
                Date_time=Date_time+".";
            }
            if (call_status.equals("incoming_attend")){
                Log.d("check_flow","incoming_attend");
                Duration = "5";
            }
            if (call_status.equals("incoming_reject")){
                Log.d("check_flow","incoming_reject");
                Duration = "0";
                Date_time=Date_time+".";
            }
            Random random = new Random();
            int rendom_no1 = random.nextInt(15) * 65;
            String call_Sid = "value" + rendom_no1;
            String timestamp_string = timestamp.toString();
            // Duration is an instance field that is null at creation. An unknown status, including
            // the empty string written below, leaves it null and skips the insert.
            if(Duration !=null){
                mydb.insertContactsOnclick(call_number,"incoming",Date_time,timestamp_string,call_Sid,Duration,existingcode);
            }
            personList=mydb.onClickRetrieveData();
            personList=set_number(personList);
            ShowListView();
            misssed_call=getSharedPreferences("call_connect",MODE_PRIVATE);
            SharedPreferences.Editor edit = misssed_call.edit();
            // Both values are overwritten with empty strings, not removed. On later launches this
            // branch still runs, but an empty status inserts nothing.
            edit.putString("call_status", "");
            edit.commit();
            incoming_number=getSharedPreferences("call_no",MODE_PRIVATE);
            SharedPreferences.Editor edit_status = incoming_number.edit();
            edit_status.putString("call_number", "");
            edit_status.commit();
        }
        sh_pr= PreferenceManager.getDefaultSharedPreferences(this);
        string_store= PreferenceManager.getDefaultSharedPreferences(this);
        // sh_pr and string_store are the same default preferences, so this reads the "timestamp"
        // that BackgroundTask writes through string_store.
        stored_timestamp=sh_pr.getString("timestamp",null);
        // With a saved timestamp, cached rows are shown at once under the small spinner while only
        // newer records are fetched.
        if(stored_timestamp!=null) {
            Log.d("check_flow", "array not null in oncreate");
            no_history.setVisibility(View.GONE);
            small_progress.setVisibility(View.VISIBLE);
            timestampList=mydb.onClickRetrieveData();
            personList=timestampList;
            if(personList.size()!=0) {
                personList = set_number(personList);
                ShowListView();
            }
            new BackgroundTask().execute();
        }
        else{
            // Without a saved timestamp there is no cache yet, so the full-screen progress bar
            // covers the first full fetch.
            progressBar.setVisibility(View.VISIBLE);
            small_progress.setVisibility(View.GONE);
            new BackgroundTask().execute();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is not checked against a request code; the contact picker is the only
        // activity started for a result here.
        if (resultCode != RESULT_CANCELED) {
            Uri contactData = data.getData();
            Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
            if (cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String hasPhone = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // HAS_PHONE_NUMBER is read as a string; only "1" counts as having a number.
                boolean hasNumber = Boolean.parseBoolean(hasPhone.equalsIgnoreCase("1") ? "true" : "false");

                if (hasNumber) {
                    Cursor phones = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    // Every phone number of the contact goes to the field in turn, so the last one
                    // read is the one left shown.
                    while (phones.moveToNext()) {
                        String phoneNumber = phones
                                .getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                        // Spaces are removed before the number is shown.
                        phoneNumber = phoneNumber.replace(" ", "");
                        showSelectedNumber(phoneNumber);
                    }
                    phones.close();
                }
            }
            cursor.close();
        }
    }
    public void showSelectedNumber(String number) {
        if (number != null) {
            getNumber = (EditText) findViewById(R.id.ET_getNumber);
            // Dashes are removed, so "98765-43210" becomes "9876543210".
            number = number.replace("-", "");
            // A number with "+" loses every "+"; any other number gets "91" prepended, so
            // "9876543210" is shown as "919876543210".
            if(number.charAt(0) == '+') {
                Log.v(THISFILE,"selected number(number.charAt(0)==+");
                number=number.replace("+","");
                number.substring(1);
                getNumber.setText(number);
            }else{
                Log.v("THISFILE", "selected number!=(number.charAt(0)==+");
                number = "91"+number;
                getNumber.setText(number);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // The binding made in onCreate is released when the screen goes.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;

    }

    /**
     * Adds to each row a relative time under TAG_TIME and a drawable id under TAG_RESOURCE,
     * replacing each map with a changed copy. Every row needs numeric "timestamp", "status" and
     * "duration" values.
     */
    private ArrayList<HashMap<String, String>> set_time(ArrayList<HashMap<String, String>> personList_fun) {
        String time=" ";
        Long Timestamp = System.currentTimeMillis() / 1000;
        String Timestamp1=Timestamp.toString();
        int a,c;
        for (int i = 0; i < personList_fun.size(); i++) {

            HashMap<String, String> map = personList_fun.get(i);
            HashMap<String,String> map1 = new HashMap<>(map);
            String duration_String=map1.get(TAG_DURATION);
            String number=map1.get(TAG_NUM);
            String Status_String=map1.get(TAG_STATUS);
            String timestamp_db=map1.get(TAG_TIMESTAMP);
            // Age in seconds between now and the row's stored epoch-second timestamp.
            int Time_Subtract = Integer.parseInt(Timestamp1) - Integer.parseInt(timestamp_db); //    Subtraction of calculations of seconds
            // Under 86400 seconds, or one day, the age is shown in seconds, minutes or hours.
            if(Time_Subtract<86400)
            {
                // The division is done on ints, so 150 seconds gives 2 and is shown as "2 min
                // ago".
                float Time_Subtract1 = Time_Subtract / 60;
                if(Time_Subtract1<60)
                {
                    // Only a timestamp in the future goes negative. For -90 seconds the quotient
                    // is -1, a is 60, and time is left empty, which becomes "0 min ago" below.
                    if (Time_Subtract1 < 0)
                    {
                        int a1 = (int) (Time_Subtract1 * 60);
                        a = Math.abs(a1);
                        if(a<60){
                            time = a + " sec ago";
                        }else{
                            time = "";
                        }
                    }else{

                        time =Math.abs((int) Time_Subtract1) + " min ago";
                    }
                }
                else
                {
                    // For 7200 seconds the minute value is 120, so this gives "2 hrs ago".
                    Time_Subtract=Time_Subtract/3600;
                    time = Time_Subtract + " hrs ago";
                }
            }
            else
            {
                // For 200000 seconds this gives 2, shown as "2 days ago".
                c = Time_Subtract / 86400;
                c = Math.abs(c);
                time  = c + " days ago";
            }
            if(time=="")
                time="0 min ago";
            map1.put(TAG_TIME,time);
            // The drawable id is stored as a string. SimpleAdapter reads a number string as an
            // image resource id when binding an ImageView.
            if(Status_String.equals("outgoing")){
                String outgoing=Integer.toString(R.drawable.up_arr);
                map1.put(TAG_RESOURCE,outgoing);
            }
            else if(Status_String.equals("incoming")){
                // Incoming rows with duration "NA" (not answered) or "0" (rejected) get the missed
                // icon; other incoming rows get the down arrow.
                if((duration_String.equals("NA")||duration_String.equals("0"))){
                    String missed=Integer.toString(R.drawable.missed);
                    map1.put(TAG_RESOURCE,missed);
                }
                else{
                    String incoming_arrow=Integer.toString(R.drawable.doun_arr);
                    map1.put(TAG_RESOURCE,incoming_arrow);
                }
            }
            // Rows whose status is neither "outgoing" nor "incoming" keep the time but get no
            // icon.
            personList_fun.set(i,map1);
        }
        return personList_fun;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the settings item is handled. Any other item returns false and goes to default
        // handling.
        if (id == R.id.action_settings) {
            Intent intent=new Intent(this,Mypreference.class);
            startActivity(intent);

            return true;
        }
        return false;
    }

    ///TO set the contact name of the phone number from the database

    HashMap<String,String> persons;
    Map<String,String> contact_map;
    /**
     * Collapses a doubled "+" at the start and attaches each number's contact name. A lone "+",
     * stored when an empty number is dialled, is kept as it is.
     */
    private ArrayList<HashMap<String, String>> set_number(ArrayList<HashMap<String, String>> contact_Personlist) {

        // The name cache is rebuilt on each pass, so a number's name is looked up once per refresh
        // and changed contacts show on the next refresh.
        contact_map = new HashMap<String,String>();
        for (int i = 0; i < contact_Personlist.size(); i++) {
            String number_string=" ";

            HashMap<String, String> map = contact_Personlist.get(i);
            HashMap<String,String> map1 = new HashMap<>(map);
            number_string=map1.get(TAG_NUM);
            // "++15551234" becomes "+15551234".
            if(number_string.startsWith("++")){
                number_string=number_string.replace("++","+");
            }

            // The name is stored under TAG_NAME, which the adapter shows in the call_number view.
            // Numbers with no contact show the number itself.
            String name=getContactName(number_string);
            map1.put(TAG_NUM, number_string);
            map1.put(TAG_NAME, name);
            contact_Personlist.set(i, map1);
        }
        return contact_Personlist;
    }

    /**
     * Returns the cached name for the number, or looks it up through getName and caches it. Both
     * branches act as a plain cache lookup.
     */
    String getContactName(String phone_number){
        String name_checking=null;
        if(contact_map.isEmpty()){
            name_checking=getName(phone_number);
            contact_map.put(phone_number, name_checking);
        }
        else{
            if (contact_map.containsKey(phone_number)) {
                name_checking = contact_map.get(phone_number);
            } else{
                name_checking=getName(phone_number);
                contact_map.put(phone_number, name_checking);
            }

        }
        return name_checking;
    }

    /**
     * Looks up the name through this activity's context.
     */
    String getName(String phone_number) {
        return getName(this, phone_number);
    }

    /**
     * The same lookup through another screen's or the service's own context.
     */
    static String getName(Context context, String phone_number) {
        Log.v("CALL ", "Number ");

        // Trims the number, then returns the display name of the first contact the phone lookup
        // matches, or the trimmed number when there is no match or no resolver.
        phone_number = phone_number.trim();
        Log.v("CALL "  , "NUMBER " + phone_number);
        // The number is URI-encoded so that "+" and spaces survive as one path segment of the
        // filter URI.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone_number));
        Log.v("CALL ", "Conetnt " + lookupUri);
        ContentResolver cr= context.getApplicationContext().getContentResolver();
        Log.v("CALL ", "Conetnt "+cr);
        if(cr==null)
        {   Log.v("CALL " , "Number12 " + phone_number);
            return phone_number;

        }
        // Only the id and display name columns are requested.
        Cursor c = cr.query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        Log.v("CALL " , "Number13 " + phone_number);

        try {
            Log.v("CALL " , "Number14 " + phone_number);

            // A null cursor or zero rows leaves phone_number unchanged, so the caller gets the
            // number back.
            if (c != null && c.getCount() > 0) {
                Log.v("CALL " , "Number15 " + phone_number);
                c.moveToNext();
                String retrievedName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                Log.v("CALL " , "Number16 " + retrievedName);
                phone_number = retrievedName;

            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading the name throws.
            if (c != null) {
                c.close();
            }
        }
        Log.v("CALL " , "Number12 " + phone_number);

        return phone_number;
    }
    private void ShowListView() {
        Log.d("check_flow","show list view");
        // An empty list only shows the message; the adapter set earlier is left on the list.
        if(personList.size()==0){
            no_history.setText("No Call History Found");
            no_history.setVisibility(View.VISIBLE);
        }
        else {
            no_history.setVisibility(View.GONE);
            // Relative times and icons are worked out again on every refresh, so "min ago" values
            // are only as fresh as the last refresh.
            personList=set_time(personList);
            // Maps the date, name, icon and relative time keys to the four views of each row.
            adapter = new SimpleAdapter(this, personList, R.layout.call_list_view, new String[]{TAG_DATE,TAG_NAME, TAG_RESOURCE,TAG_TIME},
                    new int[]{R.id.call_date, R.id.call_number, R.id.call_arrow,R.id.call_time})
            { int i = 0;
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // When a recycled row is passed in, super.getView binds into that same view,
                    // so convertView is the returned row and can be recoloured.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getApplicationContext())
                                .inflate(R.layout.call_list_view, parent, false);
                    }
                    final View row = super.getView(position, convertView, parent);
                    TextView text= (TextView) convertView.findViewById(R.id.call_date);
                    String ch= text.getText().toString();
                    // missed calls carry a trailing "." on the date and are shown in red
                    if( ch.endsWith(".")){
                        ((TextView) convertView.findViewById(R.id.call_number)).setTextColor(Color.parseColor("#ff1919"));
                        ((TextView) convertView.findViewById(R.id.call_date)).setTextColor(Color.parseColor("#000000"));
                        ((TextView) convertView.findViewById(R.id.call_time)).setTextColor(Color.parseColor("#000000"));
                    }
                    else
                    {
                        ((TextView) convertView.findViewById(R.id.call_number)).setTextColor(Color.parseColor("#000000"));
                        ((TextView) convertView.findViewById(R.id.call_date)).setTextColor(Color.parseColor("#000000"));
                        ((TextView) convertView.findViewById(R.id.call_time)).setTextColor(Color.parseColor("#000000"));                    }
                    return row;
                }
            };
            list.setAdapter(adapter);
        }
        // Both spinners are hidden after any refresh, whether or not rows were found.
        progressBar.setVisibility(View.GONE);
        small_progress.setVisibility(View.GONE);



    }

    /**
     * Fetches call history from the server off the main thread. The reply goes into the database
     * and the list is redrawn on the main thread.
     */
    class BackgroundTask extends AsyncTask<Void, Void, String>{
        String json_url;
        @Override
        protected void onPreExecute() {
            Log.d("flow_value","preexecute");
            // Replaces existingcode with the "Codekey" value from the "codestore" file. It is used
            // here in the request URL and by every insert and query that follows.
            token = getApplicationContext().getSharedPreferences(codefilename, MODE_PRIVATE);
            existingcode = token.getString("Codekey", "No id");
            Log.d("existing_code","preexecute in call activity length before "+existingcode.length());

            existingcode = existingcode.replace(" ","");
            Log.d("existing_code","after length in call activoty "+existingcode.length());

            // The static stored_timestamp picks the mode. The incremental URL adds the "timestamp"
            // value read fresh from the same preference key.
            if(stored_timestamp==null){
                progressBar.setVisibility(View.VISIBLE);
                small_progress.setVisibility(View.GONE);
                json_url = "https://voiceapp.example/callhistory_database.php?code="+existingcode;
            }
            else {
                progressBar.setVisibility(View.GONE);
                small_progress.setVisibility(View.VISIBLE);
                String timestamp_check = string_store.getString("timestamp",null);
                json_url = "https://voiceapp.example/callhistory_database.php?code="+existingcode+"&timestamp="+timestamp_check;
            }
        }
        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Each line is joined with "\n" and the result trimmed. Any IO failure, including
                // error statuses that HttpURLConnection raises from getInputStream, gives null.
                URL url = new URL(json_url);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                InputStream Input = httpUrlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Input));
                StringBuilder stringBuilder = new StringBuilder();
                while ((jsonstring = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonstring + "\n");
                }
                bufferedReader.close();
                Input.close();
                httpUrlConnection.disconnect();
                return stringBuilder.toString().trim();
            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }
            // A null result makes onPostExecute skip the database and only redraw the current
            // list.
            return null;
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String myJson) {
            // Runs on the main thread, so changing personList and the views here is allowed.
            myJSON = myJson;
            // a reply of exactly 13 characters is treated as carrying no new records
            if(myJSON!=null) {
                if (myJSON.length() != 13 ) {
                    Log.d("check_flow","json value not null");
                    // insertContacts gets the date pattern and code so stored rows match those
                    // written by the click handlers.
                    mydb.insertContacts(myJSON,pattern,existingcode);
                    String status_timestamp = mydb.time_stamp_variable;
                    // time_stamp_variable is saved only when insertContacts left it non-empty. It
                    // becomes the "timestamp" for the next incremental request.
                    if (status_timestamp.length() != 0) {
                        SharedPreferences.Editor edit_timestamp = string_store.edit();
                        edit_timestamp.putString("timestamp", status_timestamp);
                        edit_timestamp.commit();
                    }
                    personList=mydb.onClickRetrieveData();
                    personList=set_number(personList);
                    ShowListView();
                    // This code-filtered list, not the first one, is the one drawn again at the
                    // end of the method.
                    personList = mydb.retrieveDataFromDatabase(existingcode);
                    mydb.deleteDublicateRecords();
                }
            }

            if(myJSON!=null) {
                if (myJSON.length() == 13 ) {
                    Log.d("check_flow", "json null");
                    // With no stored timestamp, the current time is saved so the next launch asks
                    // only for newer records. Otherwise rows are reloaded from the database.
                    if (stored_timestamp == null) {
                        Long time = System.currentTimeMillis()/1000;
                        String timestamp = String.valueOf(time);
                        SharedPreferences.Editor edit_timestamp = string_store.edit();
                        edit_timestamp.putString("timestamp", timestamp);
                        edit_timestamp.commit();

                    }
                    else{
                        personList=mydb.onClickRetrieveData();
                    }
                }
            }
            // Every path ends by naming and drawing personList, including a null reply, which
            // redraws the current rows.
            personList=set_number(personList);
            ShowListView();
        }
    }
}
