/*
 * Drives the app with Robolectric and an enrolled fingerprint to check the fingerprint offer after
 * login and then the personal-data entry of the settings opened by PIN and finger. Before each
 * test the in-memory AndroidKeyStore provider is installed and the shadowed FingerprintManager
 * reports hardware and one enrolled fingerprint; after each test the provider is removed. The
 * tests use the login helpers of LoginFragmentTest and read the pin argument of the opened
 * fragment to see which PIN reached the personal-data screen.
 */
package de.norlalin.htd.android.lib.dialog;

import static de.norlalin.htd.android.lib.login.LoginFragmentTest.login;
import static de.norlalin.htd.android.lib.login.LoginFragmentTest.openLogin;
import static de.norlalin.htd.android.lib.login.LoginFragmentTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.fingerprint.FingerprintManager;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.payment.logpay.ui.ChangeUserDataFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The fingerprint offer after login, then the PIN by fingerprint (personal data entry of the
 * settings): the first time the PIN is typed and stored under the finger's key, then the finger
 * alone gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FingerprintDialogsTest {

    /**
     * Shadow of the app's FingerprintManager; tests call authenticationSucceeds or
     * authenticationFails on it to answer the scan the app is waiting for.
     */
    ShadowFingerprintManager finger;

    @Before
    public void enrolFinger() {
        // The provider must be in place before the app generates or looks up its key.
        FakeAndroidKeyStore.install();
        finger = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        // One default fingerprint counts as enrolled.
        finger.setDefaultFingerprints(1);
    }

    @After
    public void removeKeyStore() {
        FakeAndroidKeyStore.uninstall();
    }

    /** Logs in and answers the fingerprint offer with this PIN and switch. */
    AppDriver loginAndActivate(String pin, boolean use) throws Exception {
        AppDriver app = openLogin();
        login(app, "01701234567", "1234");
        // The offer dialog must appear right after login; the texts on screen go into the failure
        // message.
        assertTrue(app.texts().toString(), app.shows("Fingerabdruck aktivieren"));
        type(app, R.id.fingerprint_pin, pin);
        ((CompoundButton) app.topView().findViewById(R.id.fingerprint_use)).setChecked(use);
        app.tap("OK");
        return app;
    }

    static String pinOfPersonalData(AppDriver app) {
        // ChangeUserDataFragment receives the PIN as its pin argument, so the value shows which
        // PIN the finger released.
        Fragment shown = app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof ChangeUserDataFragment);
        return shown.getArguments().getString("pin");
    }

    @Test
    public void activatesThenGivesPinByFinger() throws Exception {
        AppDriver app = loginAndActivate("1234", true);
        assertTrue(AppSettings.isFingerprintEnabled());
        assertTrue(app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainMenuFragment);

        app.tap(R.id.btn_header_settings);
        app.tap("Persönliche Daten");
        // The first time, the PIN is typed; after OK the app waits for a finger.
        type(app, R.id.fingerprint_auth_pin, "1234");
        app.tap("OK");
        assertTrue(app.shows("Bitte legen Sie Ihren Finger auf den Sensor."));
        // Only after a successful scan and settle does the personal-data screen open, with PIN
        // 1234.
        finger.authenticationSucceeds();
        app.settle();
        assertEquals("1234", pinOfPersonalData(app));

        // Returns to the settings list and enters personal data a second time.
        app.pressBack();
        app.tap("Persönliche Daten");
        // The PIN field is hidden now, so the finger alone must give the same 1234.
        assertFalse(app.topView().findViewById(R.id.fingerprint_auth_pin).isShown());
        finger.authenticationSucceeds();
        app.settle();
        assertEquals("1234", pinOfPersonalData(app));
    }

    @Test
    public void wrongPinOrFingerGivesNothing() throws Exception {
        // 9999 does not match the login PIN 1234, so the dialog shows an error and nothing is
        // enabled; typing 1234 into the same dialog then enables the fingerprint.
        AppDriver app = loginAndActivate("9999", true);
        assertTrue(app.shows("Die PIN ist nicht korrekt."));
        assertFalse(AppSettings.isFingerprintEnabled());
        type(app, R.id.fingerprint_pin, "1234");
        app.tap("OK");
        assertTrue(AppSettings.isFingerprintEnabled());

        app.tap(R.id.btn_header_settings);
        app.tap("Persönliche Daten");
        type(app, R.id.fingerprint_auth_pin, "1234");
        app.tap("OK");
        // A failed scan must show a not-recognised message and keep the user off the personal-data
        // screen.
        finger.authenticationFails();
        app.settle();
        assertTrue(app.texts().toString(), app.shows("nicht erkannt"));
        assertFalse(app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ChangeUserDataFragment);
    }
}
