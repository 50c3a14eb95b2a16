/*
 * Runs the app once under Robolectric through an AndroidHost and prints what it shows: the app
 * name, the button and info texts, whether the loading screen is up, the app tiles, any dialog,
 * and the server's per-function call counts. It then draws the window's decor view into a PNG, and
 * stops the server only after everything that reads its counts.
 */
package com.free.vpn.supervpn;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start (not a test: `mvn -q test -Dtest=StartApp`): starts the API server stand-in
 * and Main under Robolectric, plays Android's part, and prints what the screen shows; the app's
 * stderr goes to target/start-stderr.log, a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The app's own stack traces (apps of its default list that are not installed) go to a log.
        System.setErr(new java.io.PrintStream(new FileOutputStream("target/start-stderr.log"), true));
        AndroidHost host = new AndroidHost();
        host.start();
        System.out.println("== " + host.main.getString(R.string.app_name) + " ==");
        System.out.println("Button:         " + host.buttonText());
        System.out.println("Info:           " + host.infoText());
        System.out.println("Loading screen: " + (host.loadingShown() ? "shown" : "gone"));
        System.out.println("App tiles:      " + host.tiles());
        AlertDialog dialog = AndroidHost.dialog();
        System.out.println("Dialog:         " + (dialog == null ? "none" : AndroidHost.dialogText(dialog)));
        System.out.println("Server saw:     " + host.server.calls);
        try {
            View root = host.main.getWindow().getDecorView();
            // createBitmap throws on a zero width or height, for instance when the decor view was
            // never laid out; the catch below reports that instead of failing the run.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot:     " + png.getPath());
        } catch (Throwable ex) {
            System.out.println("Screenshot:     not drawn here (" + ex + ")");
        }
        host.server.stop();
    }
}
