/*
 * Shows the server's call history for the code saved on this device, as a list of dates and
 * numbers. onCreate prepares the list and starts BackgroundTask. onPreExecute reads the code from
 * the "codestore" preferences, builds the request URL and shows a progress dialog that cannot be
 * cancelled. doInBackground downloads the response off the main thread. onPostExecute then closes
 * the dialog and, when a response arrived, passes it to showList, which parses the "result" array
 * into maps and binds date and number to each row. personList is created in onCreate and filled in
 * showList.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CAllHistory extends Activity {

ListView list;
    private static final String TAG_STATUS = "status";
    private static final String TAG_RESULTS = "result";
    private static final String TAG_DATE = "date";
    private static final String TAG_NUM= "number";
    private static final String TAG_TIMESTAMP = "timestamp";
    /**
     * One map per call, keyed by date, number, status and timestamp; it is created before the task
     * starts so that showList can append to it.
     */
    ArrayList<HashMap<String,String>> personList;
    JSONArray peoples = null;
    String myJSON;
    SharedPreferences token;
    /**
     * Used by doInBackground as the current line while reading, so it is null once the loop ends
     * and does not hold the response.
     */
    String jsonstring;
    String codefilename = "codestore";

    String existingcode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);
       list=(ListView)findViewById(R.id.list_view_full);
       personList = new ArrayList<HashMap<String,String>>();
        // The adapter is set only later, in showList, so the list stays empty until the response
        // has been parsed.
        new BackgroundTask().execute();


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

                // The number comes from the call_number view that the adapter in showList fills
                // for each row.
                TextView mtext = (TextView) view.findViewById(R.id.call_number);


                String number =  mtext.getText().toString();


            }
        });


    }

    /**
     * Parses the call history JSON and fills the list
     */
    private void showList(String jsonstring){

        // A missing key or malformed JSON throws JSONException, which is printed; maps added
        // before the failure stay in personList, but no adapter is set.
        try {
            JSONObject jsonObj = new JSONObject(jsonstring);
            peoples = jsonObj.getJSONArray(TAG_RESULTS);

            // For example, {"result":[{"number":"123","date":"d","status":"s","timestamp":"t"}]}
            // adds exactly one map to personList.
            for(int i=0;i<peoples.length();i++){
                JSONObject c = peoples.getJSONObject(i);
               String number = c.getString(TAG_NUM);
                String date = c.getString(TAG_DATE);
                String status = c.getString(TAG_STATUS);
                String timestamp = c.getString(TAG_TIMESTAMP);

                HashMap<String,String> persons = new HashMap<String,String>();
                persons.put(TAG_DATE,date);
                persons.put(TAG_NUM,number);
                persons.put(TAG_STATUS,status);
                persons.put(TAG_TIMESTAMP,timestamp);
                personList.add(persons);

            }

            // Only date and number are shown, in call_date and call_number; status and timestamp
            // stay in each map.
            SimpleAdapter adapter = new SimpleAdapter(
                    CAllHistory.this, personList, R.layout.call_list_view,
                    new String[]{TAG_DATE,TAG_NUM},
                    new int[]{R.id.call_date, R.id.call_number});

            list.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    class BackgroundTask extends AsyncTask<Void,Void,String> {
        String json_url;
        protected ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so json_url is ready when the
            // background work starts.
            token = getApplicationContext().getSharedPreferences(codefilename,MODE_PRIVATE);
            existingcode = token.getString("Codekey","No id");
            // The code is sent as the code query parameter; when no code has been saved, the
            // literal "No id" is sent instead.
            json_url = "https://callapp.example/callhistory.php?code="+existingcode;
            // display a progress dialog for good user experiance
            progressDialog = ProgressDialog.show(CAllHistory.this, "Processing...",
                    "Please wait.", true, false);
        }

        @Override
        protected  String doInBackground(Void... params) {
            try {
                URL url = new URL(json_url);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder stringBuilder= new StringBuilder();
                // Each line gets a newline appended; the trim at the end removes the last one and
                // any whitespace around the body.
                while (((jsonstring= bufferedReader.readLine() )!= null)) {
                    stringBuilder.append(jsonstring + "\n");
                }

                    bufferedReader.close();
                    inputStream.close();
                    httpURLConnection.disconnect();
                    return stringBuilder.toString().trim();
            } catch (MalformedURLException e) {
                e.printStackTrace();


            } catch (IOException e) {
                e.printStackTrace();

            }
            // Reached after a MalformedURLException or IOException; the null result makes
            // onPostExecute skip showList.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, which lets showList update the list view directly.
            myJSON = result;
            progressDialog.dismiss();

            // the request failed, nothing to show
            if (myJSON != null) {
                showList(myJSON);
            }
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

}
