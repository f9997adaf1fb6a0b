/*
 * Receives push messages whose data carries title, body and click_action, then for each one sends
 * a request to a server, stores the reply through DBHelper and shows a notification.
 * onMessageReceived copies the data fields into fields and starts an Update task. Its onPreExecute
 * reads the stored code and the last request time from SharedPreferences, and doInBackground
 * performs the HTTP GET. onPostExecute, back on the main thread, writes the database row, saves
 * the new time only when the server answered, then calls Sendnotification. The token and time_pref
 * fields are filled by the task and kept on the service.
 */
package com.dorvovo.twilioid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    SharedPreferences token;
     String pattern;
    private DBHelper mydb ;
    String codefilename="codestore";
    String Title,Text;
    String click_action;
    String value;
    SharedPreferences time_pref;


    private final String CHANNEL_ID = "personal_notifications";
    private final String CHANNEL_NAME = "twilioid_personal_notifications";
    private final String CHANNEL_DESC = "twilioid_personal_notifications_channel";
    /**
     * NOTIFICATION_ID is both the notify id and the PendingIntent request code, so each new
     * notification replaces the one shown before it.
     */
    private final int NOTIFICATION_ID = 1;

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

            if(remoteMessage != null)
            {
                // getData returns null for a missing key, and that null is carried through to the
                // notification's title or text.
                Title = remoteMessage.getData().get("title");
                Text = remoteMessage.getData().get("body");
                click_action = remoteMessage.getData().get("click_action");
                Log.v("Remote ","Title "+Title);
                Log.v("Remote ","Text "+Text);
                Log.v("Remote ","Title "+click_action);

               // The network call runs in Update off the main thread. Each Update keeps its own
               // copy of Title and Text, so a second message arriving before the task ends does
               // not change them.
               new Update().execute();
            }
    }

    /**
     * Shows one notification whose tap opens SmsView, with the message title passed as the
     * "Notifynumber" extra.
     */
    private void Sendnotification(String title, String text)
    {
        // Intent to open the SMS view
        Intent intent = new Intent(this, SmsView.class);
        intent.putExtra("Notifynumber", title);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // CHANNEL_ID is registered twice here: first by createnotificationchannel with default
        // importance, then below with high importance, lights and vibration. Before Android O
        // neither step runs, and the builder's priority and sound are used instead.
        createnotificationchannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(CHANNEL_DESC);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // The values alternate between off and on times in milliseconds, starting with a
            // delay: wait 100, vibrate 200, pause 300, vibrate 400, and so on.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            m.createNotificationChannel(notificationChannel);

        }

        // With CLEAR_TOP, an SmsView already in the task is brought forward with the activities
        // above it closed, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is NOTIFICATION_ID, FLAG_ONE_SHOT lets this intent fire only once, and
        // FLAG_UPDATE_CURRENT puts this message's number into a still unused earlier intent.
        PendingIntent pIntent = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
        );




        // Build the notification
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_sms)
                .setContentTitle(title)
                .setContentText(text)
                .setColorized(true)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSound(alarmSound);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is fixed, only the latest message's notification stays visible.
        mNotificationManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
    }

    /**
     * Registers CHANNEL_ID with default importance on Android O and later. On older versions it
     * does nothing, since notification channels do not exist there.
     */
    private void createnotificationchannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = "Personal Notifications";
            String description = "private Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    class Update extends AsyncTask<Void,Void,Void>
    {
        // This message's own values, apart from those of a message that arrives meanwhile.
        String Title = MyFirebaseMessagingService.this.Title, Text = MyFirebaseMessagingService.this.Text;
        String existingcode, request_timestamp, strurl, update_values;
        SharedPreferences.Editor time_edit;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // When no code has been stored, "Codekey" falls back to the literal "No id", and that
            // text is then sent in the query.
            token = getApplicationContext().getSharedPreferences(codefilename, MODE_PRIVATE);
            existingcode = token.getString("Codekey", "No id");

            // Seconds since the epoch, e.g. 1700000000123 ms becomes "1700000000". The request asks
            // for messages since the previously stored "time_value", as FullSms does, and this
            // value replaces it once the request has answered.
            Long tsLong = System.currentTimeMillis()/1000;
            request_timestamp = String.valueOf(tsLong);

            time_pref = getSharedPreferences("time_stamp", Context.MODE_PRIVATE);
            // If time_value was never stored, getString returns null and string concatenation puts
            // the text "null" into the timestamp parameter.
            strurl =  "https://sms-relay.example/incomingandoutgoingmsgsort.php?code="+existingcode+"&timestamp="+time_pref.getString("time_value", null);

            // The new time is only staged in the editor here. It is committed in onPostExecute,
            // and only if a response line arrived, so a failed request is retried from the old
            // time on the next message.
            time_edit  = time_pref.edit();
            time_edit.putString("time_value",request_timestamp);
        }

        @Override
        protected Void doInBackground(Void... params)
        {

            try
            {

                URL url = new URL(strurl);
                // This runs on the task's background thread. No timeouts are set, so the defaults
                // of HttpURLConnection apply.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();


                BufferedReader reader= new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Only the first response line is kept. On any exception update_values stays
                // null, and onPostExecute still runs.
                update_values =reader.readLine();
                reader.close();
                urlConnection.disconnect();
            }

            catch(Exception e)
            {
                System.out.println(e);
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // A new DBHelper is opened for each message and closed once the row has been inserted.
            mydb = new DBHelper(MyFirebaseMessagingService.this);
            mydb.getWritableDatabase();

            java.text.DateFormat dateFormat= android.text.format.DateFormat.getDateFormat(getApplicationContext());
            java.text.DateFormat timeFormat= android.text.format.DateFormat.getTimeFormat(getApplicationContext());
            // The localized date pattern gets its slashes replaced and the time pattern appended.
            // For example, "M/d/yy" with "h:mm a" gives "M-d-yy h:mm a". The result follows the
            // device locale.
            pattern = ((SimpleDateFormat) dateFormat).toLocalizedPattern();
            String pattern_time =((SimpleDateFormat) timeFormat).toLocalizedPattern();
            pattern=pattern.replace("/","-");
            pattern=pattern+" "+ pattern_time;

            if(update_values!=null){
                time_edit.commit();
            }
            // insertContacts receives the raw first response line, which is null if the request
            // failed, together with the format pattern and the code used in the request.
            mydb.insertContacts(update_values,pattern,existingcode);

            mydb.close();
            // The notification uses this task's copied Title and Text and appears only after the
            // database write.
            Sendnotification(Title,Text);
        }
    }
}
