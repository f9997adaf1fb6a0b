/*
 * Drives the dialer, the call history and the in-call screen against a running backend and an
 * online service. Each test starts the backend, brings the device online through AppTest, then
 * works the screens by clicks. It checks the activities they start, the history list and database,
 * and the state TwilioService reports. With the backend's data a fresh dialer shows three history
 * rows, and one dialled call makes four.
 */
package com.dorvovo.twilioid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

public class CallTest extends AppTest {

    /**
     * Waits until the new dialer's bind to TwilioService has landed, so clicks can reach the
     * service.
     */
    CallActivity dialer() {
        CallActivity dialer = Robolectric.buildActivity(CallActivity.class).setup().get();
        waitFor(() -> dialer.service != null);
        return dialer;
    }

    /**
     * Reads the text of a TextView by id; other test classes reuse it.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dialsANumberIntoTheHistoryAndTheCallScreen() throws Exception {
        startBackend();
        TwilioService phone = online("demo", "42");
        CallActivity dialer = dialer();
        waitFor(() -> dialer.myJSON != null);
        ((EditText) dialer.findViewById(R.id.ET_getNumber)).setText("15550100");
        dialer.findViewById(R.id.Button_call_now).performClick();

        Intent calling = next(Calling.class);
        // The typed digits gain a leading +: 15550100 becomes +15550100, both in the Calling
        // intent and in the newest database row.
        assertEquals("+15550100", calling.getStringExtra("phonenumber"));
        // The dial itself places the call, so the device is already busy before the Calling screen
        // is built.
        assertEquals(Callstatus.PHONE_BUSY, (int) phone.isdeviceonline());
        assertEquals("+15550100", new DBHelperForContacts(app).onClickRetrieveData().get(0).get("number"));
        Calling screen = Robolectric.buildActivity(Calling.class, calling).setup().get();
        assertEquals("Outgoing call", text(screen, R.id.TV_Call_status));
        assertEquals("+15550100", text(screen, R.id.TV_CallingNo));

        // Hangs up through the service and reloads a dialer: three server rows plus this call make
        // four, and the new call comes first in the query for code demo.
        phone.disconnect();
        CallActivity again = dialer();
        waitFor(() -> again.myJSON != null);
        DBHelperForContacts calls = new DBHelperForContacts(app);
        assertEquals(4, calls.onClickRetrieveData().size());
        assertEquals("+15550100", calls.retrieveDataFromDatabase("demo").get(0).get("number"));
        ListView history = again.findViewById(R.id.list_view_full);
        assertEquals(4, history.getAdapter().getCount());
        // Tapping row 0 redials the newest entry, which makes the device busy again.
        history.performItemClick(null, 0, 0);
        assertEquals("+15550100", next(Calling.class).getStringExtra("phonenumber"));
        assertEquals(Callstatus.PHONE_BUSY, (int) phone.isdeviceonline());
    }

    @Test
    public void refusesAShortNumberAndFillsAPickedContact() throws Exception {
        startBackend();
        online("demo", "42");
        // Registers the one-contact provider under the contacts authority so the dialer's pick and
        // lookup queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // With no country code stored the number field starts empty; with code 1 it is prefilled
        // with 1.
        prefs("country_code").edit().clear().commit();
        assertEquals("", text(dialer(), R.id.ET_getNumber));
        prefs("country_code").edit().putString("Countrycode", "1").commit();
        CallActivity dialer = dialer();
        assertEquals("1", text(dialer, R.id.ET_getNumber));
        ((EditText) dialer.findViewById(R.id.ET_getNumber)).setText("");
        dialer.findViewById(R.id.Button_call_now).performClick();
        waitForToast("Invalid phone number");
        assertEquals(Callstatus.PHONE_ONLINE, (int) service.get().isdeviceonline());

        dialer.findViewById(R.id.Button_contact).performClick();
        Intent pick = shadowOf(dialer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns contact 1 as the pick; the provider's +1 555 0100 appears as 15550100, so only
        // the digits reach the field.
        shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        assertEquals("15550100", text(dialer, R.id.ET_getNumber));
    }

    @Test
    public void aHistoryTapAfterARefusedDialCallsTheRowShown() throws Exception {
        startBackend();
        online("demo", "42");
        CallActivity dialer = dialer();
        waitFor(() -> dialer.myJSON != null);
        ((EditText) dialer.findViewById(R.id.ET_getNumber)).setText("");
        dialer.findViewById(R.id.Button_call_now).performClick();
        waitForToast("Invalid phone number");

        ListView history = dialer.findViewById(R.id.list_view_full);
        // After a refused dial, tapping the last row must start a call to exactly the number the
        // adapter holds at that position.
        int last = history.getAdapter().getCount() - 1;
        Object shown = ((Map<?, ?>) history.getAdapter().getItem(last)).get("number");
        history.performItemClick(null, last, 0);
        assertEquals(shown, next(Calling.class).getStringExtra("phonenumber"));
    }

    @Test
    public void aSecondDialDuringACallLeavesTheCallToItsEndButton() throws Exception {
        startBackend();
        TwilioService phone = online("demo", "42");
        // A call placed straight through the service keeps the device busy for the rest of the
        // test.
        assertEquals(Callstatus.CALL_CONNECTED, (int) phone.makecall("+15550100", "regular"));
        Calling screen = Robolectric.buildActivity(Calling.class, new Intent(app, Calling.class)
                .putExtra("phonenumber", "+15550100").putExtra("personname", "+15550100")).setup().get();
        waitFor(() -> screen.service != null);

        CallActivity dialer = dialer();
        ((EditText) dialer.findViewById(R.id.ET_getNumber)).setText("15550101");
        dialer.findViewById(R.id.Button_call_now).performClick();
        // The second dial is refused with a toast and the device stays busy, so the first call is
        // left running.
        waitForToast(" Call not connected ");
        assertEquals(Callstatus.PHONE_BUSY, (int) phone.isdeviceonline());

        // The Calling screen's end button is what frees the device.
        screen.findViewById(R.id.Button_end_call).performClick();
        assertEquals(Callstatus.PHONE_ONLINE, (int) phone.isdeviceonline());
    }

    /** Lays the list out one row high, as a scrolled screen shows it. */
    static void layOut(ListView list) {
        // Measure and layout both run because the list places rows and reports its first visible
        // position only after a layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 60);
    }

    @Test
    public void mergesServerHistoryInFullThenOnlyNewerRows() throws Exception {
        startBackend();
        online("demo", "42");
        CallActivity dialer = dialer();
        ListView history = dialer.findViewById(R.id.list_view_full);
        waitFor(() -> history.getAdapter() != null);
        // The first load shows the three rows the backend returns.
        assertEquals(3, history.getAdapter().getCount());
        View top = dialer.findViewById(R.id.floating_button);
        // Scrolled to row 2, the back-to-top button shows; clicking it returns to row 0 and hides
        // the button again.
        history.setSelection(2);
        layOut(history);
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        layOut(history);
        assertEquals(0, history.getFirstVisiblePosition());
        assertEquals(View.INVISIBLE, top.getVisibility());
        // The newest row's timestamp is kept in default preferences under timestamp.
        String newest = (String) ((Map<?, ?>) history.getAdapter().getItem(0)).get("timestamp");
        assertEquals(newest, PreferenceManager.getDefaultSharedPreferences(app).getString("timestamp", null));

        // The local table is dropped but the stored timestamp is kept, so the next load receives
        // an empty result and shows the no-history text: only rows newer than that timestamp come
        // back.
        new DBHelperForContacts(app).dropTable();
        CallActivity again = dialer();
        waitFor(() -> again.myJSON != null);
        assertEquals("{\"result\":[]}", again.myJSON);
        assertEquals("No Call History Found", text(again, R.id.no_history));
    }

    @Test
    public void inCallKeypadSpeakerMuteAndEndCall() throws Exception {
        startBackend();
        TwilioService phone = online("demo", "42");
        assertEquals(Callstatus.CALL_CONNECTED, (int) phone.makecall("+15550100", "regular"));
        Intent intent = new Intent(app, Calling.class).putExtra("phonenumber", "+15550100")
                .putExtra("personname", "+15550100");
        ActivityController<Calling> call = Robolectric.buildActivity(Calling.class, intent).setup();
        Calling screen = call.get();
        waitFor(() -> screen.service != null);

        // Keys 5 and # appear as 5# on the screen, and the Connection log shows the # sent to the
        // call.
        screen.findViewById(R.id.Button05).performClick();
        screen.findViewById(R.id.ButtonPound).performClick();
        assertEquals("5#", text(screen, R.id.dtmf_text));
        assertTrue(ShadowLog.getLogsForTag("Connection").stream().anyMatch(l -> l.msg.startsWith("sendDigits #")));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ImageView speaker = screen.findViewById(R.id.speaker);
        // Speaker and mute each switch the audio setting and swap the button drawable; drawables
        // are compared by constant state because each getDrawable call returns a new object.
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(app.getDrawable(R.drawable.volum).getConstantState(), speaker.getDrawable().getConstantState());
        ImageView mike = screen.findViewById(R.id.mike);
        mike.performClick();
        assertTrue(audio.isMicrophoneMute());
        assertEquals(app.getDrawable(R.drawable.red_mike_2).getConstantState(), mike.getDrawable().getConstantState());

        // Rotation rebuilds the screen; the call must survive it, and the new instance must bind
        // again before its end button can work.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Calling rotated = call.configurationChange(turned).get();
        assertEquals(Callstatus.PHONE_BUSY, (int) phone.isdeviceonline());
        waitFor(() -> rotated.service != null);
        rotated.findViewById(R.id.Button_end_call).performClick();
        // Ending the call finishes the screen and frees the device.
        assertTrue(rotated.isFinishing());
        assertEquals(Callstatus.PHONE_ONLINE, (int) phone.isdeviceonline());
    }
}
