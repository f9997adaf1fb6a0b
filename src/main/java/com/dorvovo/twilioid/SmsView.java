/*
 * Shows the message thread for one phone number and sends new messages with an HTTP GET request.
 * onCreate takes the number from the launching intent, loads its stored rows through DBHelper into
 * personList and draws them with showListView. When the intent also carries a message, onCreate
 * sends it at once, the same way the send button does. Each send adds the message to personList,
 * stores it with a date ending in "." so the row is drawn as sent, and runs sendMessage. That task
 * makes the request in the background and reloads personList, and onPostExecute then redraws the
 * list.
 */
package com.dorvovo.twilioid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/*
Activity For Full sms functionality

 */
public class SmsView extends Activity {
    /**
     * One helper is used by onCreate, the click handler and the send task, and showListView calls
     * close on it after every redraw.
     */
    private DBHelper mydb;
    private FullSms sms;
    /**
     * number is the thread's phone number: database lookups are keyed on it and button sends go to
     * it.
     */
    String text, date_time,Notifynumber,number,name;
    Intent intent;
    TwilioService service;
    EditText text_msg,edit_msg;
    ImageButton send_now,send;
    String THISFILE = "SmsView";
    ListView list;
    /**
     * sharedPreferences points at the default preferences, where "list_as" is set to "fullsms"
     * after a send and to "null" after a plain load.
     */
    SharedPreferences sharedPreferences,name_1,person_list,token,time_pref;
    private static final String TAG_RESULTS="result";
    private static final String TAG_MESSAGE = "msg";
    private static final String TAG_TIMESTAMP = "timestamp";
    private static final String TAG_DATE = "date_time";
    private static final String TAG_NUMBER = "number";
    private static final String TAG_STATUS = "status";
    ArrayList<HashMap<String, String>> dbList;
    /**
     * existingcode comes from the intent's "send_code" on an immediate send and from the
     * "codestore" file on a button send; sendMessage's reload passes it to the database.
     */
    String code,existingcode,exixtingname,time_value,value,send_timestamp,send_message_value;
    int code_length = 0;
    JSONArray peoples = null;
    ArrayList<HashMap<String, String>> shared_list;
    String myJSON,jsonstring;
    String codefilename = "codestore";
    int flag = 0;
    String namefilename = "namestore";
    /**
     * A full request URL replaces this before every sendMessage run, and the task reads the field
     * when it runs, so it must be set before execute.
     */
    String strurl = "https://messaging.example/sendsmsforsample.php?text=nmjnfhdjhmkvjglkgklvemgjlknhvflerhg&number=5550100000";
    ProgressBar progressBar;
    Context context = this;
    RelativeLayout rel;
    String request_timestamp="";
    /**
     * Built by date_format as the device's date pattern with "/" turned into "-", then a space and
     * the time pattern.
     */
    String pattern;
    static String array;
    static String  Notify;
    /**
     * The rows the list shows, each a map with "msg" and "date_time". Database reloads replace the
     * whole list object, so showListView must run again before a new list appears.
     */
    ArrayList<HashMap<String, String>> personList;
    boolean check=false;
    private ServiceConnection connection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service hands back its LocalBinder, which gives direct access to the
            // TwilioService instance.
            TwilioService.LocalBinder b = (TwilioService.LocalBinder)binder;
            service = b.getService();
            Log.v(THISFILE,"Service bound");
        }
        public void onServiceDisconnected(ComponentName className)
        {
            service = null;
            Log.v(THISFILE,"unbound service");
        }
    };
     

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_view);

         list = (ListView)findViewById(R.id.listView);
        personList =  new  ArrayList<HashMap<String, String>>();
        shared_list =  new  ArrayList<HashMap<String, String>>();
        dbList = new ArrayList<HashMap<String, String>>();
        mydb = new DBHelper(this);
        mydb.getWritableDatabase();
        intent = getIntent();
        Notifynumber = intent.getStringExtra("Notifynumber");
        name = intent.getStringExtra("name");
        String send_text = intent.getStringExtra("send_text");//to show sent msg
        // A notification launch passes Notifynumber, and a contact launch passes name plus number;
        // if both are present, the notification number wins.
        if (Notifynumber != null){
            number = Notifynumber;
            update_arraylist(number);//to show contact in notification activity
        }
      else if(name != null){
            number = intent.getStringExtra("number");
            update_arraylist(number);//to show contact
        }
        // This must run before the immediate-send block below, which formats its date with
        // pattern.
        date_format();
        String number_send = intent.getStringExtra("send_number");//to show sent msg
        String code = intent.getStringExtra("send_code");
        String name_send = intent.getStringExtra("send_name");


        // All four send extras must be present for an immediate send; otherwise the activity only
        // shows the thread loaded above.
        if (code !=null && name_send != null && number_send != null && send_text != null){
            Log.v("View ", " Call " + send_text);
            String contact_name = CallActivity.getName(this, number_send);
            // The lookup result is cleaned for the title. For example, "+15550100" becomes
            // "15550100", which is all digits and so is shown as "Unknown Number".
            if (contact_name.startsWith("+")){
                contact_name = contact_name.replace("+","");
            }
            if (contact_name.matches("[0-9]+")){
                contact_name = "Unknown Number";
            }
            ActionBar actionBar = getActionBar();
            actionBar.setTitle(contact_name);
            actionBar.setSubtitle(number_send);
            flag = 1;
            sharedPreferences   = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("list_as", "fullsms");
            editor.commit();
            // A number without a leading plus gets one, so "15550100" becomes "+15550100". The
            // trim runs only in this case.
            if (!(number_send.startsWith("+"))){
                number_send = "+"+number_send;
                number_send = number_send.trim();
            }
            Log.v("VIEW ","Send Name2 " + name_send);
            number = number_send;

            // getNumber is called with the number right before the retrieve, as at every other
            // load in this class.
            mydb.getNumber(number_send);
            // The account code is what the stored row and the send task's reload are keyed on.
            existingcode = code;
            Log.v("VIEW ","Send Name3 "+name_send);
            personList = mydb.retrieveResultForSpecificNumber();
            Log.v("VIEW ","Send Name2 " + name_send);
            send_message_value = send_text;
            // Each value is URL-encoded, so a "+" in the number is sent as "%2B" rather than being
            // read as a space.
            strurl = "https://messaging.example/sendsmsforsample.php?text="+encodeParam(send_message_value)+"&number="+encodeParam(number_send)+"&code=" + encodeParam(code) + "&name=" + encodeParam(name_send);
            // The timestamp is kept in whole seconds as a string, and it is multiplied by 1000 to
            // turn it back into milliseconds for the Calendar.
            Long tsLong = System.currentTimeMillis()/1000;
            time_value = tsLong.toString();
            send_timestamp = tsLong.toString();


            HashMap<String,String> map = new HashMap<String,String>();
            list.setSelection(personList.size());
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTimeZone(TimeZone.getDefault());
            cal.setTimeInMillis(tsLong * 1000);
            // The trailing "." marks the row as sent; getView reads it to choose the right-aligned
            // blue style and then removes it before display.
            String Date_3 = DateFormat.format(pattern, cal).toString()+".";
            map.put(TAG_MESSAGE,send_message_value);
            map.put(TAG_DATE,Date_3);
            // The message shows in the list before the server answers.
            personList.add(map);
            list.setSelection(personList.size());
            list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            list.setStackFromBottom(true);
            showListView();
            // The row is stored with status "delivered" before the request runs. The list is then
            // reloaded from the database, so the stored row replaces the in-memory one.
            mydb.insertMessagesOnClick("value",send_message_value,Date_3,"delivered",time_value,number_send,existingcode);
            personList =  mydb.retrieveResultForSpecificNumber();
            list.setSelection(personList.size());
            // strurl and existingcode are already set, and the task reads both when it runs.
            new sendMessage().execute();
            list.setSelection(personList.size());
            list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            list.setStackFromBottom(true);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        edit_msg = (EditText)findViewById(R.id.edit_msg);
        send_now = (ImageButton)findViewById(R.id.send_now);
        // The stored country code's length goes into code_length. For example, "+1" gives 2.
        SharedPreferences countrycode  =  getSharedPreferences("country_code", Context.MODE_PRIVATE);
        String country_code = countrycode.getString("Countrycode","No id");// get the existing country code
        if (country_code != "No id"){
            code_length = country_code.length();
        }//to get country code length
        text_msg = (EditText)findViewById(R.id.edit_msg);
        send = (ImageButton)findViewById(R.id.send_now);
        // Each click builds a fresh request from the text field, the thread number, and the stored
        // code and name.
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("list_as", "fullsms");
                editor.commit();
                flag = 1;
                HashMap<String,String> map = new HashMap<String,String>();
                String name_number = number;
                String text_msg_str = text_msg.getText().toString();
                Log.d("text_as ","txt "+text_msg_str);
                send_message_value = text_msg_str;
                // This is the same "codestore" file and "Codekey" entry that Start checks to
                // decide whether setup has been done.
                token  =  getApplicationContext().getSharedPreferences(codefilename, Context.MODE_PRIVATE);// get shared reference
                existingcode = token.getString("Codekey", "No id");// get the existing code
                // The text is encoded here and passed into the URL as it is; the other parameters
                // go through encodeParam.
                String encoded_text = text_msg_str;
                try {
                    encoded_text = URLEncoder.encode(encoded_text, "UTF-8");//encode the message content
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                name_1 =  getApplicationContext().getSharedPreferences(namefilename, Context.MODE_PRIVATE);// get shared reference
                exixtingname = name_1.getString("Myname", "No name");// get the stored name
                // The checks run in order: a number shorter than 2 characters, empty text, then
                // the "4test" account code. The first one that matches shows its toast, and
                // nothing is sent.
                if(name_number.length() < 2){
                    Toast.makeText(SmsView.this,"Invalid phone number",Toast.LENGTH_LONG).show();
                }
                else if (encoded_text.equals("")){
                    Toast.makeText(SmsView.this,"Enter some text",Toast.LENGTH_LONG).show();
                }
                else if(existingcode.equals("4test")){
                    Toast.makeText(SmsView.this,"You can't send sms from this account",Toast.LENGTH_LONG).show();

                }
                else{
                    // A text of exactly one character is refused. That includes the single space
                    // this handler leaves in the field after a send, so pressing send again right
                    // away only shows "Enter some text".
                    if(send_message_value.length() != 1){
                        Log.d("text_as", "if");
                        name_number = name_number.trim();
                        strurl = "https://messaging.example/sendsmsforsample.php?text=" + encoded_text + "&number=" + encodeParam(name_number) + "&code=" + encodeParam(existingcode) + "&name=" + encodeParam(exixtingname);
                        list.setSelection(personList.size());

                        Long tsLong = System.currentTimeMillis() / 1000;
                        time_value = tsLong.toString();
                        Calendar cal = Calendar.getInstance(Locale.getDefault());
                        cal.setTimeZone(TimeZone.getDefault());
                        cal.setTimeInMillis(tsLong * 1000);
                        String Date_3 = DateFormat.format(pattern, cal).toString() + ".";
                        map.put(TAG_MESSAGE, send_message_value);
                        map.put(TAG_DATE, Date_3);
                        personList.add(map);
                        showListView();
                        mydb.insertMessagesOnClick("value", send_message_value, Date_3, "delivered", time_value, name_number, existingcode);
                        personList = mydb.retrieveResultForSpecificNumber();
                        hideKeyBoardView(text_msg);
                        list.setSelection(personList.size());
                        new sendMessage().execute();
                        list.setSelection(personList.size());
                        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                        list.setStackFromBottom(true);
                        // After a send the field is left holding one space, not an empty string.
                        text_msg.setText(" ");
                        text_msg.setHint("Type Message");
                    }
                    else {
                        Toast.makeText(SmsView.this,"Enter some text",Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
    }
    /**
     * Builds the date pattern from the device's locale settings. For example, a date pattern
     * "M/d/yy" and a time pattern "h:mm a" give "M-d-yy h:mm a".
     */
    public void date_format(){
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        SimpleDateFormat date = ((SimpleDateFormat) dateFormat);
        SimpleDateFormat time = ((SimpleDateFormat) timeFormat);
        pattern = date.toLocalizedPattern();
        String timepattern = time.toLocalizedPattern();
        pattern = pattern.replace("/","-");
        pattern = pattern + " "+timepattern;
    }
    /**
     * Sets the title, hides the keyboard on list touches, loads the rows for the given number and
     * scrolls to the end.
     */
    public void update_arraylist(String name_update){//loads the conversation for the given number into the listview
        // The title is set only when a contact name came with the intent; a launch from a
        // notification leaves the action bar title as it is.
        if (name != null && name_update != null) {
            if (name.startsWith("+")) {
                name = name.replace("+", "");//removes +
            }
            if (name.matches("[0-9]+")) {

                name = "Unknown Number";
            }
            text = intent.getStringExtra("msg");
            date_time = intent.getStringExtra("date_time");
            ActionBar actionBar = getActionBar();//sets name of action bar as name
            actionBar.setTitle(name);
            actionBar.setSubtitle(name_update);
        }
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        person_list = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The literal string "null" is stored here, which is different from a missing entry.
        editor.putString("list_as", "null");
        editor.commit();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//resize layout when keyboard shows
        rel = (RelativeLayout)findViewById(R.id.rel);
        // Returning false lets the list still take the touch for scrolling after the keyboard is
        // hidden.
        list.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyBoardView(v);
                return false;
            }
        });
        mydb.getNumber(name_update);
        personList =  mydb.retrieveResultForSpecificNumber();
        showListView();
        list.setSelection(personList.size());
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        list.setStackFromBottom(true);
    }

    /**
     * Opens FullSms with "fromNewActivity" set to "true" instead of calling super, so back does
     * not finish this activity.
     */
    @Override
    public void onBackPressed() {
        Intent I = new Intent(this, FullSms.class);
        Bundle b = new Bundle();
        b.putString("fromNewActivity", Boolean.toString(true));
        I.putExtras(b);
        startActivityForResult(I, 0);
    }

    /**
     * Builds a new adapter over the current personList on each call. This is why every reload is
     * followed by another call.
     */
    public void showListView(){
        SimpleAdapter sAdap = new SimpleAdapter (this,personList,R.layout.activity_sms_items,
                new String[] {TAG_MESSAGE, TAG_DATE},
                new int[] {R.id.message, R.id.date}) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row view is inflated here if needed, so the lookups below always have a row
                // to style.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    convertView = inflater.inflate(R.layout.activity_sms_items, parent, false);
                }
                // The parent adapter fills the message and date fields from the map, so the date
                // text read next is the stored value.
                final View v = super.getView(position, convertView, parent);

                // sent messages carry a trailing "." on their date
                String msgType = ((TextView) convertView.findViewById(R.id.date)).getText().toString();
                // For a stored date such as "3-4-24 9:05 AM.", the row is styled as sent and shown
                // with every "." removed.
                if (msgType.endsWith(".")) {
                    String replaced_string = msgType.replace(".","");
                    ((LinearLayout) convertView.findViewById(R.id.linear_sms)).setGravity(Gravity.END);
                    ((TextView) convertView.findViewById(R.id.message)).setGravity(Gravity.END);
                    ((TextView) convertView.findViewById(R.id.message)).setBackgroundColor((Color.parseColor("#3284ff")));
                    ((TextView) convertView.findViewById(R.id.message)).setTextColor((Color.parseColor("#ffffff")));
                    ((TextView) convertView.findViewById(R.id.date)).setGravity(Gravity.END);
                    ((TextView) convertView.findViewById(R.id.date)).setTextColor((Color.parseColor("#000000")));
                    ((TextView) convertView.findViewById(R.id.date)).setText(replaced_string);
                    System.out.println(replaced_string);
                    System.out.println(send_message_value);
                } else {
                    ((LinearLayout) convertView.findViewById(R.id.linear_sms)).setGravity(Gravity.START);
                    ((TextView) convertView.findViewById(R.id.message)).setGravity(Gravity.START);
                    ((TextView) convertView.findViewById(R.id.message)).setBackgroundColor((Color.parseColor("#ff5ab3")));
                    ((TextView) convertView.findViewById(R.id.message)).setTextColor((Color.parseColor("#ffffff")));
                    ((TextView) convertView.findViewById(R.id.date)).setGravity(Gravity.START);
                    ((TextView) convertView.findViewById(R.id.date)).setTextColor((Color.parseColor("#000000")));
                }
                return v;
            }
        };
        list.setSelection(personList.size());

        list.setAdapter(sAdap);

        // The database helper is closed after each redraw, while other methods go on using the
        // same mydb.
        mydb.close();

    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
     */
    private void hideKeyBoardView (View view){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService (Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Encodes the value as UTF-8 form data. For example, "+15550100" becomes "%2B15550100" and a
     * space becomes "+". If encoding fails, the raw value is returned.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * This sends the GET request built in strurl, reading and ignoring the first response line. It
     * then reloads the conversation without duplicates, calls deleteRecords and returns "sent". Any
     * exception is printed, the unsent message's row is dropped as well and the task returns null.
     */
    public class sendMessage extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL(strurl);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestMethod("GET");
                urlc.connect();
                BufferedReader in  = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                // Only the first line of the response is read, and its content is not used.
                // Reaching this line without an exception counts as sent.
                String inputLine = in.readLine();
                in.close();
                urlc.disconnect();
                // personList is replaced here, off the UI thread, but the list view only picks up
                // the new list when onPostExecute calls showListView.
                mydb.getNumber(number);
                personList = mydb.retrieveResultForSpecificNumberWithoutDuplicate(existingcode);
                mydb.deleteRecords();
                return "sent";
            } catch (Exception e) {
                System.out.println(e);
                mydb.deleteRecords();
                personList = mydb.retrieveResultForSpecificNumberWithoutDuplicate(existingcode);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // This runs on the UI thread after the request: the views are touched only here. It
            // shows the reloaded conversation and keeps the list at its last row, and tells
            // whether the message went; an unsent one goes back into the text field.
            if (result == null) {
                // The unsent message goes back into the field so it can be sent again.
                text_msg.setText(send_message_value);
            }
            Toast.makeText(SmsView.this, result != null ? "sms sent " : "sms not sent ", Toast.LENGTH_LONG).show();
            showListView();
            list.setSelection(personList.size());
            super.onPostExecute(result);
        }

    }

}
