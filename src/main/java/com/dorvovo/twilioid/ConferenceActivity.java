/*
 * Conference-call screen: it binds to TwilioService and, on a button tap, asks the bound service
 * to place a call in "conference" mode. The binding is made in onCreate and released in onDestroy.
 * The service reference is only set once onServiceConnected has run.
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

public class ConferenceActivity extends Activity {
	TwilioService service;
	String THISFILE = "ConferenceActivity";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conference);
		// bind so that the service is available and onDestroy can unbind it
		Intent intent = new Intent(getApplicationContext(), TwilioService.class);
		Log.v(THISFILE,"Binding service");
		// BIND_AUTO_CREATE creates the service if it is not already running. The connection field
		// is already set before onCreate runs, because field initializers run when the object is
		// built.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
		Button button = (Button) findViewById(R.id.Button_confEntry);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int status=0;
				// While Global.isService_running is false the tap does nothing, not even a status
				// message.
				if(Global.isService_running){
					if(service!=null)
					{
						// service stays null until the bind completes or after a disconnect; in
						// that case the else branch shows the message instead.
						status = service.makecall(null,"conference");
						// Only CALL_CONNECTED closes the screen. Any other value keeps it open.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.conference, menu);
		return true;
	}
	 @Override
    public void onDestroy() {
    	// Pairs with the bindService call in onCreate.
    	unbindService(connection);
        super.onDestroy();
    }
		private ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				ConferenceActivity.this.service = ((TwilioService.LocalBinder)binder).getService();
				Log.v(THISFILE,"Service bound");
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Dropping the reference makes later taps take the "Device not available" branch
				// until the service is bound again.
				ConferenceActivity.this.service = null;
				Log.v(THISFILE,"unbound service");
			}
		};
}
