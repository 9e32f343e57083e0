/*
 * Robolectric tests of the two settings actions that forget the user. Both tests log in and open
 * the settings menu first. One test logs out and checks that it lands on the main menu, that
 * stored data and the version code are cleared, and that the menu offers login again. The other
 * deletes all data through the further settings and a confirmation, then checks for the region
 * choice, cleared settings, an empty tariff table and an intent that starts MainActivity again.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import static de.norlalin.htd.android.lib.login.LoginFragmentTest.login;
import static de.norlalin.htd.android.lib.login.LoginFragmentTest.openLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivity;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.WelcomeFragment;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Logout, and delete all data, which restarts the app at the region choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SettingsLogoutTest {

    static AppDriver openSettingsLoggedIn() throws Exception {
        AppDriver app = openLogin();
        // The same seeded user as in SettingsFragmentTest; its number reappears in the logout
        // entry tapped below.
        login(app, "01701234567", "1234");
        app.tap(R.id.btn_header_settings);
        return app;
    }

    /**
     * Gives the fragment in the container, or null; it is typed Object because callers only use
     * instanceof and String.valueOf on it.
     */
    static Object shown(AppDriver app) {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void logoutForgetsTheUser() throws Exception {
        AppDriver app = openSettingsLoggedIn();
        app.tap("Abmelden 01701234567");

        assertTrue(shown(app) instanceof MainMenuFragment);
        assertFalse(AppSettings.hasStoredData());
        // After logout, the stored version code reads as the empty string.
        assertEquals("", AppSettings.getSversionCode());
        app.tap(R.id.btn_header_settings);
        // On failure, the message lists every text on screen.
        assertTrue(app.texts().toString(), app.shows("Anmelden / Registrieren"));
    }

    @Test
    public void deleteAllDataRestartsAtRegionChoice() throws Exception {
        AppDriver app = openSettingsLoggedIn();
        app.tap("Weitere Einstellungen");
        app.tap("Daten löschen");
        // "OK" confirms the dialog that "Daten löschen" opened; without this tap, nothing is
        // deleted.
        app.tap("OK");

        // String.valueOf turns an empty container into "null" in the failure message instead of
        // throwing.
        assertTrue(String.valueOf(shown(app)), shown(app) instanceof WelcomeFragment);
        assertTrue(app.texts().toString(), app.shows("Verkehrsverbund Nordtal"));
        assertFalse(AppSettings.hasStoredData());
        assertEquals(-1, AppSettings.getActiveKvp());
        assertEquals(0, HandyTicketDatabase.getInstance(app.activity).countTarife());
        // Robolectric records the activity starts the app requests; if no restart was requested
        // this gives null, and the next line throws a NullPointerException.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
