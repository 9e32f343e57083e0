/*
 * Drives the control medium screen under Sicherheit in settings and checks what the stub server
 * stores for the logged-in user. openControlMedium always goes through settings, Sicherheit and
 * the PIN prompt. The tests change number and expiry, send invalid or early input, use a wrong PIN
 * and test the photo ID type against incomplete personal data. After a save, the profile map in
 * the stub state is compared field by field.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import static de.norlalin.htd.android.payment.logpay.ui.SettingsFragmentTest.screen;
import static de.norlalin.htd.android.payment.logpay.ui.SettingsFragmentTest.tapWithPin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.mservice.stub.MserviceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * The control medium (type, number, expiry) of the logged-in user, saved with setUserData.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChangeUserKmFragmentTest {

    /**
     * Needs a logged-in user; the PIN given is what the server checks before it returns the
     * medium.
     */
    static AppDriver openControlMedium(AppDriver app, String pin) {
        app.tap(R.id.btn_header_settings);
        app.tap("Sicherheit");
        tapWithPin(app, "Kontrollmedium", pin);
        return app;
    }

    @Test
    public void changesNumberAndExpiry() throws Exception {
        AppDriver app = SettingsFragmentTest.startLoggedIn();
        // A street with an ampersand is placed in the profile before saving, and the last check in
        // this test requires it unchanged after the control medium is saved.
        MserviceStub.getState().findUser(SettingsFragmentTest.MOBILE).profile.put("street", "Am Bach & Steg");
        openControlMedium(app, SettingsFragmentTest.PIN);
        assertTrue(app.texts().toString(), app.shows("EC-Karte") && app.shows("1234567890") && app.shows("12/2030"));

        ((EditText) app.activity.findViewById(R.id.edit_control_medium_number)).setText("98765432101");
        // Tapping the shown expiry opens the date dialog.
        app.tap("12/2030");
        ((DatePicker) app.dialog().findViewById(R.id.date_picker)).updateDate(2031, 5, 1);
        app.tap("OK");
        // Months count from 0, so updateDate(2031, 5, 1) picks June 2031; only month and year
        // show, as 06/2031.
        assertTrue(app.shows("06/2031"));
        app.tap("Speichern");

        assertTrue(screen(app) instanceof SettingsFragment);
        Map<String, String> profile = MserviceStub.getState().findUser(SettingsFragmentTest.MOBILE).profile;
        assertEquals("98765432101", profile.get("cmNumber"));
        assertEquals("KM_EC", profile.get("cmType"));
        // The expiry is stored as the last day of the chosen month, so June 2031 becomes
        // 2031-06-30.
        assertEquals("the card's last day", "2031-06-30", profile.get("cmDate"));
        assertEquals("Am Bach & Steg", profile.get("street"));
    }

    @Test
    public void invalidInputIsNotSentAndServerErrorsCloseTheScreen() throws Exception {
        AppDriver app = openControlMedium(SettingsFragmentTest.startLoggedIn(), SettingsFragmentTest.PIN);
        ((EditText) app.activity.findViewById(R.id.edit_control_medium_number)).setText("123");
        app.tap("Speichern");
        // A three-digit number fails the EC card length check and is not sent, as the unchanged
        // cmNumber below proves.
        assertTrue(app.shows(app.activity.getString(R.string.err_ec_karten_length)));
        assertTrue(screen(app) instanceof ChangeUserKmFragment);
        assertEquals("1234567890", MserviceStub.getState().findUser(SettingsFragmentTest.MOBILE).profile.get("cmNumber"));
        app.pressBack();

        // "Speichern" tapped before the server has answered does nothing.
        synchronized (MserviceStub.getState()) {
            // This runs while the test thread holds the monitor of the stub state.
            app.activity.showFragment(ChangeUserKmFragment.newInstance(SettingsFragmentTest.PIN));
            // Idling the main looper creates the fragment's views, so button_action exists when it
            // is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            app.activity.findViewById(R.id.button_action).performClick();
        }
        // Once the lock is released, settle lets the pending work finish, and the stored number
        // still shows.
        app.settle();
        assertTrue(app.shows("1234567890"));
        app.pressBack();

        tapWithPin(app, "Kontrollmedium", "9999");
        // With a wrong PIN, an error dialog shows and the stored number is not filled in.
        assertTrue(app.dialog() != null && !app.shows("1234567890"));
        app.tap("OK");
        assertTrue(screen(app) instanceof SettingsFragment);
    }

    @Test
    public void photoIdNeedsCompletePersonalData() throws Exception {
        AppDriver app = LoginFragmentTest.openLogin();
        LoginFragmentTest.login(app, "01609876543", "4711");
        openControlMedium(app, "4711");
        assertTrue(app.shows("Lichtbildausweis"));
        app.tap("Speichern");
        // This user's medium is a photo ID, and saving it unchanged returns to settings without an
        // error.
        assertTrue("nothing changed, nothing sent", screen(app) instanceof SettingsFragment);

        // A type the server no longer lists is offered until the list is touched.
        Map<String, String> profile = MserviceStub.getState().findUser("01609876543").profile;
        profile.put("cmType", "KM_SCHUELERAUSWEIS");
        tapWithPin(app, "Kontrollmedium", "4711");
        Spinner types = app.activity.findViewById(R.id.spinner_control_medium);
        // The stored type, no longer in the server's list, is offered next to the listed photo ID.
        assertEquals(2, types.getAdapter().getCount());
        types.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A touch on the spinner rebuilds its list from the server's types, dropping the stored
        // one.
        assertEquals(1, types.getAdapter().getCount());
        assertEquals("Lichtbildausweis", types.getAdapter().getItem(0));
        app.pressBack();

        profile.put("cmType", "");
        tapWithPin(app, "Kontrollmedium", "4711");
        app.tap("Speichern");
        // With no stored type, saving a photo ID for this user's personal data is refused with the
        // incomplete-data message, and the screen stays open.
        assertTrue(app.shows(app.activity.getString(R.string.err_fotoindetification_personal_data_incomplete)));
        assertTrue(screen(app) instanceof ChangeUserKmFragment);
    }
}
