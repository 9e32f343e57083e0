/*
 * Runs the PIN dialogs of the settings' Sicherheit screen against the MserviceStub backend and
 * checks both sides: the PIN hash the stub keeps for the user and what AppSettings keeps on the
 * device. openSecurity logs in the seeded user 01701234567 with PIN 1234 and opens that screen.
 * The refusal cases are chained in one open dialog: mismatched repeat, wrong current PIN, too
 * short, then a PIN already changed on the server.
 */
package de.norlalin.htd.android.lib.dialog;

import static de.norlalin.htd.android.lib.login.LoginFragmentTest.login;
import static de.norlalin.htd.android.lib.login.LoginFragmentTest.openLogin;
import static de.norlalin.htd.android.lib.login.LoginFragmentTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.sys4.lib.PinCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Change the PIN, save it and stop saving it, from the settings' security level.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PinDialogsTest {

    /** Logs in as the seeded user and opens Settings > Sicherheit. */
    public static AppDriver openSecurity() throws Exception {
        AppDriver app = openLogin();
        login(app, "01701234567", "1234");
        app.tap(R.id.btn_header_settings);
        app.tap("Sicherheit");
        return app;
    }

    static void enterPins(AppDriver app, String current, String newPin, String repeat) {
        type(app, R.id.pin_current, current);
        type(app, R.id.pin_new, newPin);
        type(app, R.id.pin_repeat, repeat);
        app.tap("OK");
    }

    static String serverPinHash() {
        // The stub keeps the PinCodec encoding of the PIN, so tests compare against new
        // PinCodec(pin).encode() rather than the digits.
        return MserviceStub.getState().findUser("01701234567").pinHash;
    }

    @Test
    public void changesPinOnServerAndDevice() throws Exception {
        AppDriver app = openSecurity();
        app.tap("PIN ändern");
        // Current 1234, new and repeat 5678: the server hash and the device's version check must
        // both move to 5678.
        enterPins(app, "1234", "5678", "5678");

        assertTrue(app.texts().toString(), app.shows("Ihre PIN wurde geändert."));
        assertEquals(new PinCodec("5678").encode(), serverPinHash());
        assertTrue(AppSettings.isVersionMatching("5678"));
    }

    @Test
    public void refusesWrongOrMismatchingPinsAndReportsServerError() throws Exception {
        AppDriver app = openSecurity();
        app.tap("PIN ändern");
        // Each refusal leaves the dialog open for the next entry, and the server still holds 1234
        // after all three.
        enterPins(app, "1234", "5678", "5679");
        assertTrue(app.shows("Die PINs stimmen nicht überein."));
        enterPins(app, "4321", "5678", "5678");
        assertTrue(app.shows("Die PIN ist nicht korrekt."));
        // A two-digit PIN is below the 4-character minimum.
        enterPins(app, "1234", "56", "56");
        assertTrue(app.shows("Die PIN muss mindestens 4 Zeichen lang sein."));
        assertEquals(new PinCodec("1234").encode(), serverPinHash());

        // The PIN was changed elsewhere: the server refuses the device's login, and the app logs out.
        MserviceStub.getState().findUser("01701234567").pinHash = new PinCodec("9999").encode();
        // The device still sends 1234 as the current PIN while the server holds 9999, so the
        // change is refused and the server keeps 9999.
        enterPins(app, "1234", "5678", "5678");
        assertTrue(app.texts().toString(), app.shows("Bitte melden Sie sich erneut an."));
        assertFalse(app.shows("Ihre PIN wurde geändert."));
        assertEquals(new PinCodec("9999").encode(), serverPinHash());
        // The default x tells an emptied REG_MOB, which the logout leaves, apart from a missing
        // entry.
        assertEquals("", AppSettings.getPrefs().getString("REG_MOB", "x"));
    }

    @Test
    public void savesPinAndStopsSaving() throws Exception {
        AppDriver app = openSecurity();
        // Saving needs the current PIN and its repeat; the PIN is kept as plain digits under
        // STORED_PIN.
        app.tap("PIN speichern");
        type(app, R.id.pin_current, "1234");
        type(app, R.id.pin_repeat, "1234");
        app.tap("OK");
        assertEquals("1234", AppSettings.getPrefs().getString("STORED_PIN", ""));

        // Stopping empties STORED_PIN and brings back the PIN speichern entry.
        app.tap("PIN nicht mehr speichern");
        app.tap("OK");
        assertEquals("", AppSettings.getPrefs().getString("STORED_PIN", ""));
        assertTrue(app.shows("PIN speichern"));
    }
}
