/*
 * Drives registration and PIN reset against the stub server, whose SMS log supplies the PIN used
 * to log in afterwards. smsPin reads the newest log entry for a number, and mobileShown reads the
 * number the login screen is prefilled with. The tests cover success, a number already in use, a
 * missing or wrong answer, the entry from the security settings, and a registration opened for
 * another screen. Refused requests are checked by an empty SMS log.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import static de.norlalin.htd.android.lib.login.LoginFragmentTest.login;
import static de.norlalin.htd.android.lib.login.LoginFragmentTest.openLogin;
import static de.norlalin.htd.android.lib.login.LoginFragmentTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationBundle;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.payment.logpay.ui.SettingsFragment;
import de.norlalin.mservice.stub.MserviceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registration and PIN forgotten from the login screen: the server sends the PIN by SMS
 * (its log), with which the user then logs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LogpayRegistrationFragmentTest {

    /** The PIN of the last SMS the server sent to that number. */
    public static String smsPin(String mobile) {
        // The stub appends each SMS to this list, so the last entry is the newest. An empty list
        // fails on get(-1).
        List<String> sms = MserviceStub.getState().sms;
        String last = sms.get(sms.size() - 1);
        // An entry starts with the mobile number and a colon, so this catches an SMS sent to
        // another number.
        assertTrue(last, last.startsWith(mobile + ":"));
        // The PIN is the four digits that end the entry: an entry ending in 4821 yields "4821".
        Matcher pin = Pattern.compile("(\\d{4})$").matcher(last);
        assertTrue(last, pin.find());
        return pin.group(1);
    }

    /**
     * After registration or reset, the login screen is expected to show the number in this field.
     */
    static String mobileShown(AppDriver app) {
        return ((TextView) app.activity.findViewById(R.id.inputMob)).getText().toString();
    }

    @Test
    public void registersThenLogsInWithPinFromSms() throws Exception {
        AppDriver app = openLogin();
        app.tap(R.id.btn_to_reg);
        // The registration screen shows the security question before anything is sent.
        assertTrue(app.texts().toString(), app.shows("Wie heißt Ihr Geburtsort?"));
        type(app, R.id.reg_mobile, "0151 2223334");
        type(app, R.id.reg_answer, "Ostheim");
        app.tap(R.id.reg_submit);
        assertTrue(app.shows("Ihre Registrierung war erfolgreich."));
        app.tap("OK");
        assertTrue(app.shows("Ihre PIN wird Ihnen per SMS zugesandt."));
        app.tap("OK");

        // Typed as "0151 2223334", the number is shown without the space.
        assertEquals("01512223334", mobileShown(app));
        login(app, "01512223334", smsPin("01512223334"));
        // A successful login stores the number under REG_MOB.
        assertEquals("01512223334", AppSettings.getPrefs().getString("REG_MOB", ""));
    }

    @Test
    public void refusesKnownNumberAndEmptyAnswer() throws Exception {
        AppDriver app = openLogin();
        app.tap(R.id.btn_to_reg);
        type(app, R.id.reg_mobile, "01701234567");
        app.tap(R.id.reg_submit);
        // Without an answer, the form shows its error view and sends nothing.
        assertTrue(app.activity.findViewById(R.id.reg_error).isShown());

        type(app, R.id.reg_answer, "Ostheim");
        app.tap(R.id.reg_submit);
        // The server refuses a number that is already registered, and no SMS is sent.
        assertTrue(app.texts().toString(), app.shows("bereits registriert"));
        assertTrue(MserviceStub.getState().sms.isEmpty());
    }

    @Test
    public void forgottenPinComesBySmsAndReplacesTheOldOne() throws Exception {
        AppDriver app = openLogin();
        app.tap("PIN vergessen");
        type(app, R.id.reg_mobile, "01701234567");
        type(app, R.id.reg_answer, "nordtal");
        app.tap(R.id.reg_submit);
        assertTrue(app.shows("Ihre PIN wird Ihnen per SMS zugesandt."));
        app.tap("OK");

        assertEquals("01701234567", mobileShown(app));
        login(app, "01701234567", "1234");
        // After the reset, the old PIN 1234 no longer logs in.
        assertTrue(app.texts().toString(), app.shows("Mobilnummer oder PIN ist falsch."));
        app.tap("OK");
        // Only the PIN from the newest SMS works.
        login(app, "01701234567", smsPin("01701234567"));
        assertEquals("01701234567", AppSettings.getPrefs().getString("REG_MOB", ""));
    }

    @Test
    public void wrongAnswerResetsNothing() throws Exception {
        AppDriver app = openLogin();
        app.tap("PIN vergessen");
        type(app, R.id.reg_mobile, "01701234567");
        type(app, R.id.reg_answer, "Ostheim");
        app.tap(R.id.reg_submit);

        assertTrue(app.texts().toString(), app.shows("Sicherheitsfrage oder Antwort stimmt nicht."));
        assertFalse(app.shows("per SMS"));
        // A wrong answer sends no SMS and leaves the old PIN in place.
        assertTrue(MserviceStub.getState().sms.isEmpty());
    }

    @Test
    public void settingsEntryAsksTheServerWhetherAQuestionIsStored() throws Exception {
        AppDriver app = openLogin();
        login(app, "01609876543", "4711");
        app.tap(R.id.btn_header_settings);
        app.tap("Sicherheit");
        app.tap("PIN vergessen");
        // This user has no security question stored, so the reset ends in a dialog instead of the
        // form.
        assertTrue(app.texts().toString(), app.shows("Für Ihr Konto ist keine Sicherheitsfrage hinterlegt."));
        app.tap("OK");

        // Back to the login screen to switch to a user who has a question stored.
        app.tap(R.id.btn_login);
        login(app, "01701234567", "1234");
        app.tap(R.id.btn_header_settings);
        app.tap("Sicherheit");
        app.tap("PIN vergessen");
        // The form is prefilled with the logged-in number and offers a new PIN.
        assertEquals("01701234567", ((TextView) app.activity.findViewById(R.id.reg_mobile)).getText().toString());
        assertTrue(app.shows("Neue PIN anfordern"));
    }

    @Test
    public void registrationOfAnotherScreenLogsInAndReturnsThere() throws Exception {
        AppDriver app = openLogin();
        // Leaving the login screen is needed so the settings header button can be tapped.
        app.pressBack();
        app.tap(R.id.btn_header_settings);
        // as ProductSelectionFragment, VbaConnectionFragment and ProduktReadyFragment open it
        app.activity.showFragment(LogpayRegistrationFragment.newInstance(new RegistrationBundle.RegistrationBundleBuilder()
                .setTargetClass(SettingsFragment.class).build()));
        // settle lets the registration fragment finish opening before fields are typed.
        app.settle();
        type(app, R.id.reg_mobile, "01512223334");
        type(app, R.id.reg_answer, "Ostheim");
        app.tap(R.id.reg_submit);
        app.tap("OK");
        // The first OK closes the success message, the second the SMS notice.
        app.tap("OK");

        assertEquals("01512223334", mobileShown(app));
        login(app, "01512223334", smsPin("01512223334"));
        // After login, the app returns to the target class given in the bundle.
        assertTrue(app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        assertTrue(AppSettings.hasStoredData());
    }
}
