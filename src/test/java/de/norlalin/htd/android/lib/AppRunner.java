package de.norlalin.htd.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The app's start command (see README): Robolectric is the host. Starts the backend replacement
 * and the launcher activity, then taps each text of -Dapp.taps (separated by "|"; "field=text" types
 * into the field of that hint, "=text" into the first empty field, "[Enter]" presses Enter,
 * "file:name" picks a file of that name in the file chooser the app opened), and after each step
 * prints the texts the screen shows and writes a picture of it to target/screen-N.png.
 * Not named like a test, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ServedWebView.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        // The device's position (-Dapp.location=lat,lon), sent when the app asks; the user allows it.
        Location location = null;
        String[] latLon = System.getProperty("app.location", "").split(",");
        if (latLon.length == 2) {
            location = AppDriver.position(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        }
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        show(app, 0);
        String taps = System.getProperty("app.taps", "");
        int step = 1;
        for (String text : taps.split("\\|")) {
            if (!text.isEmpty()) {
                System.out.println("== tap: " + text);
                if (text.equals("[Enter]")) {
                    app.pressEnter();
                } else if (text.startsWith("file:")) {
                    app.pick(text.substring(5), ("Datei " + text).getBytes(StandardCharsets.UTF_8));
                } else if (text.contains("=")) {
                    app.type(text.substring(0, text.indexOf('=')), text.substring(text.indexOf('=') + 1));
                } else {
                    app.tap(text);
                }
                app.locate(location);
                show(app, step++);
            }
        }
    }

    static void show(AppDriver app, int step) throws Exception {
        System.out.println("== screen texts ==");
        for (String text : app.texts()) {
            System.out.println(text);
        }
        File file = new File("target/screen-" + step + ".png");
        file.getParentFile().mkdirs();
        app.picture(file);
        System.out.println("== picture: " + file.getAbsolutePath());
    }
}
