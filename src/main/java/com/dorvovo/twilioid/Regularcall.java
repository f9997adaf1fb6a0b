/*
 * Shows the screen for a call in progress, with a DTMF keypad and an end button, and talks to
 * TwilioService through a local binding. onCreate checks which of the extras phonenumber,
 * callerid, extension or Type are present to set the shown label and calldirection. It then binds
 * the service and registers a receiver that finishes the screen on the CLOSE_UI broadcast. Keypad
 * taps send the button's text as DTMF. Endcall chooses disconnect_incoming or disconnect by
 * calldirection and finishes only when the service returns 1. onDestroy unbinds and unregisters.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

public class Regularcall extends Activity
{
	TwilioService service;
	String dialled_no;
	/**
	 * calldirection stays null when none of the four extras is present, and then disconnectcall
	 * does nothing.
	 */
	String calldirection=null;
	String THISFILE="Regularcall";
	Animation animFadein;
	private FirstReceiver firstReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("update_code","RegularCall");
		Log.v(THISFILE,"reached oncreate");
		setContentView(R.layout.activity_regularcall);

		TextView callstatus=(TextView)findViewById(R.id.TV_CallingNo);
		TextView call_direction_textview=(TextView)findViewById(R.id.TV_Call_status);
	
		animFadein = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_in);
		callstatus.startAnimation(animFadein);
		
		Intent bindIntent = new Intent(getApplicationContext(), TwilioService.class);
		
		Log.v(THISFILE,"Binding service");
		
		bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);

		/* from regular dial*/
		if(getIntent()!=null && getIntent().getStringExtra("phonenumber")!= null)
		{
			Log.v(THISFILE, "outgoing call from regular dial");
			calldirection="outgoing";
			call_direction_textview.setText("Outgoing call");
			dialled_no=getIntent().getStringExtra("phonenumber");
			if(dialled_no!=null)
			{
				// A plus is added in front, so "15551234" shows as "+15551234".
				callstatus.setText("+"+dialled_no);
			}
		}
		/*incoming call*/
		if(getIntent()!=null && getIntent().getStringExtra("callerid")!= null)
		{
			Log.v("calling", "incoming call");
			calldirection="incoming";
			call_direction_textview.setText("Incoming call");
			dialled_no=getIntent().getStringExtra("callerid");
			if(dialled_no!=null)
			{
				// Each "client" in the caller id is replaced, so "client101" shows as
				// "Extension101".
				callstatus.setText(dialled_no.replace("client", "Extension"));
			}
		}
		
		/* from twilio Dial*/
		if(getIntent()!=null && getIntent().getStringExtra("extension")!= null)
		{
			Log.v(THISFILE, "Outgoingfrom twilio call");
			calldirection="outgoing";
			String extension=getIntent().getStringExtra("extension");
			if(extension!=null)
			{
				callstatus.setText(extension);
			}
		}
		/*Call to conference or custom*/
		if(getIntent()!=null && getIntent().getStringExtra("Type")!= null)
		{
			Log.v("Calling","Outgoing to conference or custom");
			calldirection="outgoing";
			String extension=getIntent().getStringExtra("Type");
			if(extension!=null)
			{
				callstatus.setText(extension);
			}
		}
		IntentFilter filter = new IntentFilter("com.dorvovo.Twilioid.CLOSE_UI");
		firstReceiver = new FirstReceiver();
		registerReceiver(firstReceiver, filter);

		View.OnClickListener dialerClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
 // Perform action on click
				Button button = (Button)v;
				// The button label, such as "5" or "#", is the tone that is sent.
				String buttonstr = (String)button.getText();

				// Taps made before the binding delivers the service are dropped.
				if(service!=null)
				{
					service.senddtmf(buttonstr);
				}
			}
		};

		Button b;
		b = (Button)findViewById(R.id.Button00);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.Button01);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.Button02);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.Button03);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.Button04);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.Button05);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.Button06);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.Button07);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.Button08);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.Button09);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.ButtonStar);
		b.setOnClickListener(dialerClickListener);
		b=(Button)findViewById(R.id.Button00);
		b.setOnClickListener(dialerClickListener);
		b = (Button)findViewById(R.id.ButtonPound);
		b.setOnClickListener(dialerClickListener);
	}
	
	private ServiceConnection connection = new ServiceConnection()
	{
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
	        service = ((TwilioService.LocalBinder) binder).getService();
	        Log.v(THISFILE,"Service bound");
        }
        public void onServiceDisconnected(ComponentName className) {
        	service = null;
        	Log.v(THISFILE,"unbound service");
        }
    };
    // disconnect the active call
    public void Endcall(View v)
    {
    	Log.v(THISFILE, "Endcall");
    	disconnectcall();
    }
    public void disconnectcall() 
    {
    if(Global.isService_running)
        {
        Log.v(THISFILE, "disconnectcall Global.isService_running");

        if(service!=null)
        {
            if (calldirection != null )
            {
                // Any direction other than "incoming", which here means "outgoing", uses
                // disconnect.
                if (calldirection.equals("incoming")  )
                {
                    Log.v(THISFILE, "disconnectcall calldirection.equals(incoming)");

                    // A result other than 1 leaves the screen open, so the user can tap end again.
                    if (service.disconnect_incoming() == 1)
                    {
                        Log.v(THISFILE, "disconnected incoming call");
                        finish();
                    }
                }
                else
                {
                    Log.v(THISFILE, "disconnectcall calldirection.equals(outgoing )");

                    if(service.disconnect()==1)
                    {
                        Log.v(THISFILE, "disconnected outgoing call");
                        finish();
                    }
                }
            }
        }
    	}
	}
	@Override
    public void onDestroy()
    {
	 	Log.v(THISFILE, "onDestroy unbindService");
	 	// The service is unbound before the receiver is unregistered.
	 	unbindService(connection);
	 	try
		{
	 		unregisterReceiver(firstReceiver);
		}
		catch(IllegalArgumentException e)
		{
			// An IllegalArgumentException whose message says "Receiver not registered" is ignored,
			// and any other is rethrown. Receivecall, by contrast, only logs the other errors.
			if (e.getMessage().contains("Receiver not registered"))
			{
				
			}
			else
			{
				throw e;
			}
			
		}
	 	
     	super.onDestroy();
    }

	class FirstReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.v(THISFILE, "FirstReceiver");
			// Any broadcast with this action closes the screen, whatever the call state.
			if (intent.getAction().equals("com.dorvovo.Twilioid.CLOSE_UI"))
			{
					Log.v(THISFILE,"FirstReceiver.equals(Callstatus.intent_disconnected)");
					finish();
			}
		}
	}
}
