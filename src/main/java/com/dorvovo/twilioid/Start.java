/*
 * Entry activity that sends the user to Welcome, CallActivity or Home. onCreate keeps the number
 * from a "tel:" intent, and onStart binds TwilioService when the "start_service" preference and
 * Global.isService_running both allow it. onResume, which follows those two calls, does the
 * routing and finishes Start on every branch. onStop unbinds only if a connection was made.
 */
package com.dorvovo.twilioid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.Toast;

/*
Start Activity , based on condition it goes anyone of these(Home or Welcome or callActivity)
 */
public class Start extends Activity {

   TwilioService service;
    SharedPreferences getcode ,servicerunning;
    String THISFILE = "Start";
    String filename = "codestore";
    String servicestatusfile = "servicestatusfile";
    /**
     * This stays null unless the launch came from a "tel:" intent; onResume uses it to choose the
     * call route.
     */
    String dialednumber = null;
    /**
     * Set by the connection callbacks, so onStop unbinds only after a bind has actually connected.
     */
    Boolean bounded = false;
   private ServiceConnection connection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            service = ((TwilioService.LocalBinder) binder).getService();
            Log.v(THISFILE,"Service bound");
            bounded = true;
        }
        public void onServiceDisconnected(ComponentName className)
        {
            service = null;
            bounded=false;
            Log.v(THISFILE,"unbound service");
        }

    };   

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ProjectFlow","Start");
         Log.v("start","oncreate");
          Uri data = getIntent().getData();

        // Only "tel" URIs are treated as dial requests; other data is ignored.
        if (data != null && "tel".equals(data. getScheme())) {
        	Log.v("Start", "data not null");

        	// Get the phone number
        	dialednumber=PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
        	if(dialednumber!=null)
        		   Log.v("Start", "dialednumber not equal to  null"+dialednumber);}
         
    }

    @Override
    public void onStart()
    {
    	super.onStart();
    	 servicerunning = getApplicationContext().getSharedPreferences(servicestatusfile, Context.MODE_PRIVATE);
         // A missing preference counts as true, so the service is bound by default when it is
         // running.
         Boolean servicestatus= servicerunning.getBoolean("start_service", true);
         if(servicestatus&&Global.isService_running){
        	 Intent serviceIntent = new Intent(getApplicationContext(),TwilioService.class);
     		    Log.v(THISFILE,"Binding service");
                bindService(serviceIntent,connection,BIND_AUTO_CREATE);
        }
        else  {
                    Log.v(THISFILE,"Service stopped in shared preference");
               }
    }
    @Override
    public void onStop()
    {
    	super.onStop();
    	// Unbinding needs both a live binding and a running service; this matches the condition
    	// used in onStart.
    	if((bounded)&&(Global.isService_running)){
    		Log.v(THISFILE,"if((bounded)&&(Global.isService_running) do unbind");
            unbindService(connection);
            }
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.v("start", "onresume ");
        getcode = getApplicationContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
        String code = getcode.getString("Codekey","No code");
        // With no stored account code, setup has not been done, so the user is sent to Welcome
        // whether or not a number was dialed.
        if(code.equals("No code")){
      	 Log.v(" Start", "code.equals(No code)");
           Intent in = new Intent(this,Welcome.class);
           in.putExtra("from", "start");
           in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           startActivity(in);
           finish();
        }
        else if(dialednumber!=null){
    			 if(Global.isService_running){
    				 Log.v(THISFILE, "dialednumber!=null and service running" );
    			  Intent intent=new Intent(this, CallActivity.class);
    			  intent.putExtra("Phonenumber",dialednumber);
    			  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		      startActivity(intent);
    		      finish();
    		      }
    		  else{
    			  Log.v(THISFILE, " service not running" );
   			   // The dial is dropped with a toast, and Start closes without opening any other
   			   // screen.
   			   Toast.makeText( this, "Twilioid not enabled", Toast.LENGTH_SHORT).show(); 
   			   finish();
    		  }
    	  }
        else
        {
          // With no dial request, the normal launch goes to Home and marks "from" as "start".
          Intent intent = new Intent(this, Home.class);
          intent.putExtra("from", "start");
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          finish();
        }
    }
  public void onDestroy(){
	  super.onDestroy();
	  }
}
