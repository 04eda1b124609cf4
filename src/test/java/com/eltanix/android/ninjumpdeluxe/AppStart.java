/*
 * Runs the whole start once as a test. It launches, draws three frames so queued events reach the
 * engine, prints every captured log line, then renders the window's decor view into a bitmap and
 * saves it as a PNG.
 */
package com.eltanix.android.ninjumpdeluxe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric (README: start command). It launches the app as Android
 * would, prints the app's log, and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        NinJumpActivity activity = AppLauncher.launch();
        for (int frame = 0; frame < 3; frame++) {
            AppLauncher.drawFrame();
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }

        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target folder does not exist, the
        // FileOutputStream throws.
        File file = new File("target", "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + "; screenshot: " + file.getAbsolutePath());
    }
}
