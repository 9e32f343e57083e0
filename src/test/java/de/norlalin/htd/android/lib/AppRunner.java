package de.norlalin.htd.android.lib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The app's start command (see README): Robolectric is the host. Starts the backend replacement
 * and the launcher activity, then taps each text of -Dapp.taps (separated by "|"; "hint=text" types
 * the text into the field with that hint, "=text" into the first field shown, "file:name" picks a
 * file of that name in the file chooser the app opened), and after each step
 * prints the texts the screen shows and writes a picture of it to target/screen-N.png.
 * -Dapp.location=latitude,longitude gives the device a GPS position.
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
        String[] position = System.getProperty("app.location", "").split(",");
        if (position.length == 2) {
            app.setLocation(Double.parseDouble(position[0]), Double.parseDouble(position[1]));
        }
        show(app, 0);
        String taps = System.getProperty("app.taps", "");
        int step = 1;
        for (String text : taps.split("\\|")) {
            if (!text.isEmpty()) {
                int typed = text.indexOf('=');
                System.out.println((typed >= 0 ? "== type: " : "== tap: ") + text);
                if (text.startsWith("file:")) {
                    app.pick(text.substring(5), ("Datei " + text).getBytes(StandardCharsets.UTF_8));
                } else if (typed >= 0) {
                    app.type(text.substring(0, typed), text.substring(typed + 1));
                } else {
                    app.tap(text);
                }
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
