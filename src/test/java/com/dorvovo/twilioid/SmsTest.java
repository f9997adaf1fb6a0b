/*
 * Exercises the message screens and push handling against the backend. conversations opens
 * FullSms, list and cell read rows by building adapter views, and lastRow waits until a thread
 * reaches a row count. sent reads the backend's own record of delivered messages for "demo", apart
 * from the app. The tests rely on shared state: the local database behind DBHelper, the time_stamp
 * preference holding the last sync time in seconds, and the notification manager. Because the
 * screens work on background threads, each check goes through waitFor.
 */
package com.dorvovo.twilioid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsTest extends AppTest {

    FullSms conversations() {
        return Robolectric.buildActivity(FullSms.class,
                new Intent(app, FullSms.class).putExtra("Phonenumber", (String) null)).setup().get();
    }

    static ListView list(Activity screen, int id) {
        return screen.findViewById(id);
    }

    static String cell(ListView list, int position, int id) {
        // Building the row with a null convertView binds a fresh view to that position, so the
        // text comes from the adapter's data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Waits for SmsView's thread to hold the given number of rows and returns its last row. */
    View lastRow(SmsView thread, int rows) {
        ListView list = list(thread, R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        // rows - 1 is the last index; with rows at 2 the view at index 1 is returned.
        return list.getAdapter().getView(rows - 1, null, list);
    }

    /** The messages the backend holds as sent by the account "demo", asked through its own URL. */
    static List<JSONObject> sent() {
        List<JSONObject> sent = new ArrayList<>();
        try {
            // Reads the backend directly, so the check does not depend on what the app stored
            // locally.
            JSONArray all = new JSONObject(Peer.fetch("https://sms-backend.example/incomingandoutgoingmsgsort.php?code=demo"))
                    .getJSONArray("result");
            for (int i = 0; i < all.length(); i++) {
                // Only entries whose status is "delivered" count as sent; entries with any other
                // status are skipped.
                if (all.getJSONObject(i).getString("status").equals("delivered")) {
                    sent.add(all.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return sent;
    }

    @Test
    public void conversationsSyncInFullThenOnlyNewerAndOpenTheirScreens() throws Exception {
        startBackend();
        signedIn("demo", "42");
        FullSms first = conversations();
        ListView rows = list(first, R.id.list_view_full);
        // The first load has no stored sync time, so it fetches in full and two conversations come
        // back.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        assertEquals("Running ten minutes late", cell(rows, 0, R.id.msg));
        assertEquals("+15550104", cell(rows, 1, R.id.number));

        first.findViewById(R.id.sms).performClick();
        next(SmsActivity.class);
        // Tapping row 0 opens that conversation's thread, carrying its number.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals("+15550103", next(SmsView.class).getStringExtra("number"));

        FullSms again = conversations();
        // The count is read without waiting, which shows the stored rows appear before the new
        // fetch ends.
        assertEquals(2, list(again, R.id.list_view_full).getAdapter().getCount());
        waitFor(() -> again.myJSON != null);

        // Dropping the table forces the next load to refill it from the backend. The sleeps of
        // just over a second place the new message in a later whole second than the last sync.
        new DBHelper(app).dropTable();
        Thread.sleep(1100);
        Peer.fetch("https://messaging.example/sendsmsforsample.php?text=New&number=%2B15550105&code=demo&name=extn42");
        Thread.sleep(1100);
        // With the backend down, the screen must show a toast and hide its progress bar.
        backend.stop();
        FullSms failed = conversations();
        waitForToast("Not connected to internet");
        assertEquals(View.GONE, failed.findViewById(R.id.progressbar).getVisibility());
        backend.listen();
        FullSms third = conversations();
        ListView newer = list(third, R.id.list_view_full);
        waitFor(() -> third.myJSON != null);
        // listen brings the backend back with its data kept. The fetch returns only the message
        // newer than the last sync, so a single row.
        assertEquals(1, newer.getAdapter().getCount());
        assertEquals("New", cell(newer, 0, R.id.msg));
    }

    @Test
    public void composeChecksItsFieldsThenOpensTheThreadWithTheMessage() throws Exception {
        // Code "4test" is signed in; the compose screen refuses to send from it, as the third
        // toast checks.
        signedIn("4test", "7");
        // Registers the test's Contacts provider so the picked contact resolves to a number.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SmsActivity compose = Robolectric.buildActivity(SmsActivity.class).setup().get();
        View send = compose.findViewById(R.id.Button_send_now);
        send.performClick();
        assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());

        compose.findViewById(R.id.Button_contact).performClick();
        // Answers the contact pick request with contact 1's URI, as the picker would.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        assertEquals("15550100", CallTest.text(compose, R.id.ET_getNumber_sms));
        send.performClick();
        assertEquals("Enter some text", ShadowToast.getTextOfLatestToast());

        ((EditText) compose.findViewById(R.id.ET_getText)).setText("Hello there");
        send.performClick();
        assertEquals("You can't send sms from this account", ShadowToast.getTextOfLatestToast());

        // Changing only the stored account is enough, because the screen reads it when sending and
        // not when created.
        signedIn("demo", "42");
        send.performClick();
        Intent thread = next(SmsView.class);
        assertEquals("Hello there", thread.getStringExtra("send_text"));
        assertEquals("15550100", thread.getStringExtra("send_number"));
        assertEquals("demo", thread.getStringExtra("send_code"));
        assertEquals("extn42", thread.getStringExtra("send_name"));
    }

    SmsView thread(String number) {
        return Robolectric.buildActivity(SmsView.class, new Intent(app, SmsView.class)
                .putExtra("name", number).putExtra("number", number)).setup().get();
    }

    static int alignment(View row) {
        // The mask drops the vertical bits: received rows give LEFT and sent rows give RIGHT.
        return ((TextView) row.findViewById(R.id.message)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    @Test
    public void threadShowsOneNumberAndSendsFromComposeAndItsOwnButton() throws Exception {
        startBackend();
        signedIn("demo", "42");
        FullSms conversations = conversations();
        // Syncing first fills the local database, which the thread screen reads from.
        waitFor(() -> conversations.myJSON != null);
        View received = lastRow(thread("+15550103"), 2);
        assertEquals("Running ten minutes late", ((TextView) received.findViewById(R.id.message)).getText().toString());
        assertEquals(Gravity.LEFT, alignment(received));

        // The send_ extras make the thread send that message as soon as it opens.
        SmsView composed = Robolectric.buildActivity(SmsView.class, new Intent(app, SmsView.class)
                .putExtra("send_text", "See you at 6").putExtra("send_number", "15550103")
                .putExtra("send_code", "demo").putExtra("send_name", "extn42")).setup().get();
        DBHelper stored = new DBHelper(app);
        // Sets the number that retrieveResultForSpecificNumber reads back below.
        stored.getNumber("+15550103");
        // The send has ended once the thread shows the list it reloaded; the next send starts after.
        waitFor(() -> sent().size() == 1 && composed.personList.size() == 2
                && list(composed, R.id.listView).getAdapter().getItem(0) == composed.personList.get(0)
                && stored.retrieveResultForSpecificNumber().size() == 2);
        assertEquals("+15550103", sent().get(0).getString("number"));
        assertEquals("See you at 6", sent().get(0).getString("msg"));

        EditText text = composed.findViewById(R.id.edit_msg);
        text.setText("k");
        composed.findViewById(R.id.send_now).performClick();
        assertEquals("Enter some text", ShadowToast.getTextOfLatestToast());
        text.setText("On my way");
        composed.findViewById(R.id.send_now).performClick();
        // The local count stays at 2 after sending; sent messages reach the local list only
        // through the next sync.
        waitFor(() -> sent().size() == 2 && stored.retrieveResultForSpecificNumber().size() == 2);
        assertEquals("On my way", sent().get(1).getString("msg"));

        FullSms synced = conversations();
        waitFor(() -> synced.myJSON != null);
        SmsView reopened = thread("+15550103");
        ListView rows = list(reopened, R.id.listView);
        // After the sync the thread has four rows, and both sent messages, at indexes 2 and 3, are
        // right-aligned.
        assertEquals(Gravity.RIGHT, alignment(lastRow(reopened, 4)));
        assertEquals(Gravity.RIGHT, alignment(rows.getAdapter().getView(2, null, rows)));

        // With the backend down, the send fails with a toast, the typed text stays in the box, and
        // nothing is added locally.
        backend.stop();
        EditText box = reopened.findViewById(R.id.edit_msg);
        box.setText("Are you there");
        reopened.findViewById(R.id.send_now).performClick();
        waitForToast("sms not sent ");
        assertEquals("Are you there", box.getText().toString());
        assertEquals(4, stored.retrieveResultForSpecificNumber().size());
    }

    @Test
    public void pushFetchesTheNewMessageAndItsNotificationOpensTheThread() throws Exception {
        startBackend();
        signedIn("demo", "42");
        // Puts the last sync 1000 seconds back, so a push's fetch returns only messages newer than
        // that.
        long lastSync = System.currentTimeMillis() / 1000 - 1000;
        prefs("time_stamp").edit().putString("time_value", String.valueOf(lastSync)).commit();
        backend.stop();
        // This push arrives while the backend is down, so its fetch fails; the next one, after
        // listen, must still post a notification.
        push("+15550104", "Call me back please");
        backend.listen();
        Notification posted = push("+15550103", "Running ten minutes late");
        assertEquals("Running ten minutes late", shadowOf(posted).getContentText().toString());
        // A successful push fetch moves the stored sync time forward.
        assertTrue(Long.parseLong(prefs("time_stamp").getString("time_value", null)) > lastSync);

        // The notification's pending intent holds the thread intent, and a tap is played by
        // building the activity from it.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        SmsView thread = Robolectric.buildActivity(SmsView.class, open).setup().get();
        assertEquals("Running ten minutes late", ((TextView) lastRow(thread, 1).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aSecondPushBeforeTheTapOpensTheThreadItShows() throws Exception {
        startBackend();
        signedIn("demo", "42");
        // A sync time 6000 seconds back makes the push fetches return more of the number's
        // messages, so the thread shows two rows.
        prefs("time_stamp").edit().putString("time_value", String.valueOf(System.currentTimeMillis() / 1000 - 6000)).commit();
        push("+15550104", "Call me back please");
        Notification posted = push("+15550103", "Running ten minutes late");

        // The notification now shows the second push, and its intent must open +15550103's thread,
        // not the first number's.
        SmsView thread = Robolectric.buildActivity(SmsView.class, shadowOf(posted.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Running ten minutes late", ((TextView) lastRow(thread, 2).findViewById(R.id.message)).getText().toString());
    }

    /** Delivers a push and returns the notification once it shows the pushed number. */
    Notification push(String number, String text) {
        // The push is delivered by calling onStartCommand directly with title and body extras.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onStartCommand(
                new Intent().putExtra("title", number).putExtra("body", text), 0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly one notification titled with the pushed number, so a later push
        // replaces the earlier one instead of adding a second.
        waitFor(() -> shadowOf(notifications).size() == 1
                && number.equals(String.valueOf(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle())));
        return shadowOf(notifications).getAllNotifications().get(0);
    }
}
