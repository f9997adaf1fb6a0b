/*
 * Shows the incoming call screen with the caller's number and contact name, and passes accept or
 * reject to TwilioService through a local binding. onCreate binds the service, registers a
 * receiver that closes the screen on the CLOSE_UI broadcast, and sets call_status to
 * incoming_not_response in the call_connect preferences. Each button overwrites that status before
 * calling the service and finishing. The buttons act only once the binding has delivered the
 * service and Global.isService_running is true; a tap before then does nothing.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class Receivecall extends Activity
{
TwilioService service;
AudioManager mAudioMgr;
ImageView speaker;
TextView text_number;
TextView text_name;
String THISFILE="Receivecall";
SharedPreferences incoming_call_connect;
private IntentReceiver intentReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("update_code","receieve call ");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receivecall);
		text_number=(TextView)findViewById(R.id.TV_IncomingNumber);
		text_name=(TextView)findViewById(R.id.TV_IncomingName);

		Intent bindIntent = new Intent(getApplicationContext(), TwilioService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. The service field stays null
		// until onServiceConnected arrives later on the main thread.
		bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
		Log.v(THISFILE,"Binding service");

		IntentFilter filter = new IntentFilter("com.dorvovo.Twilioid.CLOSE_UI");
		intentReceiver = new IntentReceiver();
		registerReceiver(intentReceiver, filter);


		incoming_call_connect = getSharedPreferences("call_connect", Context.MODE_PRIVATE);
		SharedPreferences.Editor incoming_edit  = incoming_call_connect.edit();
		// incoming_not_response is the starting status, and it stays if the screen closes without
		// a button tap.
		incoming_edit.putString("call_status", "incoming_not_response");
		incoming_edit.commit();

		Intent i=getIntent();
		String phonenumber=i.getStringExtra("phonenumber");
		text_number.setText(phonenumber);
		String name=CallActivity.getName(this, phonenumber);
		Log.d("incoming_number","name as  "+ name);
		// When the name starts with a plus, every plus is removed, and a name made only of digits
		// is shown as "Unknown Number". For example, "+15551234" becomes "15551234", which matches
		// [0-9]+.
		if(name.startsWith("+"))
		{
			name=name.replace("+","");
		}
		if(name.matches("[0-9]+"))
		{
			name="Unknown Number";
		}
		text_name.setText(name);

		/*Incoming call accept function*/
		ImageButton accept_call = (ImageButton) findViewById(R.id.Button_accept_call);
		accept_call.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Perform action on click
				Log.v(THISFILE," Acceptcall");
				// Both checks must pass. Otherwise the status stays unchanged and the screen stays
				// open.
				if(Global.isService_running && service!=null)
				{
					incoming_call_connect = getSharedPreferences("call_connect", Context.MODE_PRIVATE);
					SharedPreferences.Editor incoming_edit  = incoming_call_connect.edit();
					incoming_edit.putString("call_status", "incoming_attend");
					incoming_edit.commit();

					service.acceptcall();
					finish();
				}
			}
		});
		/*Reject call*/
		
		ImageButton reject_call = (ImageButton) findViewById(R.id.Button_reject_call);
		reject_call.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Perform action on click
				Log.v(" Receivecall","Endcall");
				if(Global.isService_running && service!=null)
				{
					incoming_call_connect = getSharedPreferences("call_connect", Context.MODE_PRIVATE);
					SharedPreferences.Editor incoming_edit  = incoming_call_connect.edit();
					incoming_edit.putString("call_status", "incoming_reject");
					incoming_edit.commit();

					service.rejectcall();
					finish();
				}
			}
		});
	}
	private ServiceConnection connection = new ServiceConnection(){
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
	        // The binder is the service's LocalBinder, which returns the service object for direct
	        // calls within this process.
	        service = ((TwilioService.LocalBinder) binder).getService();
	        Log.v(THISFILE,"Service bound");
        }
        public void onServiceDisconnected(ComponentName className) {
        	// The system calls this when the service's process is lost, after which button taps do
        	// nothing until the service reconnects.
        	service = null;
        	Log.v(THISFILE,"unbound service");
        }
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.receivecall, menu);
		return true;
	}
	/**
	 * Unregisters the close receiver. A second unregister raises IllegalArgumentException, which
	 * is ignored when its message says "Receiver not registered" and logged otherwise, so this can
	 * safely run before onDestroy does the same.
	 */
	public void calldisconnect()
	{
		if(intentReceiver!=null)
		{
			Log.v("receivecall","unregistering receiver ");
			try
			{
				unregisterReceiver(intentReceiver);	
			}
			catch(IllegalArgumentException e)
			{
				if (e.getMessage().contains("Receiver not registered")) 
				{
				}
				else
				{
					Log.v("receivecall","unregistering receiver error");
				}
			}
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public void onDestroy() 
	{
		
		if(intentReceiver!=null)
		{
			
			try
			{
				unregisterReceiver(intentReceiver);
			}
			catch(IllegalArgumentException e)
			{
				if (e.getMessage().contains("Receiver not registered"))
				{
				}
				else
				{
					Log.v("receivecall","unregistering receiver error");
				}
				
			}
		}
		// onCreate always binds, so every destroy unbinds.
		unbindService(connection);
		super.onDestroy();
	}	

	class IntentReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.v(THISFILE, "intentReceiver");
			// Any broadcast with this action closes the screen, whether or not a button was
			// tapped.
			if (intent.getAction().equals("com.dorvovo.Twilioid.CLOSE_UI"))
			{	
				Log.v("receivecall","close_page");
				finish();
			}
		}
	}
}
