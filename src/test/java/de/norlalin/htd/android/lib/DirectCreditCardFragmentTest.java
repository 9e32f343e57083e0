/*
 * Logs in nothing but buys a ticket up to the class choice, opens the direct credit-card form by
 * its navigator key and submits a card whose expiry is the current month. The test then checks the
 * stored card number in the shared preferences and reopens the form to see the number come back.
 * The key store is installed before the app starts, and removed after each test.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import de.norlalin.htd.android.lib.dialog.FakeAndroidKeyStore;
import de.norlalin.htd.android.lib.util.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The direct credit-card form (navigator key pay_credicard_3d) for the ticket on the buy screen: a card that expires this month is
 * taken, and the saved card number is kept encrypted and shows again when the form is reopened.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectCreditCardFragmentTest {

    /**
     * Runs after every test, also a failed one, so the installed key store does not carry over
     * into later tests.
     */
    @After
    public void removeKeyStore() {
        FakeAndroidKeyStore.uninstall();
    }

    @Test
    public void aCardOfThisMonthIsTakenAndItsSavedNumberIsKeptEncrypted() throws Exception {
        FakeAndroidKeyStore.install();
        // firstStart leaves the app on the main menu with the region chosen, where the buy flow
        // begins.
        AppDriver app = MainActivityTest.firstStart();
        for (String tap : new String[] {"Ticket kaufen", "Einzelfahrt", "Preisstufe A", "Erwachsener: 0", "Weiter", "2. Klasse"}) {
            app.tap(tap);
        }
        app.activity.navigateTo(R.string.pay_credicard_3d);
        app.settle();
        app.type("edit_card_owner", "Erika Muster");
        app.type("edit_card_number", "4111111111111111");
        // The expiry is the current month as two-digit month and year, so the form must accept a
        // card in its last valid month.
        app.type("edit_expiry_date", new SimpleDateFormat("MM/yy", Locale.GERMANY).format(new Date()));
        app.type("edit_cvc", "123");
        app.type("inputMob", "01701234567");
        app.tap(R.id.chk_SaveOnDevice);
        app.tap(R.id.chkAGBDS);
        app.tap(R.id.btn_Submit);

        // The saved value must exist and must not hold the plain digits, so a plain copy in the
        // preferences fails the test.
        String saved = AppSettings.getPrefs().getString("DIRPAY_CREDITCARD_NUMBER", "");
        assertFalse(saved.isEmpty());
        assertFalse(saved.contains("4111111111111111"));

        app.activity.navigateTo(R.string.pay_credicard_3d);
        app.settle();
        View form = MainActivityTest.top(app).requireView();
        // Spaces are removed first, so the check holds whether or not the field groups the digits.
        assertEquals("4111111111111111", ((EditText) form.findViewById(R.id.edit_card_number)).getText().toString().replace(" ", ""));
        assertTrue(((EditText) form.findViewById(R.id.inputMob)).getText().toString().startsWith("0170"));
    }
}
