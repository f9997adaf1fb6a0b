/*
 * Lets the user write a text message and a destination number, then passes both to SmsView along
 * with a stored code and name. onCreate wires the views: it pre-fills the number field with the
 * saved country code, and the send button checks the input before starting SmsView. The contact
 * button opens the system contact picker, and its result flows through onActivityResult and
 * showSelectedNumber back into the same number field. The country code, account code and user name
 * each come from their own SharedPreferences file. Pressing back opens FullSms, and the
 * sendMessage task sends a fixed GET request to strurl.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class SmsActivity extends Activity {
    /**
     * text holds the message body and sms_number the destination; showSelectedNumber looks
     * sms_number up again, which returns the same view.
     */
    EditText text, sms_number;
    LinearLayout linearLayout1;
    RelativeLayout relativeLayout;
    ImageButton send;
    /**
     * existingcode first holds the country code in onCreate, and the send click later overwrites
     * it with the account code from codestore.
     */
    String existingcode;
    SharedPreferences name, token;
    /**
     * Length of the pre-filled country code, used to put the cursor right after it.
     */
    int code_length = 0;
    String namefilename = "namestore";
    String codefilename = "codestore";
    String exixtingname;
    private DBHelper mydb;


    JSONArray peoples = null;

    private static final String TAG_RESULTS = "result";
    private static final String TAG_MSG = "msg";
    private static final String TAG_NUM = "number";
    private static final String TAG_DATE = "date_time";
    ArrayList<HashMap<String, String>> personList;
    String myJSON;
    ListView list;
    String jsonstring;
    ProgressBar progressBar;
    /**
     * The sendMessage task requests this URL exactly as written, so its query string never
     * includes what the user typed.
     */
    String strurl = "https://sms.example/sendsmsforsample.php?text=nmjnfhdjhmkvjglkgklvemgjlknhvflerhg&number=5550100100";
    int flag = 0;

    TextView no_msg;

    boolean check_button = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        Log.v("SMS","SmsActivity");

        relativeLayout = (RelativeLayout) findViewById(R.id.relative_layout);
        // Resizing the layout when the keyboard opens keeps the input fields and send button on
        // screen above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        personList = new ArrayList<>();
        text = (EditText) findViewById(R.id.ET_getText);
        send = (ImageButton) findViewById(R.id.Button_send_now);
        hideKeyBoardView(text);

        mydb = new DBHelper(this);
        // Opens the helper's database, creating it if it does not exist yet.
        mydb.getWritableDatabase();

        // A tap on the background hides the keyboard and shows send again; returning false lets
        // the touch keep going to other handlers.
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                send.setVisibility(View.VISIBLE);
                hideKeyBoardView(view);
                return false;
            }
        });

        SharedPreferences file = getSharedPreferences("country_code", MODE_PRIVATE);
        existingcode = file.getString("Countrycode", "No id");
        existingcode = existingcode.trim();

        sms_number = (EditText) findViewById(R.id.ET_getNumber_sms);
        // When a code is stored, it is placed in the field with the cursor after it; for example,
        // "+44" has length 3, so typing continues from position 3.
        if (existingcode != "No id") {
            code_length = existingcode.length();
            sms_number.setText(existingcode);
            sms_number.setSelection(code_length);
        }

        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String s_number = sms_number.getText().toString();
                String s_txt = text.getText().toString();
                // The account code is trimmed so that extra whitespace cannot stop it from
                // matching "4test" below.
                token = getApplicationContext().getSharedPreferences(codefilename, MODE_PRIVATE);
                existingcode = token.getString("Codekey", "No id");
                Log.d("existing_code", "in msg value as " + existingcode);
                Log.d("existing_code", "in msg value as length " + existingcode.length());
                existingcode = existingcode.trim();
                Log.d("existing_code", "in msg value as after " + existingcode);
                Log.d("existing_code", "in msg value as after length " + existingcode.length());

                try {
                    // UTF-8 is always supported, so the catch should not run; if it did, s_txt
                    // would stay unencoded.
                    s_txt = URLEncoder.encode(s_txt, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                name = getApplicationContext().getSharedPreferences(namefilename, MODE_PRIVATE);
                exixtingname = name.getString("Myname", "No name");


                Log.d("existing_code", "code in send button onclick as " + existingcode.length());
                existingcode = existingcode.trim();
                Log.d("existing_code", "after  trim " + existingcode.length());

                if (existingcode.equals("4test")) {
                    Log.d("existing_code", "equal");
                } else {
                    Log.d("existing_code", "not equal");
                }

                // Checks run in a fixed order: a number shorter than two characters, then empty
                // text, then the "4test" account. Only the first failure shows a toast, so "5"
                // with empty text reports just "Invalid phone number".
                if (s_number.length() < 2 || (s_txt.equals("")) || existingcode.equals("4test")) {


                    Log.d("existing_code", "it is come to if condition checking  ");

                    if (s_number.length() < 2) {
                        Toast.makeText(SmsActivity.this, "Invalid phone number", Toast.LENGTH_LONG).show();
                    } else if (s_txt.equals("")) {
                        Toast.makeText(SmsActivity.this, "Enter some text", Toast.LENGTH_LONG).show();
                    } else if (existingcode.equals("4test")) {
                        Log.d("existing_code", "the existing code as 4test so we cannot send sms here");
                        Toast.makeText(SmsActivity.this, "You can't send sms from this account", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Log.d("existing_code", "else condition is called ");

                    // SmsView gets the text and number read fresh from the fields, not the
                    // URL-encoded s_txt. The name is "No name" when none has been saved.
                    Intent intent = new Intent(SmsActivity.this, SmsView.class);
                    String display_text = text.getText().toString();
                    intent.putExtra("send_text", display_text);
                    String display_number = sms_number.getText().toString();
                    intent.putExtra("send_number", display_number);
                    intent.putExtra("send_code", existingcode);
                    intent.putExtra("send_name", exixtingname);
                    startActivity(intent);
                }
            }
        });


        ImageView button = (ImageView) findViewById(R.id.Button_contact);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker returns the URI of one contact, which onActivityResult resolves;
                // request code 1 is never checked there.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);

                startActivityForResult(contactPickerIntent, 1);

            }
        });
    }

    /**
     * Uses the given view's window token; HIDE_NOT_ALWAYS leaves the keyboard open if it was
     * opened with SHOW_FORCED.
     */
    private void hideKeyBoardView(View view) {
        send.setVisibility(View.VISIBLE);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Every result except a cancel is treated as a picked contact.
        if (resultCode != RESULT_CANCELED) {
            Uri contactData = data.getData();
            Cursor c = getContentResolver().query(contactData, null, null, null, null);

            if (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER holds "1" or "0", which this line turns into "true" or "false".
                hasNumber = Boolean.parseBoolean(hasNumber.equalsIgnoreCase("1") ? "true" : "false") + "";

                if (Boolean.parseBoolean(hasNumber)) {
                    // Each phone row of the contact goes to showSelectedNumber in turn, so a
                    // contact with two numbers leaves the second one in the field.
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    while (phones.moveToNext()) {
                        String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Spaces are removed, so "+1 555 0100" becomes "+15550100".
                        number = number.replace(" ", "");
                        showSelectedNumber(number);
                    }
                    phones.close();
                }
            }
            c.close();
        }
    }

    public void showSelectedNumber(String number) {
        if (number != null) {
            sms_number = (EditText) findViewById(R.id.ET_getNumber_sms);
            // After dashes are removed, a number starting with '+' loses every '+' and is shown as
            // it is, so "+15550100" becomes "15550100".
            number = number.replace("-", "");
            if (number.charAt(0) != '+') {
                Log.v("THISFILE", "selected number!=(number.charAt(0)==+");
                // A number without a leading '+' gets the stored country code prepended, or
                // nothing when none was saved.
                sms_number.setText(getSharedPreferences("country_code", MODE_PRIVATE).getString("Countrycode", "") + number);

            } else {
                number = number.replace("+", "");
                number.substring(1);
                sms_number.setText(number);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish this activity; it launches FullSms with
        // "fromNewActivity" set to the string "true".
        Intent intent = new Intent(this, FullSms.class);

        Bundle bundle = new Bundle();
        bundle.putString("fromNewActivity", Boolean.toString(true));
        intent.putExtras(bundle);
        Log.v("BACK","SMS ACTIVITY");
        startActivityForResult(intent,0);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Touching the message field tells the parent not to intercept, so scrolling inside the
        // text stays in the field. Returning false lets the EditText handle the touch itself. The
        // listener is set again on every resume.
        text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);

                return false;
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled, by opening Mypreference; any other item returns false
        // for default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, Mypreference.class);
            startActivity(i);
            return true;
        }

        return false;
    }








    /**
     * Runs the request to strurl off the main thread and ignores the arguments passed to it.
     */
    public class sendMessage extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String s) {
            // The toast shows after every run, because doInBackground catches all exceptions and
            // returns null whether the request succeeded or failed.
            Toast.makeText(SmsActivity.this, "sms sent ", Toast.LENGTH_LONG).show();
            super.onPostExecute(s);
        }


        @Override
        protected String doInBackground(String... strings) {

            try {
                URL url = new URL(strurl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();

                Log.v("HT", "SMSSSS ");

                BufferedReader jsonReader1 = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                // Only the first line of the response is read, and it is printed to standard
                // output.
                String line = jsonReader1.readLine();
                System.out.println("value is nulll" + line);

            } catch (Exception e) {
                System.out.println(e);
            }
            return null;
        }


    }
}
