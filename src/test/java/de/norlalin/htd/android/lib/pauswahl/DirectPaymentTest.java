/*
 * Drives a guest through the buy screen's direct payment options, using a fixed screen size and
 * the ServedWebView shadow. checkNumber is the shared entry point. It starts the app, picks the
 * single ticket through ProduktReadyFragmentTest.singleTicket, sets how MserviceStub answers
 * charges and submits the mobile number. Each test therefore continues from whatever follows the
 * number check. Afterwards the tests read the stub's user records to see which number ended up
 * holding tickets.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.PurchasedTicketsFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ServedWebView;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.htd.android.payment.logpay.ui.PaymentResultFragment;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.mservice.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The buy screen's direct payments for guests ("Direkt bezahlen mit"): the mobile number is checked
 * first; credit card, mobile-operator billing (a stand-in that cancels) and PayPal Express (whose
 * checkout the stand-in cancels); a registered number logs in first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = ServedWebView.class)
public class DirectPaymentTest {

    /** A guest picks the single ticket, then pays with this direct payment type for this number. */
    static AppDriver checkNumber(String type, String mobile, StubState.Charges charges) throws Exception {
        AppDriver app = ProduktReadyFragmentTest.singleTicket(MainActivityTest.firstStart());
        // The charge outcome is set before the number is submitted, so it applies to whichever
        // charge the following steps trigger.
        MserviceStub.getState().charges = charges;
        app.tap(type);
        app.type("htd_frag_request_pin_telefonnummer", mobile);
        app.tap("Weiter");
        return app;
    }

    @Test
    public void aGuestPaysByCardOnThe3DSecurePageForTheCheckedNumber() throws Exception {
        // With CHALLENGE the charge waits on the 3-D Secure page, and tapping Bestätigen there
        // completes it.
        AppDriver app = checkNumber("Kreditkarte", "0151 5556667", StubState.Charges.CHALLENGE);
        app.tap("Bestätigen");
        assertTrue(MainActivityTest.top(app) instanceof PurchasedTicketsFragment);
        assertTrue(app.shows("Einzelfahrt Preisstufe A 1 Erwachsener 2. Klasse"));
        // The stub keeps the number without its space, so the lookup uses the digits only: "0151
        // 5556667" is found as "01515556667".
        assertEquals(1, MserviceStub.getState().findUser("01515556667").tickets.size());
    }

    @Test
    public void aRegisteredNumberLogsInFirstAndARefusedCardLeadsBack() throws Exception {
        // This number belongs to a registered user, so the number check hands over to the login
        // screen instead of paying as a guest.
        AppDriver app = checkNumber("Kreditkarte", "01701234567", StubState.Charges.REFUSED);
        assertTrue(MainActivityTest.top(app) instanceof LoginFragment);
        LoginFragmentTest.type(app, R.id.inputPin, "1234");
        app.tap(R.id.btn_login);
        assertTrue(MainActivityTest.top(app) instanceof PaymentResultFragment);
        assertTrue(app.shows("Die Zahlung wurde nicht ausgeführt."));
        app.tap("OK");
        assertTrue(MainActivityTest.top(app) instanceof ProduktReadyFragment);
        // After the refusal the buy screen falls back to the logged-in user's stored direct debit
        // as the payment method.
        assertTrue(app.shows("Zahlungsart: Lastschrift Nordtal Bank *2051"));
    }

    @Test
    public void mobileBillingAndPayPalExpressEndCancelled() throws Exception {
        AppDriver app = checkNumber("Mobilfunkrechnung", "0151 5556668", StubState.Charges.REFUSED);
        // The cancellation message repeats the number exactly as it was typed, with the space.
        assertTrue(app.shows("Die Zahlung für 0151 5556668 wurde abgebrochen"));
        // Back returns to the buy screen, so the next direct payment type can be picked without
        // starting again.
        app.pressBack();
        app.tap("PayPal Express");
        app.type("htd_frag_request_pin_telefonnummer", "0151 5556669");
        app.tap("Weiter");
        assertTrue(MainActivityTest.top(app) instanceof PaymentResultFragment);
        assertTrue(app.shows("PayPal wird gestartet …"));
        // No dialog is left open and the third number holds no ticket: the checkout was started
        // but never completed.
        assertNull(app.dialog());
        assertTrue(MserviceStub.getState().findUser("01515556669").tickets.isEmpty());
    }
}
