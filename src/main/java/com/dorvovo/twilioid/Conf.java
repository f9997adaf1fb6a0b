/*
 * Lets the user choose or type a default country code and saves it, and wipes local state tied to
 * an old code when the screen is opened with a different one. onCreate first stores the incoming
 * code_intent and compares it with the code saved under home_activity. On a mismatch it deletes
 * both databases, clears several preference files, removes the old code's records through both DB
 * helpers, and then stops and restarts TwilioService. The spinner only fills the code field; the
 * Next button saves the field under Countrycode and then opens Home.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class Conf extends Activity {	
	
	Context context = this;
	String code_intent="";
	String code_check_value;
	DBHelper dbHelper;
	DBHelperForContacts dbHelperForContacts;
	SQLiteDatabase db1,db2;
	
	String from=null;
	String Phonenumber= null;
	Mypreference mypreference = new Mypreference();
	private ProgressDialog pd;
	SharedPreferences country_code,call_activity,servicerunning,sms_activity,time_pref;
	String servicestatusfile = "servicestatusfile";
	EditText default_code;
	/**
	 * Static, so the value outlives this activity; in the code here it only ever moves from
	 * "not_changed" to "changed".
	 */
	public static String check_value = "not_changed";
	String home;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf);
		dbHelper=new DBHelper(this);
		dbHelperForContacts=new DBHelperForContacts(this);
		
		// A missing extra stores null here, which counts as no new code.
		code_intent = getIntent().getStringExtra("code_intent");	
		//store the code_intent into sharedpreference
		SharedPreferences sp_code_intent = getSharedPreferences("code_intent", MODE_PRIVATE);
		// With no code_intent extra this writes null, and SharedPreferences treats a null string
		// as removing the key, so an earlier stored code is dropped.
		SharedPreferences.Editor edit = sp_code_intent.edit();
		edit.putString("code_intent", code_intent);
		edit.commit();
		//get home value to check with original one
		SharedPreferences sp=getSharedPreferences("home_activity", MODE_PRIVATE); 
		// home stays null until a code has been saved under home_activity, so on the first pass
		// the reset block is skipped and only the log at the else branch runs.
		home = sp.getString("home_activity", null);
		Log.d("existing_code","home value as "+home); 
		Log.d("existing_code","code intent "+code_intent);
		if(home!=null){
		// Example: home "A1" with code_intent "B2" runs the full reset; code_intent "A1" or a
		// missing extra leaves everything as it is.
		if(code_intent!=null && !home.equals(code_intent)){
			//check_value is used for to check whether code has changed or not for the existing one and called once
			check_value ="changed";
			//delete contacts and call logs database
			deleteDatabase("MyContacts");
			// Both databases are removed before anything that reads them runs, so a new code
			// starts without contacts or call logs from the old one.
			deleteDatabase("MyDatabase");
			//and send value to the home activity
			SharedPreferences change_mode = getSharedPreferences("change_mode", MODE_PRIVATE);
			SharedPreferences.Editor edit2 = change_mode.edit();
			// A separate flag file that the home screen can read, because check_value only lives
			// as long as the process.
			edit2.putString("change_mode", "changed");
			edit2.commit();
			//removing all the sharedpreferences values
			SharedPreferences default_pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit0 = default_pref.edit();
			edit0.clear();
			edit0.commit();
			call_activity = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit1 = call_activity.edit();
			edit1.clear();
			edit1.commit();
			sms_activity = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit3 = sms_activity.edit();
			edit3.clear();
			edit3.commit();
			// Clearing time_stamp removes time_value, so the next notification request reads null
			// as its previous timestamp.
			time_pref = getSharedPreferences("time_stamp",MODE_PRIVATE);
			SharedPreferences.Editor edit4 = time_pref.edit();
			edit4.clear();
			edit4.commit();
			SharedPreferences call_connect = getSharedPreferences("call_connect",MODE_PRIVATE);
			SharedPreferences.Editor edit5 = call_connect.edit();
			edit5.clear();
			edit5.commit();
			SharedPreferences call_no = getSharedPreferences("call_no",MODE_PRIVATE);
			SharedPreferences.Editor edit6 = call_no.edit();
			edit6.clear();
			edit6.commit();
			//delete old code db records
			dbHelper.deleteOldTokenRecords(home);
			dbHelperForContacts.deleteOldTokenRecords(home);
			//stop the service
			stopservice();
			//start the service again
			startservice();
			
		}
		}
		else{
			Log.d("home_check_msg","called before reach home activity");
		}

		// Each extra is removed after it is read, so later reads of the same intent no longer see
		// from or Phonenumber.
		if (getIntent() != null){
			
			if(getIntent().getStringExtra("from")!= null){
				from = getIntent().getStringExtra("from");
				Log.v("conf","from="+from);
				getIntent().removeExtra("from");
			}
			else
				Log.v("conf", "from is null");
			if(getIntent().getStringExtra("Phonenumber")!=null){
				Phonenumber = getIntent().getStringExtra("Phonenumber");
				getIntent().removeExtra("Phonenumber");
			}
		}
		default_code = (EditText)findViewById(R.id.ET_def_code);
				
		// countries must be filled before the adapter is built below; the field itself is declared
		// further down in the class.
		countries = getResources().getStringArray(R.array.countries_array);

		// Application of the Array to the Spinner
		Spinner spinner = (Spinner)findViewById(R.id.spinner1);
		ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, countries);
		spinner.setAdapter(spinnerArrayAdapter);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The code is chosen by index. For example, position 4 puts "91" in the field and
			// toasts countries[4]. Position 0 matches no case.
			int position_val = parent.getSelectedItemPosition();
			String code = "0";

			switch (position_val) {
			case 1:
				code = "1";
				break;
			case 2:
				code = "33";
				break;
			case 3:
				code = "49";
				break;
			case 4:
				code = "91";
				break;
			case 5:
				code = "972";
				break;
			case 6:
				code = "39";
				break;
			case 7:
				code = "81";
				break;
			case 8:
				code = "351";
				break;
			case 9:
				code = "34";
				break;
			case 10:
				code = "44";
				break;
			case 11:
				code = "1";
				break;
			}
			
			// Position 0 and any position above 11 keep the starting "0", so the field and the
			// toast are skipped and the text already typed stays.
			if (code != "0"){
				Toast.makeText(getBaseContext(),
						"you selected " + countries[position_val], Toast.LENGTH_SHORT)
						.show();
				default_code.setText(code);
			}			
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			    //already country code is selected then don't do anything
			}

	});

		// Pre-fills the field with the last saved code. "No id" is the value getString gives when
		// nothing has been saved yet.
		country_code = getSharedPreferences("country_code", MODE_PRIVATE);
		String code = country_code.getString("Countrycode", "No id");
		if (code != "No id")
			default_code.setText(code);
		 Button Button_next=(Button)findViewById(R.id.Button_next);
		 Button_next.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 
	        	 String default_code = Conf.this.default_code.getText().toString();
					SharedPreferences.Editor country_edit = country_code.edit();
					country_edit.putString("Countrycode", default_code);
					country_edit.commit();
	        	// Routing: from "start" opens Home and passes Phonenumber on. A null from opens
	        	// Home without it. Any other non-null from saves the code but leaves this screen
	        	// open.
	        	if(from != null){
	        	if(from.equals("start")){	        		
	        		Log.v("conf","calling home");
	        	   Intent intent =new Intent(Conf.this,Home.class);
	        	   intent.putExtra("Phonenumber",Phonenumber);
	        	   startActivity(intent);
	        	   finish();
	        			
	        		}
	        	}
	        	else{
	        		Log.d("home_check_msg","come to settings activity");
	        		Intent intent =new Intent(Conf.this,Home.class);
		        	   startActivity(intent);
		        	   finish();
	        	}
	         }

	    });
	}
	
	String[] countries;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.conf, menu);
		return true;
	}
	private void startservice() {
		// Starts the service, enables the boot receiver so the service can start again after a
		// reboot, and records start_service true.
		Intent i = new Intent("com.example.android.apis.FOREGROUND");
		i.setClass(this, TwilioService.class);
		startService(i);
		getPackageManager().setComponentEnabledSetting(
				new ComponentName(getApplicationContext(),
						com.dorvovo.twilioid.StartTwilioServiceAtBootReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		servicerunning = getApplicationContext().getSharedPreferences(
				servicestatusfile, MODE_PRIVATE); 
		
		SharedPreferences.Editor editor = servicerunning.edit();
		editor.putBoolean("start_service", true);
		editor.commit();
	}
	private void stopservice() {
		// Runs only while Global.isService_running is set. If it is not set, nothing changes,
		// including the receiver state and the start_service flag.
		if(Global.isService_running){
			// Turn off service
			Intent i = new Intent(this, TwilioService.class);
			// The stop is sent as a status extra through startService, so TwilioService itself
			// handles the request.
			i.putExtra("status", "stop");
			startService(i);

			getPackageManager().setComponentEnabledSetting(
					new ComponentName(
							getApplicationContext(),
							com.dorvovo.twilioid.StartTwilioServiceAtBootReceiver.class),
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
			servicerunning = getApplicationContext().getSharedPreferences(
					servicestatusfile, MODE_PRIVATE);
			SharedPreferences.Editor editor = servicerunning.edit();
			editor.putBoolean("start_service", false);
			editor.commit();
			
		}
		
	}
}
