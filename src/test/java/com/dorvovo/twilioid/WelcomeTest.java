/*
 * Signs in through Welcome's code field and button, then checks the stored preferences, the
 * screen's status text, toasts and the service. signIn returns the screen so each test can read
 * its connection message. Three cases are covered: a good code, refused codes, and the screen's
 * permission request and help link.
 */
package com.dorvovo.twilioid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeTest extends AppTest {

    private Welcome signIn(String code) {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        ((EditText) welcome.findViewById(R.id.ET_Code)).setText(code);
        welcome.findViewById(R.id.Button_signIn).performClick();
        return welcome;
    }

    private String message(Welcome welcome) {
        return ((TextView) welcome.findViewById(R.id.TV_connectedtonet)).getText().toString();
    }

    @Test
    public void goodCodeStoresAccountStartsServiceAndOpensConf() throws Exception {
        startBackend();
        signIn("demo");
        // The service field is set only after the app starts TwilioService and runServices
        // delivers it, so the null check must come first.
        waitFor(() -> service != null && service.get().isdeviceonline() == Callstatus.PHONE_ONLINE);
        assertEquals("demo", next(Conf.class).getStringExtra("code_intent"));
        assertEquals("demo", prefs("codestore").getString("Codekey", null));
        assertEquals("42", prefs("idstore").getString("Myid", null));
        assertEquals("extn42", prefs("namestore").getString("Myname", null));
        assertTrue(Global.isService_running);
    }

    @Test
    public void wrongEmptyAndUnreachableCodesAreRefused() throws Exception {
        // Before startBackend nothing answers, so the request fails and the message says the
        // server could not be reached.
        Welcome offline = signIn("demo");
        waitFor(() -> message(offline).startsWith("Could not contact server"));

        startBackend();
        Welcome wrong = signIn("nosuchcode");
        waitFor(() -> message(wrong).equals("Entered code not correct"));
        // After a wrong code the button is enabled again for another try.
        assertTrue(wrong.findViewById(R.id.Button_signIn).isEnabled());

        signIn("");
        waitForToast("please enter a code");
        // The default comes back, which shows nothing was stored for the empty code.
        assertEquals("No code", prefs("codestore").getString("Codekey", "No code"));
    }

    @Test
    public void asksForItsPermissionsAndOpensTheHelpVideo() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Creating the screen asks for eight permissions in one request.
        assertEquals(8, shadowOf(welcome).getLastRequestedPermission().requestedPermissions.length);
        welcome.findViewById(R.id.helplink).performClick();
        // nextStarted passes over the permission dialogs, so the help link's intent is the next
        // one.
        Intent video = nextStarted();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https", Uri.parse(video.getDataString()).getScheme());
    }
}
