/*
 * Custom-call screen that works like the conference screen but passes "custom" to makecall.
 * TwilioService is bound in onCreate, the service reference is filled by onServiceConnected, and
 * the binding is released in onDestroy.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CustomActivity extends Activity {
	TextView custom_activity;
	TwilioService service;
	String THISFILE = "CustomActivity";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom);
		custom_activity =(TextView)findViewById(R.id.custom_activity);
		Intent intent = new Intent(getApplicationContext(), TwilioService.class);
		Log.v(THISFILE,"Binding service");
        // BIND_AUTO_CREATE creates the service if needed. The call is asynchronous, so service
        // stays null until onServiceConnected runs.
        bindService(intent, connection, Context.BIND_AUTO_CREATE); 
		// activity_custom has its own button with this id, so the same lookup works as in the
		// conference screen.
		Button button = (Button) findViewById(R.id.Button_confEntry);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int status=0;
				// If Global.isService_running is false the tap is ignored and no status is shown.
				if(Global.isService_running){
					if(service!=null)
					{
						// The first argument is null here, as in the conference screen. Only a
						// CALL_CONNECTED status closes the screen.
						status = service.makecall(null,"custom");
						// Only CALL_CONNECTED closes the screen.
						if(status == Callstatus.CALL_CONNECTED)
						finish();
					}
					else
					{
						((TextView) findViewById(R.id.TV_currentstatus)).setText("Not able to connect the call Device not available");
						Log.v(THISFILE,"No phone");
					}
				}	
			}
		});
	
	}
	 @Override
    public void onDestroy() {
    	// Releases the binding made in onCreate.
    	unbindService(connection);
        super.onDestroy();
    }
		private ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				CustomActivity.this.service = ((TwilioService.LocalBinder)binder).getService();
				Log.v(THISFILE,"Service bound");
				
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// After a disconnect, taps show the "Device not available" message until a new
				// bind succeeds.
				CustomActivity.this.service = null;
				Log.v(THISFILE,"unbound service");
			}
		};
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.custom, menu);
			return true;
		}
}
