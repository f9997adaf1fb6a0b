/*
 * Checks Start's routing. With no stored code the launcher intent opens Welcome and finishes
 * Start, and with a code it opens Home. A tel: view intent shows a toast while the service is not
 * running, and opens CallActivity with the dialed number once it is.
 */
package com.dorvovo.twilioid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    private Start launch(Intent intent) {
        return Robolectric.buildActivity(Start.class, intent).setup().get();
    }

    @Test
    public void routesByStoredCodeAndDialedNumber() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertTrue(launch(launcher).isFinishing());
        next(Welcome.class);

        signedIn("demo", "42");
        launch(launcher);
        next(Home.class);

        Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+15550100"));
        launch(tel);
        waitForToast("Twilioid not enabled");

        // Creates the service so a bind can reach it, then sets the running flag that Start checks
        // before routing a dialed number.
        service();
        Global.isService_running = true;
        launch(tel);
        assertEquals("+15550100", next(CallActivity.class).getStringExtra("Phonenumber"));
    }
}
