/*
 * Drives the settings screen, the boot receiver, renaming, the country pick and a second sign-in,
 * reading results from SharedPreferences, the package manager and a Peer. tap plays a user's click
 * on a settings row, and row positions 0, 1 and 2 reach the service toggle, the rename screen and
 * the sign-in screen. Most tests first bring the service online through the base class and then
 * check the side effects of one action.
 */
package com.dorvovo.twilioid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SettingsTest extends AppTest {
    /** Taps the settings screen's row at the position, as the user does. */
    static void tap(Mypreference settings, int position) {
        ListView rows = settings.getListView();
        // performItemClick needs a row view, its position and its id. Building the view with a
        // null convertView gives a fresh row, so the click reaches the same listener a touch
        // would.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, rows.getAdapter().getItemId(position));
    }

    /**
     * The service toggle writes this setting, so DISABLED or ENABLED here follows the service
     * preference.
     */
    int bootReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, StartTwilioServiceAtBootReceiver.class));
    }

    @Test
    public void serviceToggleStopsAndStartsTheServiceAndTheBootReceiver() throws Exception {
        startBackend();
        online("demo", "42");
        Mypreference settings = Robolectric.buildActivity(Mypreference.class).setup().get();
        tap(settings, 0);
        // Turning the service off shows a dialog. Waiting until it is gone means the stop has
        // finished before the flags are read.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Global.isService_running);
        // The default of true makes this fail if the key was never written, so it proves an
        // explicit false was stored.
        assertFalse(prefs("servicestatusfile").getBoolean("start_service", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
        home = Robolectric.buildActivity(Home.class).setup();
        assertEquals("Offline", homeStatus());
        assertEquals("Tip: Enable Twilioid from settings.",
                ((TextView) home.get().findViewById(R.id.TV_servicestatus)).getText().toString());
        // The first Home is paused before a second is built, because teardown pauses only the Home
        // held in the field.
        home.pause();

        // The second tap turns the service back on. Home reports Online only after the device
        // reconnects, hence the waitFor.
        tap(settings, 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        home = Robolectric.buildActivity(Home.class).setup();
        waitFor(() -> "Online".equals(homeStatus()));
    }

    @Test
    public void bootStartsTheService() {
        signedIn("demo", "42");
        // Robolectric hands the broadcast to the manifest receiver. waitFor then delivers the
        // started service through runServices, which lets isService_running become true.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> Global.isService_running);
    }

    @Test
    public void changedNameIsStoredAndTheDeviceRenewedUnderIt() throws Exception {
        startBackend();
        online("demo", "42");
        // The peer signs in under another code and watches presence names for device 42.
        peer = new Peer("partner", "43");
        Mypreference settings = Robolectric.buildActivity(Mypreference.class).setup().get();
        tap(settings, 1);
        Changename rename = Robolectric.buildActivity(Changename.class, next(Changename.class)).setup().get();
        EditText name = rename.findViewById(R.id.Enter_new_id);
        assertEquals("extn42", name.getText().toString());

        // The space makes the name invalid, so a toast appears and the field is reset to the
        // stored name.
        name.setText("front desk");
        rename.newname(null);
        assertEquals("Entered name not correct format.Only alphanumeric charcters and _ allowed",
                ShadowToast.getTextOfLatestToast());
        assertEquals("extn42", name.getText().toString());

        name.setText("front_desk");
        rename.newname(null);
        assertTrue(rename.isFinishing());
        assertEquals("front_desk", prefs("namestore").getString("Myname", null));
        // Presence names are the id, an underscore and the name. The renewed device therefore
        // shows up as "42_front_desk", and the old name has to disappear.
        waitFor(() -> peer.present.contains("42_front_desk"));
        assertFalse(peer.present.contains("42_extn42"));

        // Releases the live device, so the next rename must still register its name without an
        // online device.
        service.get().phone.device.release();
        // Built without the intent Settings sends, to check the screen also works when opened
        // directly.
        Changename offline = Robolectric.buildActivity(Changename.class).setup().get();
        ((EditText) offline.findViewById(R.id.Enter_new_id)).setText("reception");
        offline.newname(null);
        waitFor(() -> peer.present.contains("42_reception"));
    }

    @Test
    public void countryPickedInConfIsStoredAndHomeOpened() {
        signedIn("demo", "42");
        prefs("home_activity").edit().putString("home_activity", "demo").commit();
        prefs("time_stamp").edit().putString("time_value", "1").commit();
        Robolectric.buildActivity(Conf.class).setup();
        // Opening Conf without a code_intent extra must leave the stored sync time unchanged.
        assertEquals("1", prefs("time_stamp").getString("time_value", null));
        ActivityController<Conf> conf = Robolectric.buildActivity(Conf.class,
                new Intent(app, Conf.class).putExtra("code_intent", "demo")).setup();
        Spinner countries = conf.get().findViewById(R.id.spinner1);
        countries.setSelection(2);
        // Spinner selection callbacks are posted to the main looper, so it must run before the
        // dialing code field is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("33", ((TextView) conf.get().findViewById(R.id.ET_def_code)).getText().toString());
        conf.get().findViewById(R.id.Button_next).performClick();
        assertEquals("33", prefs("country_code").getString("Countrycode", null));
        next(Home.class);
    }

    @Test
    public void signingInWithAnotherCodeWipesTheOldOneAndAsksForARestart() throws Exception {
        startBackend();
        online("demo", "42");
        // Seeds a message under the old code so its removal on re-sign-in can be checked.
        new DBHelper(app).insertMessagesOnClick("1", "old", "date", "received", "1", "+15550103", "demo");
        prefs("time_stamp").edit().putString("time_value", "1").commit();
        Mypreference settings = Robolectric.buildActivity(Mypreference.class).setup().get();
        tap(settings, 2);
        Welcome welcome = Robolectric.buildActivity(Welcome.class, next(Welcome.class)).setup().get();
        EditText code = welcome.findViewById(R.id.ET_Code);
        assertEquals("demo", code.getText().toString());
        code.setText("partner");
        welcome.findViewById(R.id.Button_signIn).performClick();
        // The stored id changes only once the sign-in reply has come back from the backend.
        waitFor(() -> "43".equals(prefs("idstore").getString("Myid", null)));

        Conf conf = Robolectric.buildActivity(Conf.class, next(Conf.class)).setup().get();
        assertTrue(new DBHelper(app).retrieveDataFromDatabase().isEmpty());
        // The last-sync time is cleared together with the messages, so the next conversation load
        // fetches everything.
        assertNull(prefs("time_stamp").getString("time_value", null));
        waitFor(() -> service.get().isdeviceonline() == Callstatus.PHONE_ONLINE);
        // The service restarts with the new account's token, and the fixed prefix check shows a
        // token was stored.
        assertTrue(prefs("tokenstore").getString("tokenkey", "").startsWith("eyJ0eXAiOiJ"));
        assertEquals("43", prefs("idstore").getString("Myid", null));

        conf.findViewById(R.id.Button_next).performClick();
        home = Robolectric.buildActivity(Home.class, next(Home.class)).setup();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        // Home asks for a restart because the account changed.
        assertEquals("Please re-start the app", shadowOf(restart).getTitle().toString());
    }
}
