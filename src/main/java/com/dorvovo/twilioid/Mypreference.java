/*
 * Shows the preference screen from R.layout.prefs and turns the call service on or off as the
 * "service_toggle" checkbox changes. Turning it on starts TwilioService, enables the boot receiver
 * and stores start_service=true in servicestatusfile. Turning it off asks a running service to
 * stop, disables the receiver and stores false. It then shows a progress dialog that cannot be
 * cancelled until Global.isService_running reads false. That flag is the state shared with the
 * service, and it is read from both the main thread and the waiting task.
 */
package com.dorvovo.twilioid;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class Mypreference extends PreferenceActivity {


    SharedPreferences servicerunning;
    String servicestatusfile="servicestatusfile";
    private ProgressDialog pd;
    String THISFILE="Preference";
    private BackgroundTask myasynctask;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.prefs);
        Log.d("ProjectFlow", "MyPreference");
        PreferenceManager pm = getPreferenceManager();
        CheckBoxPreference servicetoggle = (CheckBoxPreference) pm.findPreference("service_toggle");

        servicetoggle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // newValue is the checkbox state about to be saved. Returning true lets the
                // preference store it, so the checkbox always follows the user's tap.
                if (((Boolean) newValue).booleanValue())
                {
                    startservice();
                }
                else
                {
                    stopservice();
                }
                return true;
            }
        });
    }

    private void startservice()
    {
        Log.v(THISFILE, "start service");

        // Because setClass makes the intent explicit, TwilioService receives it whatever its
        // action string says.
        Intent i=new Intent("com.example.android.apis.FOREGROUND");
        i.setClass(this, TwilioService.class);
        startService(i);
        PackageManager pm  = Mypreference.this.getPackageManager();
        // Enabling the receiver component lets the system deliver its broadcasts again, and
        // DONT_KILL_APP keeps the app process running through the change.
        pm.setComponentEnabledSetting(new ComponentName(getApplicationContext(), StartTwilioServiceAtBootReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED , PackageManager.DONT_KILL_APP);
        servicerunning = getApplicationContext().getSharedPreferences(servicestatusfile,MODE_PRIVATE);
        SharedPreferences.Editor servicerunning_edit  = servicerunning.edit();
        // commit writes to disk before returning, so the flag is saved by the time this method
        // ends.
        servicerunning_edit.putBoolean("start_service",true);
        servicerunning_edit.commit();
    }
    private void stopservice()
    {
        // The stop is sent only when the service is flagged as running. The boot receiver is
        // disabled and the stored flag cleared either way, as the checkbox unchecks.
        if(Global.isService_running)
        {
            Log.v(THISFILE, "stop service");
            Intent i=new Intent(this, TwilioService.class);
            // The stop request reaches the service as a start command carrying status=stop, not
            // through stopService.
            i.putExtra("status","stop");
            startService(i);
        }
        PackageManager pm  = Mypreference.this.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(getApplicationContext(), StartTwilioServiceAtBootReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED , PackageManager.DONT_KILL_APP);

        servicerunning = getApplicationContext().getSharedPreferences(servicestatusfile,MODE_PRIVATE);
        SharedPreferences.Editor servicerunning_edit  = servicerunning.edit();
        servicerunning_edit.putBoolean("start_service",false);
        servicerunning_edit.commit();

        // The wait task runs even when no stop was sent. In that case the flag is already false,
        // and the dialog closes almost at once.
        myasynctask =new BackgroundTask(Mypreference.this);
        myasynctask.execute();

    }
    private class BackgroundTask extends AsyncTask<Integer,Integer,Integer>
    {
        Context context;

        BackgroundTask(Context context)
        {
            this.context=context;
        }

        @Override
        protected void onPreExecute()
        {
            // setCancelable(false) keeps the user on this screen until the service flag turns
            // false.
            pd = new ProgressDialog(context);
            pd.setTitle("Processing...");
            pd.setMessage("Please wait.");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            if (!pd.isShowing())
            {
                try
                {
                    // Any exception from show is swallowed, and the wait goes on without a visible
                    // dialog.
                    pd.show();
                }
                catch (Exception e)
                {
                }
            }

        }

        @Override
        protected Integer doInBackground(Integer...i)
        {
            Boolean flag = true;

            // Wait until the service reports that it has stopped
            while(flag)
            {
                if(Global.isService_running==false)
                {
                    Log.v("THISFILE", "Global.isService_running is false");
                    flag = false;
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {

            Log.v("THISFILE", "onPostExecute");
            // This runs on the main thread. The first dismiss closes the dialog, and the later
            // block dismisses again only if it still shows.
            pd.dismiss();

            if(pd!=null)
            {

                Log.v("THISFILE", "Global.isService_running is false");
                if (pd.isShowing())
                {
                    try
                    {
                        pd.dismiss();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

    }
}
