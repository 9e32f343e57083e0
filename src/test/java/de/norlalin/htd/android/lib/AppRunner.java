package de.norlalin.htd.android.lib;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start command (see README): Robolectric is the host. Starts the backend replacement
 * and the launcher activity, then taps each text of -Dapp.taps (separated by "|"; "field=text"
 * types into the field with that view id), and after each
 * step prints the texts the screen shows and writes a picture of it to target/screen-N.png.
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
        show(app, 0);
        String taps = System.getProperty("app.taps", "");
        int step = 1;
        for (String text : taps.split("\\|")) {
            int equals = text.indexOf('=');
            if (equals > 0) {
                // "field=text" types the text into the field with that view id, as a user would.
                System.out.println("== type: " + text);
                ((TextView) app.topView().findViewById(app.activity.getResources().getIdentifier(
                        text.substring(0, equals), "id", app.activity.getPackageName()))).setText(text.substring(equals + 1));
                app.settle();
            } else if (!text.isEmpty()) {
                System.out.println("== tap: " + text);
                app.tap(text);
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
