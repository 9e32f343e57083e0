/*
 * Exercises the buy screen, ProduktReadyFragment, which the wizard ends on. It covers
 * server-computed prices and the area choice, toggling a favourite and changing the valid-from
 * date. It also covers guest registration and login, a product without a price, and purchases paid
 * from the coupon balance, including their failures. The helpers loggedIn, singleTicket and buy
 * are chained here and in other tests. loggedIn starts the app and logs in, singleTicket takes any
 * started app to the buy screen for one fixed ticket, and buy changes the method and confirms with
 * the PIN. Results are checked on screen, in the MserviceStub user state and in
 * HandyTicketDatabase.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.PurchasedTicketsFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.payment.logpay.ui.LogpayRegistrationFragmentTest;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.mservice.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * The buy screen: the price the server computes, the tariff values it asks for, valid-from date,
 * favourite and login, and the purchase paid with the coupon balance.
 */
@RunWith(RobolectricTestRunner.class)
public class ProduktReadyFragmentTest {

    /** Starts the app and logs the user in. */
    public static AppDriver loggedIn(String mobile, String pin) throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        app.tap(R.id.btn_login);
        // LoginFragmentTest.login fills in the number and PIN and submits them; the returned
        // driver stands on whatever screen follows the login.
        LoginFragmentTest.login(app, mobile, pin);
        return app;
    }

    /** Picks a single ticket: Preisstufe A, one adult, 2nd class. */
    static AppDriver singleTicket(AppDriver app) {
        app.tap("Ticket kaufen");
        app.tap("Einzelfahrt");
        app.tap("Preisstufe A");
        // Tapping the adult row labelled with count 0 raises it to one adult; choosing the class
        // then ends on the buy screen.
        app.tap("Erwachsener: 0");
        app.tap("Weiter");
        app.tap("2. Klasse");
        return app;
    }

    /** Pays with the method shown with this text, entering the PIN. */
    static void buy(AppDriver app, String method, String pin) {
        // Ändern opens the method list. A method is picked by its shown label, which includes the
        // amount for a coupon balance, so callers must pass the label as it currently reads.
        app.tap("Ändern");
        app.tap(method);
        app.tap("Kaufen");
        app.type("", pin);
        app.tap("OK");
    }

    @Test
    public void showsThePriceAsksForTheAreaAndTakesDateFavouriteAndLogin() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        app.tap("Ticket kaufen");
        app.tap("Tageskarte");
        app.tap("Erwachsener: 0");
        app.tap("Weiter");
        // The day ticket has no area yet: the server offers the areas it has a price for.
        assertTrue(app.shows("Bitte wählen Sie die Preisstufe, in der das Ticket gelten soll."));
        // After the hint is closed, only areas the server has a price for are offered: A is
        // offered but C is not.
        app.tap("OK");
        assertTrue(app.shows("Preisstufe A"));
        assertFalse(app.shows("Preisstufe C"));
        app.tap("Preisstufe B");
        // In Preisstufe B the day ticket costs 9,60 EUR, the same price the topseller test expects
        // for this ticket.
        assertTrue(app.texts().toString(), app.shows("Preis 9,60 EUR"));
        assertTrue(app.shows("Gültig ab sofort"));
        assertTrue(app.shows("Gültig 24 Stunden ab Gültigkeitsbeginn"));

        // Favorit toggles: the first tap stores one favourite and the second removes it again.
        app.tap("Favorit");
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(app.activity);
        assertEquals(1, db.getAllFavorites().size());
        app.tap("Favorit");
        assertEquals(0, db.getAllFavorites().size());

        // Tomorrow is computed from the current clock, so the expected text matches whichever day
        // the test runs on.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The date is set directly on the dialog's DatePicker. Calendar.MONTH is zero-based, just
        // as updateDate expects, so the month can be passed on unchanged.
        app.tap("Gültigkeitsbeginn ändern");
        ((DatePicker) app.dialog().findViewById(R.id.date_picker))
                .updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        app.tap("OK");
        // The expected text is built with the app's own DateFormatter.formatDate, so the date
        // format need not be spelled out here.
        assertTrue(app.texts().toString(), app.shows("Gültig ab " + DateFormatter.formatDate(tomorrow)));

        // A guest registers, logs in with the PIN sent and comes back to buy.
        app.tap("Anmelden und Ticket kaufen");
        app.tap(R.id.btn_to_reg);
        LoginFragmentTest.type(app, R.id.reg_mobile, "0151 2223334");
        LoginFragmentTest.type(app, R.id.reg_answer, "Ostheim");
        // The guest registers from the login screen with a number and an answer; the two OK taps
        // close the dialogs that follow the submission.
        app.tap(R.id.reg_submit);
        app.tap("OK");
        app.tap("OK");
        // The login uses the number without its space, and the PIN the stub sent by SMS, read back
        // through LogpayRegistrationFragmentTest.smsPin.
        LoginFragmentTest.login(app, "01512223334", LogpayRegistrationFragmentTest.smsPin("01512223334"));
        // After the login the app returns to the same buy screen with the price kept, and the
        // button text shows that a payment method has to be added before buying.
        assertTrue(MainActivityTest.top(app) instanceof ProduktReadyFragment);
        assertTrue(app.shows("Preis 9,60 EUR"));
        assertTrue(app.texts().toString(), app.shows("Zahlungsmittel hinzufügen und Ticket kaufen"));
    }

    @Test
    public void aTicketWithoutPriceCannotBeBought() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        // Removing every price whose ts is "1" from the organisation at 7, before the ticket is
        // picked, leaves the single ticket without a price.
        MserviceStub.getState().organisations.get(7).prices.removeIf(price -> "1".equals(price.get("ts")));
        singleTicket(app);
        assertTrue(app.shows("Dieses Ticket ist zurzeit nicht erhältlich."));
        app.dialog().dismiss();
        // Without a price, the login-and-buy button is not offered at all.
        assertFalse(app.shows("Anmelden und Ticket kaufen"));
    }

    @Test
    public void couponBalancePaysTheTicketWhichIsStoredAndShown() throws Exception {
        AppDriver app = singleTicket(loggedIn("01701234567", "1234"));
        buy(app, "Gutscheinguthaben 20.00 EUR", "1234");

        assertTrue(MainActivityTest.top(app) instanceof PurchasedTicketsFragment);
        assertTrue(app.shows("Einzelfahrt Preisstufe A 1 Erwachsener 2. Klasse"));
        StubState.User user = MserviceStub.getState().findUser("01701234567");
        // 20.00 minus the ticket's price leaves 17.20, so the single ticket in Preisstufe A costs
        // 2.80 here.
        assertEquals(new BigDecimal("17.20"), user.couponBalance);
        String ticketId = user.tickets.get(0).get("ticketId");
        // The first stored ticket's id must also be found through getBerechtigungByTicketId in the
        // local database, which shows the purchase was saved on the device.
        assertNotNull(HandyTicketDatabase.getInstance(app.activity).getBerechtigungByTicketId(ticketId));
    }

    @Test
    public void aRefusedPurchaseAShortBalanceAndALostLoginAreShown() throws Exception {
        AppDriver app = singleTicket(loggedIn("01701234567", "1234"));
        StubState.User user = MserviceStub.getState().findUser("01701234567");
        // The balance was spent elsewhere meanwhile.
        user.couponBalance = new BigDecimal("1.00");
        // The method still carries its old 20.00 EUR label because the screen has not reloaded.
        // The server checks the real balance of 1.00 and refuses.
        buy(app, "Gutscheinguthaben 20.00 EUR", "1234");
        assertTrue(app.shows("Ihr Guthaben reicht für dieses Ticket nicht aus."));
        assertTrue(user.tickets.isEmpty());
        app.dialog().dismiss();

        // A balance below the price needs a second method.
        app.pressBack();
        // Going back and choosing the class again rebuilds the buy screen, which now labels the
        // coupon with 1.00 EUR.
        app.tap("2. Klasse");
        buy(app, "Gutscheinguthaben 1.00 EUR", "1234");
        // A balance of 1.00 against a price of 2.80 covers only part of it, so a second method is
        // asked for and the coupon becomes method 1.
        assertTrue(app.shows("Der Gutschein deckt den Preis nicht ganz. Bitte wählen Sie ein weiteres Zahlungsmittel."));
        app.tap("Lastschrift Nordtal Bank *2051");
        assertTrue(app.texts().toString(), app.shows("Zahlungsart 1: Gutscheinguthaben"));

        // The PIN was changed on another device: the purchase is refused and the screen left.
        user.pinHash = "0123456789abcdef0123456789abcdef";
        // The stub's PIN hash no longer matches 1234, so this purchase is refused with the text
        // MserviceStub.LOGIN_REQUIRED.
        app.tap("Kaufen");
        app.type("", "1234");
        app.tap("OK");
        assertTrue(app.shows(MserviceStub.LOGIN_REQUIRED));
        app.dialog().dismiss();
        // settle lets the navigation that follows the dismissed dialog run before the test checks
        // that the buy screen was left.
        app.settle();
        assertFalse(MainActivityTest.top(app) instanceof ProduktReadyFragment);
    }
}
