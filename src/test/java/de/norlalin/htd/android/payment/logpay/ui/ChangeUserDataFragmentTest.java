/*
 * Drives the settings screen for personal data and address of the stub server's logged-in user and
 * checks what reaches the server's profile. Every test starts logged in through
 * SettingsFragmentTest and opens the screen either from settings with the PIN or directly through
 * newInstance with a mode number. The profile map is read from the stub after each save, so the
 * assertions see the server's state rather than the form's. Refused input, a wrong PIN and the
 * incomplete-data modes must leave the profile unchanged or show only their part.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import static de.norlalin.htd.android.payment.logpay.ui.SettingsFragmentTest.screen;
import static de.norlalin.htd.android.payment.logpay.ui.SettingsFragmentTest.tapWithPin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.mservice.stub.MserviceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * Personal data and private address of the logged-in user, loaded from and saved to the
 * server; the birth date comes from the date dialog, the countries from the region's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChangeUserDataFragmentTest {

    /**
     * Looks the user up again on each call, so values read after a save reflect what the server
     * stored.
     */
    static Map<String, String> profile() {
        return MserviceStub.getState().findUser(SettingsFragmentTest.MOBILE).profile;
    }

    /**
     * Sets the text directly, without a tap, so the form reads it only when Speichern is pressed.
     */
    static void type(AppDriver app, int field, String text) {
        ((EditText) app.activity.findViewById(field)).setText(text);
    }

    @Test
    public void changesPersonalDataAndAddress() throws Exception {
        AppDriver app = SettingsFragmentTest.startLoggedIn();
        app.tap(R.id.btn_header_settings);
        tapWithPin(app, "Persönliche Daten", SettingsFragmentTest.PIN);
        // The message lists every shown text, so a failure shows what the screen loaded instead.
        assertTrue(app.texts().toString(), app.shows("Erika") && app.shows("Muster") && app.shows("12.04.1985"));

        type(app, R.id.edit_firstname, "Erika Maria");
        // Tapping the shown birth date opens the date dialog with its DatePicker.
        app.tap("12.04.1985");
        ((DatePicker) app.dialog().findViewById(R.id.date_picker)).updateDate(1986, 4, 20);
        // DatePicker months count from 0, so updateDate(1986, 4, 20) means 20 May 1986, shown as
        // 20.05.1986 and stored starting with 1986-05-20.
        app.tap("OK");
        app.tap("Speichern");
        assertTrue(screen(app) instanceof SettingsFragment);
        assertEquals("Erika Maria", profile().get("vorname"));
        // startsWith is used because the stored birth date may carry more than the date itself.
        assertTrue(profile().get("birthDate"), profile().get("birthDate").startsWith("1986-05-20"));

        tapWithPin(app, "Persönliche Daten", SettingsFragmentTest.PIN);
        assertTrue(app.shows("Erika Maria") && app.shows("20.05.1986"));
        app.tap("Adresse bearbeiten");
        assertTrue(app.shows("Talstraße") && app.shows("Deutschland"));
        type(app, R.id.edit_street, "Bergweg");
        ((Spinner) app.activity.findViewById(R.id.spinner_country)).setSelection(2);
        // The country list comes from the region's settings, so in this setup position 2 is
        // Austria and saves as "AT".
        app.tap("Speichern");
        assertTrue(screen(app) instanceof SettingsFragment);
        assertEquals("Bergweg", profile().get("street"));
        assertEquals("AT", profile().get("country"));
        // Saving the address must keep the first name saved before.
        assertEquals("Erika Maria", profile().get("vorname"));
    }

    @Test
    public void emptyFieldsAreNotSentAndServerErrorsCloseTheScreen() throws Exception {
        AppDriver app = SettingsFragmentTest.startLoggedIn();
        app.tap(R.id.btn_header_settings);
        tapWithPin(app, "Persönliche Daten", SettingsFragmentTest.PIN);
        type(app, R.id.edit_lastname, "");
        app.tap("Speichern");
        // An empty required field shows the fill-in hint and sends nothing, as the unchanged name
        // and postal code below prove.
        assertTrue(app.shows("Bitte füllen Sie dieses Feld aus."));

        app.tap("Adresse bearbeiten");
        type(app, R.id.edit_zipcode, "");
        app.tap("Speichern");
        assertTrue(app.shows("Bitte füllen Sie dieses Feld aus."));
        assertTrue(screen(app) instanceof ChangeUserDataFragment);
        assertEquals("Muster", profile().get("name"));
        assertEquals("12345", profile().get("postalCode"));
        app.pressBack();
        // The first back leaves the address part and the second leaves the personal data,
        // returning to settings.
        app.pressBack();
        assertTrue(screen(app) instanceof SettingsFragment);

        tapWithPin(app, "Persönliche Daten", "9999");
        // A wrong PIN makes the server refuse the data, so an error dialog shows and no personal
        // data is filled in.
        assertTrue(app.texts().toString(), app.dialog() != null && !app.shows("Erika"));
        app.tap("OK");
        assertTrue(screen(app) instanceof SettingsFragment);
    }

    @Test
    public void incompleteDataScreensShowTheirPart() throws Exception {
        AppDriver app = SettingsFragmentTest.startLoggedIn();
        String missingAddress = app.activity.getString(R.string.msg_missing_address);
        // opened so by PaymentMethodFragment when the server reports incomplete user data
        app.activity.showFragment(ChangeUserDataFragment.newInstance(2, SettingsFragmentTest.PIN));
        // settle lets the fragment load the user data before its texts are checked.
        app.settle();
        // Mode 2 opens the address part directly with the missing-address message and no personal
        // data.
        assertTrue(app.texts().toString(), app.shows(missingAddress) && app.shows("Talstraße") && !app.shows("Erika"));
        app.pressBack();
        // Opened on top of the main menu, this screen returns there on back.
        assertTrue(screen(app) instanceof MainMenuFragment);

        app.activity.showFragment(ChangeUserDataFragment.newInstance(3, SettingsFragmentTest.PIN));
        app.settle();
        // Mode 3 shows the personal data without a save button until the address part is opened.
        assertTrue(app.shows("Erika") && !app.shows("Speichern"));
        app.tap("Adresse bearbeiten");
        assertTrue(app.shows(missingAddress) && app.shows("Speichern"));
        app.pressBack();
        // Back from the address part returns to the read-only personal data.
        assertTrue(app.shows("Erika") && !app.shows("Speichern"));
    }
}
