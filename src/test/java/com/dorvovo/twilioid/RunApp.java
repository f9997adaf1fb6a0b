/*
 * Launches Start with the package's launcher intent, then builds whichever activity Start opened.
 * It lays that activity's decor view out at 480 by 800 and draws it into a bitmap in native
 * graphics mode. The bitmap is written as a PNG under target, named after the screen, and the
 * screen name and file path are printed.
 */
package com.dorvovo.twilioid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and saves a screenshot of the screen Start opens:
 * mvn -q test -Dtest=RunApp (the README's start command). Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Uses the manifest's launcher intent, so Start receives the same action and category as a
        // tap on the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Start.class, launcher).setup();
        // Which activity opens depends on the stored preferences. With none stored it is Welcome,
        // as StartTest checks.
        Intent opened = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName());
        View root = Robolectric.buildActivity(screen, opened).setup().get().getWindow().getDecorView();
        // Measure and layout have to run before draw; without them the views keep zero size and
        // nothing is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot-" + screen.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start opened " + screen.getSimpleName() + "; screenshot: " + file.getAbsolutePath());
    }
}
