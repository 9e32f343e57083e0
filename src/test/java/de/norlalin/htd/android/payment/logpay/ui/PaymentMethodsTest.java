/*
 * Drives the payment method screens reached from "Zahlungsmittel" in settings, with the stub
 * server holding each user's methods and profile. Tests log in as ERIKA or MAX and change the stub
 * state directly, through give, profile entries, clearing lists or a changed PIN hash, to put the
 * app into each case. count and user read the server's state back. dialogWith finds a result
 * dialog that a progress dialog may have left behind.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ServedWebView;
import de.norlalin.htd.android.lib.coupons.CouponMenuFragment;
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.payment.logpay.LogpayStatusChecker;
import de.norlalin.htd.android.payment.paypal.PayPalVaultConfirmFragment;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.mservice.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's payment methods from the settings entry "Zahlungsmittel": adding a LogPay method on the
 * provider's page, adding PayPal, listing and deleting, and the status checks behind them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = ServedWebView.class)
public class PaymentMethodsTest {

    /**
     * The mobile numbers of two stub users, logged in with PIN 1234 for ERIKA and 4711 for MAX.
     */
    static final String ERIKA = "01701234567";
    static final String MAX = "01609876543";

    /** First start, the user logs in, then settings "Zahlungsmittel". */
    static AppDriver openPaymentMethods(String mobile, String pin) throws Exception {
        AppDriver app = LoginFragmentTest.openLogin();
        LoginFragmentTest.login(app, mobile, pin);
        app.tap(R.id.btn_header_settings);
        app.tap("Zahlungsmittel");
        return app;
    }

    static StubState.User user(String mobile) {
        return MserviceStub.getState().findUser(mobile);
    }

    /**
     * Counts the user's methods on the server whose paymentType matches, whatever the payment
     * system.
     */
    static long count(String mobile, String type) {
        return user(mobile).paymentMethods.stream().filter(method -> type.equals(method.get("paymentType"))).count();
    }

    static void give(String mobile, String system, String type, int count) {
        for (int i = 0; i < count; i++) {
            // Map.of is immutable, so a HashMap copy is needed before the id is added.
            Map<String, String> method = new HashMap<>(Map.of("paymentSystem", system, "paymentType", type));
            // Each added method gets a fresh id from the stub.
            method.put("id", MserviceStub.getState().newId());
            user(mobile).paymentMethods.add(method);
        }
    }

    static Fragment screen(AppDriver app) {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The showing dialog with this message, also one behind a progress dialog that has closed; else null. */
    static Dialog dialogWith(String message) {
        // getShownDialogs also keeps dialogs that were dismissed later, so isShowing filters them
        // and the message view identifies the right one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void incompleteDataLeadsToPersonalDataThenACheckoutMakesTheNewCustomersMethod() throws Exception {
        AppDriver app = openPaymentMethods(MAX, "4711");
        assertTrue(app.shows("Sie haben noch keine Zahlungsmittel hinterlegt."));
        app.tap("Zahlungsmittel hinzufügen");
        app.tap("Lastschrift");
        // With incomplete personal data, choosing a LogPay type opens the personal data screen
        // first.
        assertTrue(screen(app) instanceof ChangeUserDataFragment);
        assertTrue(app.shows("Bitte ergänzen Sie Ihre persönlichen Daten."));
        app.pressBack();

        user(MAX).profile.put("email", "max@example.org");
        app.tap("Lastschrift");
        // Once an email is stored, only the address part is asked for.
        assertTrue("only the address is missing", app.shows("Bitte ergänzen Sie Ihre Adresse."));
        LoginFragmentTest.type(app, R.id.edit_street, "Bergweg");
        LoginFragmentTest.type(app, R.id.edit_number, "3");
        LoginFragmentTest.type(app, R.id.edit_zipcode, "12345");
        LoginFragmentTest.type(app, R.id.edit_city, "Nordtal");
        ((Spinner) app.activity.findViewById(R.id.spinner_country)).setSelection(1);
        app.tap("Speichern");
        // Saving the address returns to the payment method screen so the choice can be repeated.
        assertTrue(screen(app) instanceof PaymentMethodFragment);

        app.tap("Lastschrift");
        assertTrue(screen(app) instanceof LogpayPaymentFragment);
        app.tap("Abbrechen");
        // Cancelling on the provider page cancels the unfinished customer on the server and leaves
        // no ID_TO_SEND preference behind.
        assertTrue("the unfinished customer is cancelled", user(MAX).pendingMethods.isEmpty());
        assertFalse(AppSettings.getPrefs().contains("ID_TO_SEND"));

        app.tap("Lastschrift");
        app.tap("Speichern");
        assertTrue(screen(app) instanceof PaymentMethodFragment);
        assertFalse(AppSettings.getPrefs().contains("ID_TO_SEND"));
        app.pressBack();
        assertEquals(1, count(MAX, "POSTDD"));
        // Back on the list, the new direct debit method shows with the user's name.
        assertTrue(app.shows("Lastschrift") && app.shows("Max Beispiel"));
    }

    @Test
    public void aFullTypeIsNoLongerOfferedAndAllFullRefusesAdding() throws Exception {
        AppDriver app = openPaymentMethods(ERIKA, "1234");
        give(ERIKA, "LOGPAY", "POSTDD", 3);
        app.tap("Zahlungsmittel hinzufügen");
        app.tap("Lastschrift");
        app.tap("Speichern");
        // The count after this save is 5, from one existing method, three given and one added.
        assertEquals(5, count(ERIKA, "POSTDD"));

        app.pressBack();
        app.tap("Zahlungsmittel hinzufügen");
        // With five direct debit methods, that type is no longer offered, while the others still
        // are.
        assertFalse(app.shows("Lastschrift"));
        assertTrue(app.shows("Kreditkarte") && app.shows("PayPal"));

        give(ERIKA, "LOGPAY", "POSTCC", 5);
        give(ERIKA, "LOGPAY", "PREPAY", 1);
        give(ERIKA, "PAYPAL", "PAYPAL", 1);
        app.pressBack();
        app.tap("Zahlungsmittel hinzufügen");
        // With every type full, adding is refused with a message.
        assertTrue(app.shows("Sie können keine weiteren Zahlungsmittel hinzufügen."));
    }

    @Test
    public void aPayPalAccountEndsCancelledAndPayPalExpressIsAddedOnce() throws Exception {
        AppDriver app = openPaymentMethods(MAX, "4711");
        app.tap("Zahlungsmittel hinzufügen");
        app.tap("PayPal");
        app.tap("Hinzufügen");
        assertTrue(screen(app) instanceof PayPalVaultConfirmFragment);
        assertNull(app.dialog());
        // Without the option to save the account, the flow ends on the PayPal confirm screen and
        // no method is stored.
        assertTrue(user(MAX).paymentMethods.isEmpty());

        app.tap("PayPal-Konto für künftige Käufe speichern");
        app.tap("Hinzufügen");
        // With the option checked, one PayPal Express method is stored.
        assertEquals(1, count(MAX, "PAYPALPEXPRESS"));
        assertTrue(screen(app) instanceof PaymentMethodsFragment);
        assertTrue(app.shows("PayPal Express"));
        app.tap("Zahlungsmittel hinzufügen");
        app.tap("PayPal");
        app.tap("PayPal-Konto für künftige Käufe speichern");
        app.tap("Hinzufügen");
        // A second PayPal Express method is refused.
        assertTrue(app.shows("Sie haben dieses PayPal-Zahlungsmittel bereits hinterlegt."));
    }

    @Test
    public void deletesAMethodAndShowsTheRefusalForOneGoneElsewhere() throws Exception {
        AppDriver app = openPaymentMethods(ERIKA, "1234");
        app.tap("PayPal Express");
        app.tap("Löschen");
        // The success dialog is found by its message and closed so the list behind it can be
        // checked.
        dialogWith("Das Zahlungsmittel wurde gelöscht.").dismiss();
        assertFalse(app.shows("PayPal Express"));
        assertEquals(0, count(ERIKA, "PAYPALPEXPRESS"));

        user(ERIKA).paymentMethods.clear();
        app.tap("Lastschrift");
        app.tap("Löschen");
        // The method is gone on the server but still listed, so the server's refusal is shown.
        assertTrue(app.shows("Dieses Zahlungsmittel ist nicht hinterlegt."));
    }

    @Test
    public void featuresAreFetchedHourlyAndAFailedRegistrationCheckIsShown() throws Exception {
        AppDriver app = LoginFragmentTest.openLogin();
        LoginFragmentTest.login(app, ERIKA, "1234");
        // The feature switch is changed on the server only after the login has fetched the
        // features.
        MserviceStub.getState().findOrganisation("7").features.put("couponsEnabled", "false");
        app.tap("Gutscheine");
        // The coupon menu still opens because the features fetched at login are still used.
        assertTrue("fetched at the login", screen(app) instanceof CouponMenuFragment);
        app.pressBack();
        // Moving every recorded fetch time back an hour makes the next access fetch the features
        // again.
        LogpayStatusChecker.getInstance().lastFetchTimes.replaceAll((org, time) -> time - 60 * 60 * 1000);
        app.tap("Gutscheine");
        assertTrue(app.shows("Diese Funktion ist in Ihrer Region nicht verfügbar."));
        app.tap("OK");

        app.tap(R.id.btn_header_settings);
        app.tap("Zahlungsmittel");
        app.tap("Zahlungsmittel hinzufügen");
        user(ERIKA).pinHash = "changed on another device";
        app.tap("Kreditkarte");
        // With the PIN hash changed on the server, the status check before adding fails and the
        // user is asked to log in again.
        assertTrue(app.shows("Bitte melden Sie sich mit Mobilnummer und PIN an."));
    }
}
