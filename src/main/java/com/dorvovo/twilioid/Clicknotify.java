package com.dorvovo.twilioid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Clicknotify extends Activity  {
	String jsonstring;
	String existingcode;
	Intent intent;
	SharedPreferences token,time_pref;
	String request_timestamp = "";

	 /**
	  * Runs once per tap of notifications. onPreExecute reads the stored code and the previous
	  * request time and builds the URL; the current time is saved for the next call once the
	  * request has answered.
	  */
	 class BackgroundTask extends AsyncTask<Void, Void, String> {
			String Notify_url;
			SharedPreferences.Editor edit;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				token = getApplicationContext().getSharedPreferences(
					"codefilename", MODE_PRIVATE); 
					existingcode = token.getString("Codekey", "No id");
					Log.v("Class ","Token loaded");
				// Whole seconds since the epoch, for example 5999 ms gives "5".
				Long tsLong = System.currentTimeMillis() / 1000;
				request_timestamp = tsLong.toString();
				time_pref = getSharedPreferences("time_stamp", MODE_PRIVATE);

				String timestamp = time_pref.getString(
						"time_value", null);

				// With no saved code this sends "No id". On the first run there is no timestamp,
				// so the string "null" is sent.
				Notify_url = "https://service.example/"
						+ "incomingandoutgoingmsgsort.php"
						+ "?code="
						+ existingcode+"&timestamp="+timestamp;
				
				//update timestamp 
				time_pref = getSharedPreferences("time_stamp",
						MODE_PRIVATE);
				// The new timestamp is saved in doInBackground after the response is read, so a
				// failed request leaves it where it was.
				edit = time_pref.edit();
				edit.putString(
						"time_value",
						request_timestamp);
			}

			@Override
			protected String doInBackground(Void... params) {
				try{
					URL url = new URL(Notify_url);
					HttpURLConnection httpURLConection=(HttpURLConnection)url.openConnection();
					InputStream inputstream = httpURLConection.getInputStream();
					BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
					StringBuilder stringbuilder=new StringBuilder();
					while((jsonstring=bufferedreader.readLine())!=null)
					{
					stringbuilder.append(jsonstring+"\n");
					}
					Log.v("Class","Json "+stringbuilder);
					bufferedreader.close();
					inputstream.close();
					httpURLConection.disconnect();
					edit.commit();
					// Each line gets a "\n", and trim drops the last one.
					return stringbuilder.toString().trim();
						
			
			} catch (MalformedURLException e) {
					e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			}
			// Null is returned when the URL is malformed or the request fails.
			return null;
			}
	 }
}
