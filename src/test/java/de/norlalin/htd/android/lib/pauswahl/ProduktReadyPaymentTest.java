/*
 * Buys the single ticket on the buy screen with stored payment methods of the user whose number is
 * ERIKA. Each test switches the outcome of MserviceStub's billing through StubState.Charges. The
 * tests reuse ProduktReadyFragmentTest's helpers to reach the buy screen and pay, and use buyAgain
 * to retry on the same screen with the method already chosen. Each outcome is checked by the top
 * fragment, a shown text and the number of tickets in the stub user's record.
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
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.mservice.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Paying a ticket on the buy screen with a stored method: LogPay (with 3-D Secure), LogPay after a
 * coupon balance that falls short, a PayPal account and the PayPal checkout. Billing refuses a charge
 * unless the test switches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServedWebView.class)
public class ProduktReadyPaymentTest {

    /**
     * The number used both to log in and to look the user up in the stub state.
     */
    static final String ERIKA = "01701234567";
    static final String REFUSED = "Die Zahlung wurde nicht ausgeführt.";
    /**
     * The line the purchased tickets list shows for the ticket that singleTicket picks.
     */
    static final String TICKET = "Einzelfahrt Preisstufe A 1 Erwachsener 2. Klasse";

    static StubState.User erika() {
        // The user is looked up afresh on each call, so both values set by a test and changes made
        // by a purchase are seen.
        return MserviceStub.getState().findUser(ERIKA);
    }

    /**
     * Repeats a purchase without choosing a method: Kaufen, the PIN, then OK. It only fits when
     * the buy screen already holds the wanted method.
     */
    static void buyAgain(AppDriver app) {
        app.tap("Kaufen");
        app.type("", "1234");
        app.tap("OK");
    }

    @Test
    public void aDirectDebitIsRefusedAsUnpaidThenPaidOnThe3DSecurePage() throws Exception {
        AppDriver app = ProduktReadyFragmentTest.singleTicket(ProduktReadyFragmentTest.loggedIn(ERIKA, "1234"));
        ProduktReadyFragmentTest.buy(app, "Lastschrift Nordtal Bank *2051", "1234");
        // This first attempt runs with the default charges and is refused.
        assertTrue(app.shows(REFUSED));
        app.tap("OK");

        // From here on, every charge waits on the 3-D Secure page.
        MserviceStub.getState().charges = StubState.Charges.CHALLENGE;
        buyAgain(app);
        // Cancelling the page gives the same refusal as a refused charge and stores no ticket.
        app.tap("Abbrechen");
        assertTrue("the cancelled 3-D Secure step is refused", app.shows(REFUSED));
        app.tap("OK");
        assertTrue(erika().tickets.isEmpty());

        buyAgain(app);
        app.tap("Bestätigen");
        assertTrue(MainActivityTest.top(app) instanceof PurchasedTicketsFragment);
        assertTrue(app.shows(TICKET));
        assertEquals(1, erika().tickets.size());
    }

    @Test
    public void aCouponBalanceFallingShortPaysFirstAndTheDirectDebitTheRest() throws Exception {
        AppDriver app = ProduktReadyFragmentTest.loggedIn(ERIKA, "1234");
        // The balance is lowered before the buy screen loads, so the coupon covers only part of
        // the price; PAID lets the second method succeed.
        erika().couponBalance = new BigDecimal("1.00");
        MserviceStub.getState().charges = StubState.Charges.PAID;
        ProduktReadyFragmentTest.singleTicket(app);
        ProduktReadyFragmentTest.buy(app, "Gutscheinguthaben 1.00 EUR", "1234");
        // The device turns while the second method is asked for: the question closes.
        app.recreate();
        // No dialog survives the recreation, so the coupon purchase has to be started again from
        // the method list.
        assertNull(app.dialog());
        ProduktReadyFragmentTest.buy(app, "Gutscheinguthaben 1.00 EUR", "1234");
        // Choosing the direct debit as the second method and confirming once more pays the rest.
        app.tap("Lastschrift Nordtal Bank *2051");
        buyAgain(app);

        assertTrue(MainActivityTest.top(app) instanceof PurchasedTicketsFragment);
        // A signum of 0 shows the whole coupon balance of 1.00 was spent on the ticket.
        assertEquals(0, erika().couponBalance.signum());
        assertEquals(1, erika().tickets.size());
    }

    @Test
    public void aPayPalAccountPaysWithTheStoredPinAndTheCheckoutEndsCancelled() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        app.tap(R.id.btn_login);
        LoginFragmentTest.type(app, R.id.inputMob, ERIKA);
        LoginFragmentTest.type(app, R.id.inputPin, "1234");
        // The PIN is stored before logging in, which is why the Kaufen tap below buys with this
        // method without a PIN prompt.
        app.tap("PIN speichern");
        app.tap(R.id.btn_login);
        // Map.of gives an unmodifiable map, so it is copied into a HashMap before the account
        // entry is added.
        Map<String, String> account = new HashMap<>(Map.of("id", "503", "paymentSystem", "PAYPAL", "paymentType", "PAYPAL"));
        account.put("account", "erika@paypal.example");
        // The account is put straight into the stub user's methods, and the method list offers it.
        erika().paymentMethods.add(account);
        MserviceStub.getState().charges = StubState.Charges.PAID;
        ProduktReadyFragmentTest.singleTicket(app);
        app.tap("Ändern");
        app.tap("PayPal erika@paypal.example");
        app.tap("Kaufen");
        assertTrue(MainActivityTest.top(app) instanceof PurchasedTicketsFragment);
        assertEquals(1, erika().tickets.size());

        app.pressBack();
        app.tap("Ändern");
        app.tap("PayPal Express erika.muster@example.org");
        app.tap("Kaufen");
        // The checkout method leaves the buy screen on top with no dialog and no second ticket, so
        // the checkout ended cancelled.
        assertTrue(MainActivityTest.top(app) instanceof ProduktReadyFragment);
        assertNull(app.dialog());
        assertEquals(1, erika().tickets.size());
    }
}
