/*
 * Walks the App-Konfiguration screen reached from the settings header. It covers the logging
 * switch, which must change both AppSettings.isLogToFile and LogWriter.INSTANCE, and the list of
 * log files with its share and delete buttons. The server is started before launch, and the region
 * is chosen on the first screen. The screen is left and reopened whenever its list has to reflect
 * files written or removed since it was built.
 */
package de.norlalin.htd.android.lib.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.logging.LogWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * App configuration (settings entry) with file logging switched on and off, and the log files
 * listed, shared and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LogFilesFragmentTest {

    @Test
    public void switchesLoggingAndSharesAndDeletesLogFiles() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        app.tap("Verkehrsverbund Nordtal");
        app.tap(R.id.btn_header_settings);
        app.tap("App-Konfiguration");
        // On a fresh app, file logging starts switched off.
        assertFalse(AppSettings.isLogToFile());

        app.tap(R.id.logging_switch);
        assertTrue(AppSettings.isLogToFile() && LogWriter.INSTANCE.isLoggingEnabled());
        app.pressBack();
        // The screen is reopened so its list is built after logging has already written a file.
        app.tap("App-Konfiguration");
        RecyclerView list = app.activity.findViewById(R.id.files_list);
        int files = list.getAdapter().getItemCount();
        assertTrue("the log written since", files > 0);
        // findViewById returns the first view with that id, so this is the top row's name; the
        // buttons tapped below are expected to act on that same file.
        String name = ((TextView) app.activity.findViewById(R.id.item_name)).getText().toString();
        assertTrue(name, name.endsWith(".log"));

        app.tap(R.id.item_btn_share);
        // Sharing starts a chooser. The ACTION_SEND intent sits inside it as EXTRA_INTENT, with
        // the file name as subject and a non-empty text.
        Intent chooser = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(name, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).length() > 0);

        app.tap(R.id.logging_switch);
        // Switching off clears both flags, but the files stay listed and can still be deleted.
        assertFalse(AppSettings.isLogToFile() || LogWriter.INSTANCE.isLoggingEnabled());

        // The File is looked up before the delete so its absence can be checked afterwards; get()
        // fails the test if no file by that name is listed.
        File file = LogWriter.INSTANCE.listLogFiles().stream()
                .filter(f -> f.getName().equals(name)).findFirst().get();
        app.tap(R.id.item_btn_delete);
        assertFalse(file.exists());
        // The list loses the row at once, without the screen being reopened.
        assertEquals(files - 1, list.getAdapter().getItemCount());

        // The system has cleared the cache: the screen lists no files.
        for (File log : LogWriter.INSTANCE.listLogFiles()) {
            assertTrue(log.delete());
        }
        // A directory can only be deleted once it is empty, so removing the files first lets the
        // whole log folder go; the screen must then cope with it missing.
        assertTrue(file.getParentFile().delete());
        app.pressBack();
        app.tap("App-Konfiguration");
        assertEquals(0, ((RecyclerView) app.activity.findViewById(R.id.files_list)).getAdapter().getItemCount());
    }
}
