/*
 * Shows a list of sent and received SMS records for a stored code by merging a local database
 * cache with a JSON feed fetched over HTTP. onCreate reads flags from the default shared
 * preferences and starts BackgroundTask. On a first load, onPreExecute sets an 18-day window; on
 * later loads it shows cached rows and asks for messages since the last saved time. doInBackground
 * reads the response body, and onPostExecute stores it through DBHelper, reloads all rows,
 * resolves contact names with selectContactName, binds them with showListView, then prunes old
 * rows. The personList field and the "array", "timestamp_as" and "time_stamp" preferences are
 * shared by these steps and decide whether a load is a first load or a refresh.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FullSms extends Activity {

    String jsonstring,existingcode,array_value,list_as,pattern;
    SharedPreferences timePref, messagePrefs,codePrefs,listAsPrefs,timestampPrefs, arrayPrefs, arrayValuePrefs;
    ListView list;
    /**
     * Rows bound to the list; the keys read from each map here are "number", "name", "msg" and
     * "date_time".
     */
    ArrayList<HashMap<String, String>> personList; 
    private DBHelper mydb ;
    ArrayList<HashMap<String, String>> dbList;
    Intent intent;
    String request_timestamp="",cross_check,myJSON;
    JSONArray peoples = null;
    ProgressBar progress,small_progress;
    String[] phone_array = new String[200];
    String[] name_array = new String[200];
    String[] resource_array = new String[200];
    String codefilename = "codestore";
    private static final String TAG_RESULTS="result";
    private static final String TAG_NUM = "number";
    private static final String TAG_NAME = "name";
    private static final String TAG_MSG = "msg";
    private static final String TAG_DATE = "date_time";
    private static final String TAG_TIMESTAMP = "timestamp";
    private static final String TAG_SAMPLE = "sample_number";
    TextView message_history;
    /**
     * Static, so the values are shared by every instance of this activity in one process; array
     * stays null until setValueInSP has stored "array" and a later onCreate reads it back, which
     * marks every load after the first as a refresh.
     */
    static String array,timestamp;
    ArrayList<HashMap<String, String>> tempList ;
    ImageButton scroll_button;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_sms);
		list=(ListView)findViewById(R.id.list_view_full);
		ImageButton sms=(ImageButton)findViewById(R.id.sms);
		progress=(ProgressBar)findViewById(R.id.progress);
		small_progress=(ProgressBar)findViewById(R.id.progressbar);
		personList = new ArrayList<HashMap<String,String>>();
		message_history=(TextView)findViewById(R.id.message_history);
		scroll_button=(ImageButton)findViewById(R.id.floating_button);
		
		arrayPrefs=PreferenceManager.getDefaultSharedPreferences(FullSms.this);
		arrayValuePrefs=PreferenceManager.getDefaultSharedPreferences(FullSms.this);
		mydb = new DBHelper(this);
		mydb.getWritableDatabase();
		
		arrayPrefs=PreferenceManager.getDefaultSharedPreferences(FullSms.this);
		timestampPrefs=PreferenceManager.getDefaultSharedPreferences(FullSms.this);
		listAsPrefs=PreferenceManager.getDefaultSharedPreferences(FullSms.this);
		// All four reads use the same default preferences file, so the separate preference fields
		// point at one store.
		array_value = arrayValuePrefs.getString("array_value",null);
		array = arrayPrefs.getString("array", null);
		timestamp = timestampPrefs.getString("timestamp_as", null);
		list_as = listAsPrefs.getString("list_as", null);
		
		// Every launch starts one fetch here; a second fetch starts below when the launching
		// intent says it came back from another screen.
		new BackgroundTask().execute();
		
		dbList = new ArrayList<HashMap<String, String>>();
		 timePref = getSharedPreferences("time_stamp", MODE_PRIVATE);
		 
		 // The launching intent must carry extras; the flag is a string, so only "true" in any
		 // letter case starts the extra refresh, which shows the small spinner.
		 if (Boolean.parseBoolean(getIntent().getExtras().getString("fromNewActivity")))
		 {
			 
			small_progress.setVisibility(View.VISIBLE);
	       	new BackgroundTask().execute();
			 
		 }
		 
		// Builds the pattern handed to insertContacts: the locale's short date pattern with
		// slashes turned into dashes, a space, then the time pattern, e.g. "M/d/yy" and "h:mm a"
		// give "M-d-yy h:mm a".
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
		SimpleDateFormat dateformat = (SimpleDateFormat) dateFormat;
		SimpleDateFormat timeformat = (SimpleDateFormat) timeFormat;
		pattern = dateformat.toLocalizedPattern();
		String time_pattern= timeformat.toLocalizedPattern();
		pattern = pattern.replace("/","-");
		pattern = pattern+" "+time_pattern;
		
		sms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FullSms.this,SmsActivity.class);
				startActivity(i);
		    	}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
        //---get the data bound to the list item at this position---
            	
            	HashMap<String, String> map = new HashMap<String, String>(personList.get(position));
            			// Number and name come from the row's data map, but msg and date are read
            			// from the row's text views, so SmsView receives exactly the text that is
            			// displayed.
            			String number = map.get(TAG_NUM);
                        String name = map.get(TAG_NAME);
                        TextView msg_view = (TextView)view.findViewById(R.id.msg);
                        String msg = msg_view.getText().toString();
                        TextView date_view = (TextView)view.findViewById(R.id.date_time);
                        String date_time = date_view.getText().toString();
            
                        Intent intent = new Intent(FullSms.this, SmsView.class);
                       
                        intent.putExtra(TAG_NAME,name);
                        intent.putExtra(TAG_NUM,number);
                        intent.putExtra(TAG_MSG,msg);
                        intent.putExtra(TAG_DATE,date_time);
                        intent.putExtra("position",position);
                        
                        startActivity(intent);

            }
    });
		
		// Shows the jump-to-top button when the first visible index grows and hides it when the
		// index shrinks; when the index is unchanged the visibility stays as it was.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible index from the previous callback; it starts at 0.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (mLastFirstVisibleItem < firstVisibleItem) {
                    Log.i("scroll_value", "scroll down");
                	scroll_button.setVisibility(View.VISIBLE);
                    
                }
                if (mLastFirstVisibleItem > firstVisibleItem) {
                    Log.i("scroll_value","scroll up");
                    scroll_button.setVisibility(View.INVISIBLE);
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });
		
		scroll_button.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
            	
            	 // Jumps straight to the first row.
            	 list.setSelection(0);
            }
            });
	}
	
	@Override
    public void onBackPressed() {
		
		         // Back opens Home with the same string flag "true" that onCreate checks, instead
		         // of finishing this activity.
		         Intent intent = new Intent(FullSms.this, Home.class);
		         Bundle b = new Bundle();
		         b.putString("fromNewActivity",Boolean.toString(true));
		         intent.putExtras(b);
		         startActivityForResult(intent, 0); 
    }

	
	/**
	 * Replaces each map with a copy whose date, if it ends with a dot, has every dot removed and
	 * not only the last one, e.g. "Mar. 5 10:00 a.m." becomes "Mar 5 10:00 am"; the list is
	 * changed in place and also returned.
	 */
	private ArrayList<HashMap<String, String>> set_time(ArrayList<HashMap<String, String>> personlist){
		
		for(int i=0;i<personlist.size();i++)
		{
			
			HashMap<String, String> map = new HashMap<String, String>(personlist.get(i));
			
			String date = map.get(TAG_DATE);
			if(date.endsWith(".") ){
				
				String	day_date = date.replace(".", "");
				Log.d("date_length", "as "+ day_date.length());
				map.put(TAG_DATE,day_date);
				}
			
			personlist.set(i, map);
		}
		 return personlist;
	}
	
	public void showListView(){
		
		// An empty list shows the placeholder text and hides both spinners; no adapter is set in
		// that case.
		if(personList.size()==0){
			
			 message_history.setText("No Message History Found");
			 message_history.setVisibility(View.VISIBLE);
			 progress.setVisibility(View.GONE);
			 small_progress.setVisibility(View.GONE);
			 
		}else{
				 
		 message_history.setVisibility(View.GONE);
		 personList = set_time(personList);
		 
		 // Maps the name, message and date keys onto the row's three text views; the name goes
		 // into the view with id number.
		 SimpleAdapter simpleadapter = new SimpleAdapter(FullSms.this,personList, R.layout.list_view, new String[] {
                 TAG_NAME, TAG_MSG, TAG_DATE }, new int[] { R.id.number,
                 R.id.msg, R.id.date_time });
        
		 list.setAdapter(simpleadapter);
		 // A null array means a first load, which showed the large spinner; refreshes showed the
		 // small one.
		 if(array==null){
		 progress.setVisibility(View.GONE);
		 }else {
			 small_progress.setVisibility(View.GONE); 
		 }
		}
		 
		 // Runs after each display, both for the cached rows shown in onPreExecute and for the
		 // rows shown in onPostExecute.
		 mydb.close();
	}
	
	/* Set value in shared preference */
	public void setValueInSP() {
		// Stores "array"="msg", which makes later launches take the refresh branch, and the
		// current Unix time in seconds under "timestamp_as"; the static timestamp gets the same
		// value.
		Long tsLong = System.currentTimeMillis() / 1000;
		timestamp= tsLong.toString();
		arrayPrefs=PreferenceManager.getDefaultSharedPreferences(FullSms.this);
		timestampPrefs=PreferenceManager.getDefaultSharedPreferences(FullSms.this);
		/*editor is used to store values in shared preference */
		SharedPreferences.Editor arraystore = arrayPrefs.edit();
		SharedPreferences.Editor arrayValueStore = timestampPrefs.edit();
		
		arraystore.putString("array","msg");
		arrayValueStore.putString("timestamp_as", timestamp);
		arraystore.commit();
		arrayValueStore.commit();
	}

	/**
	 * onPreExecute picks the request URL. A first load sets the stored time window before the
	 * request runs; a later fetch moves it only once the request has answered.
	 */
	class BackgroundTask extends AsyncTask<Void, Void, String> {
    	/**
    	 * Chosen in onPreExecute and read on the worker thread in doInBackground.
    	 */
    	String json_url;
    	/**
    	 * Staged only on refresh loads, so a failed request keeps the old time_value and the next
    	 * try asks for the same range again.
    	 */
    	SharedPreferences.Editor timeupdate;

		@Override
		protected void onPreExecute() {
			// The code saved in the private codestore file is trimmed and sent as the request's
			// code parameter; "No id" is the fallback when nothing is stored.
			codePrefs =getApplicationContext().getSharedPreferences(codefilename,MODE_PRIVATE);
			cross_check = array;
			existingcode=codePrefs.getString("Codekey", "No id");
			Log.v("LOAD", "  Background");
			Log.d("existing_code", "fullsms exsting code before in pre execute length " + existingcode.length());
			existingcode=existingcode.trim();
			Log.d("existing_code", "fullsms exsting code after in pre execute length " + existingcode.length());
			
			// First load: the saved lower bound time_value becomes now minus 1555200 seconds (18
			// days), and the request carries no timestamp.
			if(array==null){
					
				progress.setVisibility(View.VISIBLE);
				small_progress.setVisibility(View.GONE);
				Long tsLong = System.currentTimeMillis() / 1000;
				String eighteen_days_ago = String.valueOf(tsLong - 1555200);
				timePref = getSharedPreferences("time_stamp", MODE_PRIVATE);
				SharedPreferences.Editor timeeditor = timePref.edit();
				timeeditor.putString("time_value", eighteen_days_ago);
				
				timeeditor.commit();
				
				json_url = "https://sms-backend.example/incomingandoutgoingmsgsort.php?code="+existingcode;
				// Marks this launch so that later launches take the refresh branch.
				setValueInSP();
			}else {
			
				small_progress.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				// Cached rows are shown at once, with contact names, while the request runs.
				dbList = mydb.retrieveDataFromDatabase();
            	personList = dbList;
            	
            	small_progress.setVisibility(View.VISIBLE);
            	// Captured before the request is sent, so messages that arrive while it runs fall
            	// inside the next window.
            	Long tsLong = System.currentTimeMillis() / 1000;
        		 request_timestamp = String.valueOf(tsLong);
        		 
        		 timePref = getSharedPreferences("time_stamp", MODE_PRIVATE);
        		 String last_timestamp = timePref.getString("time_value", null);
        		message_history.setVisibility(View.GONE);	
							
        		// Asks for messages since the previous request time. time_value moves to now only
        		// once the request has answered, in onPostExecute.
        		json_url = "https://sms-backend.example/incomingandoutgoingmsgsort.php?code="+existingcode+"&timestamp="+last_timestamp;
        		timePref = getSharedPreferences("time_stamp", MODE_PRIVATE);
        		timeupdate = timePref.edit();
        		timeupdate.putString("time_value", request_timestamp);
            	
            	if(personList.size()!=0){
            		selectContactName();
            		showListView();
            		
            	}
            	// Refreshes "timestamp_as" to now; "array" already holds "msg" on this branch.
            	setValueInSP();
				
			}
			
		}

		@Override
		protected String doInBackground(Void... params) {

			// Reads the whole body line by line and joins the lines with newlines; trim drops the
			// final newline and any outer spaces. A MalformedURLException or IOException returns
			// null, which onPostExecute treats as no connection.
			try {
				URL url = new URL(json_url);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				InputStream inputStream = con.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuilder builder = new StringBuilder();
				while ((jsonstring = bufferedReader.readLine()) != null) {
					builder.append(jsonstring + "\n");
				}
				bufferedReader.close();
				inputStream.close();
				con.disconnect();
				return builder.toString().trim();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String Result) {

			myJSON=Result;
			if(myJSON!=null){
				// Null on first loads, where time_value was already saved in onPreExecute.
				if(timeupdate!=null){
					timeupdate.commit();
				}
				// A body of exactly 13 characters is not inserted; any other body goes to
				// insertContacts with the date pattern and the code.
				if(myJSON.length()!=13){
					message_history.setVisibility(View.GONE);
				    mydb.insertContacts(myJSON, pattern,existingcode);
				}
				
				// The list is always rebuilt from the database, so the display shows cached rows
				// together with new ones.
				dbList = mydb.retrieveDataFromDatabase();
            	personList = dbList;
            	
            	if(personList.size()==0){
            		message_history.setVisibility(View.VISIBLE);
         		    message_history.setText("No Message History Found");
         		    progress.setVisibility(View.GONE);
         		    small_progress.setVisibility(View.GONE);
            	}
               selectContactName();
               showListView();
			}
			else{
				progress.setVisibility(View.GONE);
				small_progress.setVisibility(View.GONE);
				Toast.makeText(FullSms.this,"Not connected to internet",Toast.LENGTH_SHORT).show();
			}

			// Runs whether or not the request succeeded; the cutoff is now minus 2592000 seconds,
			// e.g. a time of 1700000000 gives 1697408000.
			Long msg_timestamps = System.currentTimeMillis() / 1000;
			// delete messages older than 30 days
			String thirty_days_ago = String.valueOf(msg_timestamps - 2592000);
			mydb.deleteRowsFromDatabase(thirty_days_ago);
			
		}

	}

	/* Look up contact names for the numbers in the list */
		public void selectContactName()
		{
			// Resolves a display name for every row and writes it into the row's "name" key in
			// place; rows with no contact match get the raw number.
			for (int index = 0; index < personList.size(); index++) {
				
				String Contact_Name = "";
				String trimmed_number;
				String number="";
				
				number = personList.get(index).get("number");

				// Strips a country code before the phone lookup: three characters for these
				// prefixes, e.g. "+447700900123" becomes "7700900123".
				if (number.startsWith("+33") || number.startsWith("+49") || number.startsWith("+91") || number.startsWith("+39") || number.startsWith("+81") || number.startsWith("+34") || number.startsWith("+44")){
					trimmed_number=number.substring(3);
						
						Log.d("sms", "trimed number" + number);
						
				}else{
					
					trimmed_number=number;
				}
									
				// For "+1" numbers, trimmed_number still equals number here, so two characters are
				// removed; "+972" and "+351" also skip the first branch, so substring(4) removes
				// exactly that prefix.
				if (number.startsWith("+1")){
					trimmed_number=trimmed_number.substring(2);
						Log.d("sms", "trimed number" + number);
						
			    }
				
				if (number.startsWith("+972")||number.startsWith("+351")){
					trimmed_number=trimmed_number.substring(4);
						Log.d("sms", "trimed number" + number);
						
			    }
				
				
				// PhoneLookup matches the trimmed number against stored contacts; only the first
				// match's display name is used.
				Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(trimmed_number));
				Cursor cursor = getContentResolver().query(uri,
						new String[] { Phone._ID, Phone.DISPLAY_NAME },
						null, null, null);
				try {

					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToNext();
						Contact_Name = cursor.getString(cursor
								.getColumnIndex(Phone.DISPLAY_NAME));
					} else {
						
						Contact_Name = number;
						}

					personList.get(index).put("name", Contact_Name);
				
				} finally {
					// The cursor is closed even if reading the name throws.
					if (cursor != null) {
						cursor.close();
					}
				}
	}

}
	
}
