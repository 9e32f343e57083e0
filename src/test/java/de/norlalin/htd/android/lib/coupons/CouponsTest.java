/*
 * Tests the coupon features from the main menu against the stub server. openCoupons logs a user in
 * and opens the coupon menu, and typeAmount feeds the amount field one digit at a time. Each test
 * then drives a flow: buying with or without a 3-D Secure step, cashing in a code, listing own
 * coupons, or reading the balance. It checks the screens and also the coupon and user state the
 * stub holds afterwards.
 */
package de.norlalin.htd.android.lib.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ServedWebView;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.htd.android.payment.logpay.ui.PaymentMethodFragment;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.mservice.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The coupons from the main menu "Gutscheine": the menu, buying one, cashing in a code, my coupons
 * and the balance, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServedWebView.class)
public class CouponsTest {

    static final String ERIKA = "01701234567";

    /** Starts the app in region Nordtal, logs the user in and opens the coupon menu. */
    static AppDriver openCoupons(String mobile, String pin) throws Exception {
        // The first tap on "Gutscheine" only leads to the login. After login the app is back on
        // the main menu, so the entry is tapped a second time.
        AppDriver app = MainActivityTest.firstStart();
        app.tap("Gutscheine");
        LoginFragmentTest.login(app, mobile, pin);
        app.tap("Gutscheine");
        return app;
    }

    /** Types the digits one by one, as on the keyboard. */
    static void typeAmount(AppDriver app, String digits) {
        // Each digit is appended separately and followed by settle, so the field's formatting runs
        // after every keystroke as it would while typing. "50" ends as "0,50" and "2000" as
        // "20,00".
        for (char digit : digits.toCharArray()) {
            ((EditText) app.activity.findViewById(R.id.acv_coupon_value)).append(String.valueOf(digit));
            app.settle();
        }
    }

    /**
     * Reads the amount exactly as the field formats it, with a comma as the decimal separator.
     */
    static String amount(AppDriver app) {
        return ((EditText) app.activity.findViewById(R.id.acv_coupon_value)).getText().toString();
    }

    @Test
    public void menuAsksForLoginFirstThenShowsItsRows() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        app.tap("Gutscheine");
        assertTrue(MainActivityTest.top(app) instanceof LoginFragment);
        assertTrue(app.shows("Bitte melden Sie sich mit Ihrer Rufnummer und PIN an."));
        LoginFragmentTest.login(app, ERIKA, "1234");
        // A successful login returns to the main menu rather than to the coupon menu.
        assertTrue(MainActivityTest.top(app) instanceof MainMenuFragment);

        app.tap("Gutscheine");
        assertTrue(MainActivityTest.top(app) instanceof CouponMenuFragment);
        for (String row : new String[] {"Gutschein kaufen", "Gutscheincode einlösen", "Meine Gutscheine", "Gutscheinguthaben"}) {
            assertTrue(row, app.shows(row));
        }
    }

    @Test
    public void regionWithoutCouponsShowsTheErrorAndGoesBack() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        // This region offers no coupons, so the entry shows an error and stays on the main menu.
        app.tap("Stadtbus Ostheim");
        app.tap("Gutscheine");
        assertTrue(app.shows("Diese Funktion ist in Ihrer Region nicht verfügbar."));
        app.tap("OK");
        assertTrue(MainActivityTest.top(app) instanceof MainMenuFragment);
    }

    @Test
    public void buyingACouponWith3DSecureGivesANewCodeToShare() throws Exception {
        AppDriver app = openCoupons(ERIKA, "1234");
        // The CHALLENGE mode makes the stub's charge ask for confirmation, which is why
        // "Bestätigen" follows "Kaufen".
        MserviceStub.getState().charges = StubState.Charges.CHALLENGE;
        app.tap("Gutschein kaufen");
        typeAmount(app, "2000");
        app.tap("Weiter");
        // The payment method shown comes from the user's saved methods in the stub.
        assertTrue(app.shows("Zahlungsart: Lastschrift Nordtal Bank *2051"));

        app.tap("Kaufen");
        app.tap("Bestätigen");

        // The last entry in the map's iteration order is taken as the coupon just bought.
        Map<String, String> bought = MserviceStub.getState().coupons.values().stream().reduce((first, last) -> last).get();
        assertEquals(ERIKA, bought.get("buyer"));
        // The stub stores the value with a dot and two decimals, while the app shows "20,00 EUR".
        assertEquals("20.00", bought.get("value"));
        assertTrue(app.texts().toString(), app.shows("Gutscheincode: " + bought.get("couponCode")));
        app.tap("Teilen");
        // Sharing starts a chooser, so the share intent itself is read from its EXTRA_INTENT.
        Intent share = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ich schenke dir einen Gutschein über 20,00 EUR für Verkehrsverbund Nordtal. Dein Gutscheincode: "
                + bought.get("couponCode"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void amountOutOfRangeIsRefusedOrCapped() throws Exception {
        AppDriver app = openCoupons(ERIKA, "1234");
        app.tap("Gutschein kaufen");
        typeAmount(app, "50");
        // Digits fill the amount from the right, so "5" then "0" give 50 cents, below the 1,00
        // minimum, which "Weiter" refuses.
        assertEquals("0,50", amount(app));
        app.tap("Weiter");
        assertTrue(app.shows("Bitte geben Sie einen Betrag zwischen 1,00 und 50,00 EUR ein."));
        app.tap("OK");

        typeAmount(app, "0001");
        // Appending "0001" to 0,50 would move the amount far past the 50,00 maximum, and the field
        // holds 50,00 instead.
        assertEquals("50,00", amount(app));
    }

    @Test
    public void refusedChargeShowsTheRefusalAndPayPalEndsCancelled() throws Exception {
        AppDriver app = openCoupons(ERIKA, "1234");
        // The count from before the purchases lets the test check that neither attempt adds a
        // coupon.
        int coupons = MserviceStub.getState().coupons.size();
        app.tap("Gutschein kaufen");
        typeAmount(app, "1000");
        app.tap("Weiter");
        app.tap("Kaufen");
        // Without a challenge mode set, the stub refuses the charge to the preselected method.
        assertTrue(app.shows("Die Zahlung wurde nicht ausgeführt."));
        app.tap("OK");

        app.tap("Ändern");
        app.tap("PayPal Express erika.muster@example.org");
        app.tap("Kaufen");
        // The PayPal flow ends cancelled with no dialog shown.
        assertNull(app.dialog());
        assertEquals(coupons, MserviceStub.getState().coupons.size());

        app.tap("Ändern");
        app.tap("+ Zahlungsmittel hinzufügen");
        assertTrue(MainActivityTest.top(app) instanceof PaymentMethodFragment);
    }

    @Test
    public void cashingInACodeAddsItsValueToTheBalance() throws Exception {
        AppDriver app = openCoupons(ERIKA, "1234");
        app.tap("Gutscheincode einlösen");
        // The code is typed in lower case, but the stub keeps it under the upper-case key checked
        // below, so the entered code must be matched as upper case.
        LoginFragmentTest.type(app, R.id.edit_coupon_code, "nt7k-4qxm-29pb");
        app.tap("Code prüfen");
        assertTrue(app.shows("Wert: 10,00 EUR"));

        app.tap("Einlösen");
        // The balance of 20.00 EUR plus the code's 10,00 EUR gives 30.00 EUR.
        assertTrue(app.shows("30.00 EUR"));
        app.tap("OK");
        assertTrue(MainActivityTest.top(app) instanceof CouponMenuFragment);
        assertEquals(new BigDecimal("30.00"), MserviceStub.getState().findUser(ERIKA).couponBalance);
        // Cashing in stamps the coupon with a non-empty date, so the same code cannot be cashed in
        // again.
        assertTrue(MserviceStub.getState().coupons.get("NT7K-4QXM-29PB").get("cashInDate").length() > 0);
    }

    @Test
    public void unknownOrUsedCodeShowsTheError() throws Exception {
        AppDriver app = openCoupons(ERIKA, "1234");
        app.tap("Gutscheincode einlösen");
        LoginFragmentTest.type(app, R.id.edit_coupon_code, "NT00-0000-0000");
        app.tap("Code prüfen");
        assertTrue(app.shows("Dieser Gutscheincode ist unbekannt."));
        app.tap("OK");

        LoginFragmentTest.type(app, R.id.edit_coupon_code, "NT9C-5TZA-1VEG");
        app.tap("Code prüfen");
        assertTrue(app.shows("Dieser Gutschein wurde am 20.01.2024 eingelöst."));
        // After the error the check form is still shown, so another code can be tried.
        assertTrue(app.shows("Code prüfen"));
    }

    @Test
    public void myCouponsDimUsedOnesAndCashInFromTheDetails() throws Exception {
        AppDriver app = openCoupons(ERIKA, "1234");
        app.tap("Meine Gutscheine");
        RecyclerView list = app.activity.findViewById(R.id.items_list);
        // The user owns two coupons: the unused one is fully opaque and the used one is dimmed to
        // half alpha.
        assertEquals(2, list.getChildCount());
        assertEquals(1f, list.getChildAt(0).getAlpha(), 0f);
        assertEquals(0.5f, list.getChildAt(1).getAlpha(), 0f);
        assertTrue(app.shows("Bereits eingelöst"));

        app.tap("15,00 EUR");
        assertTrue(app.shows("Gutscheincode: NT4M-7RBY-3KQS"));
        app.tap("Code teilen");
        Intent share = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" NT4M-7RBY-3KQS"));
        app.tap("Einlösen");
        // Cashing in the 15,00 EUR coupon raises the balance from 20.00 EUR to 35.00 EUR.
        assertTrue(app.shows("35.00 EUR"));
        app.tap("OK");
        assertTrue(MainActivityTest.top(app) instanceof CouponListFragment);
        list = app.activity.findViewById(R.id.items_list);
        // Back in the list, the coupon just cashed in is now dimmed as used as well.
        assertEquals(0.5f, list.getChildAt(0).getAlpha(), 0f);
    }

    @Test
    public void balanceShowsTheUsersCouponBalance() throws Exception {
        // A different user, whose coupon balance in the stub is 1,00 EUR.
        AppDriver app = openCoupons("01609876543", "4711");
        app.tap("Gutscheinguthaben");
        assertTrue(app.shows("1,00 EUR"));
    }
}
