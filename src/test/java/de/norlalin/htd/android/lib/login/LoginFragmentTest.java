/*
 * Tests login from app start against the MserviceStub backend started through AppDriver, and
 * provides the openLogin, type and login helpers that other test classes import. openLogin starts
 * the server, launches the app, picks the region and opens the login tab; login fills the mobile
 * and PIN fields and taps the login button. Results are read from the stored preferences and from
 * the fragment shown in R.id.fragment_container.
 */
package de.norlalin.htd.android.lib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.payment.logpay.ui.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Login from the app's start against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /** Starts the app, picks the region and opens the login tab. */
    public static AppDriver openLogin() throws Exception {
        // The backend is started before launch so that requests from the app find it.
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        app.tap("Verkehrsverbund Nordtal");
        app.tap(R.id.btn_login);
        return app;
    }

    /**
     * Writes into the topmost view, so it reaches fields of dialogs as well as of the screen; the
     * cast fails for a view that is not a TextView.
     */
    public static void type(AppDriver app, int id, String text) {
        ((TextView) app.topView().findViewById(id)).setText(text);
    }

    /** Logs in on the login screen shown. */
    public static void login(AppDriver app, String mobile, String pin) {
        type(app, R.id.inputMob, mobile);
        type(app, R.id.inputPin, pin);
        // The same button id submits the form.
        app.tap(R.id.btn_login);
    }

    /**
     * The fragment now in the main container, used to see where navigation ended.
     */
    static Fragment shown(AppDriver app) {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void logsInAndGoesHome() throws Exception {
        AppDriver app = openLogin();
        // Typed with a space; the stored REG_MOB has it removed, so 0170 1234567 becomes
        // 01701234567.
        login(app, "0170 1234567", "1234");

        assertEquals("01701234567", AppSettings.getPrefs().getString("REG_MOB", ""));
        assertTrue(AppSettings.isVersionMatching("1234"));
        assertTrue(shown(app) instanceof MainMenuFragment);
    }

    @Test
    public void wrongPinOrEmptyFieldLogsNobodyIn() throws Exception {
        AppDriver app = openLogin();
        login(app, "01701234567", "");
        // With an empty PIN the login button is not clickable, so the tap does nothing and the
        // login screen stays.
        assertFalse(app.activity.findViewById(R.id.btn_login).isClickable());
        assertTrue(shown(app) instanceof LoginFragment);

        // 4711 is not the seeded PIN, so nothing is stored and REG_MOB stays empty.
        login(app, "01701234567", "4711");
        assertTrue(app.texts().toString(), app.shows("Mobilnummer oder PIN ist falsch."));
        assertFalse(AppSettings.hasStoredData());
        assertEquals("", AppSettings.getPrefs().getString("REG_MOB", ""));
    }

    @Test
    public void detectsTheNumberWithPhonePermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The line number is in international form +49 170 1234567; the detect icon must fill in
        // the national 01701234567.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+49 170 1234567");
        AppDriver app = openLogin();
        app.tap(R.id.icon_detect);
        assertEquals("01701234567", ((TextView) app.activity.findViewById(R.id.inputMob)).getText().toString());
    }

    @Test
    public void followUpCommandsGoWhereTheCallerAsked() throws Exception {
        AppDriver app = openLogin();
        // Leaves the login screen for the settings, then shows a login fragment directly with a
        // next action and a target class; settle lets the fragment transaction run.
        app.pressBack();
        app.tap(R.id.btn_header_settings);
        app.activity.showFragment(LoginFragment.newInstance(new LoginBundle.LoginBundleBuilder()
                .setNextAction("byname").setTargetClass(SettingsFragment.class).build()));
        app.settle();
        // With a next action set, the button reads Weiter.
        assertEquals("Weiter", ((TextView) app.activity.findViewById(R.id.btn_login)).getText().toString());
        login(app, "01701234567", "1234");
        // After login the app opens the requested target class rather than the home screen.
        assertTrue(String.valueOf(shown(app)), shown(app) instanceof SettingsFragment);

        // The abo action names no target class; it lands on AboFragment with check_abo_feature
        // set.
        app.activity.showFragment(LoginFragment.newInstance(new LoginBundle.LoginBundleBuilder().setNextAction("abo").build()));
        app.settle();
        login(app, "01701234567", "1234");
        assertTrue(String.valueOf(shown(app)), shown(app) instanceof AboFragment);
        assertTrue(shown(app).getArguments().getBoolean("check_abo_feature"));
    }
}
