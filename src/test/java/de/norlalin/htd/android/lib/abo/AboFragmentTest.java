/*
 * Tests the subscription menu of region 44 against the stub server's contract state. startLoggedIn
 * and openAboMenu bring a user, logged in with a saved PIN, to the menu. enabled reads which
 * entries can be chosen, and each test compares it with the state the stub then holds. The tests
 * change that state directly or through the app: a cancel end date, a minimum term, a new abo with
 * its ticket, or a chip card. Then they check the menu rebuilt on top of the main menu.
 */
package de.norlalin.htd.android.lib.abo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ServedWebView;
import de.norlalin.htd.android.lib.WebViewFragment;
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.htd.android.lib.wswabo.AboTransferFragment;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.mservice.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The subscription menu of region 44 (the product list's "Abonnement" header, navigator key 660):
 * entries by the contract status the server computes, cancelling, a new abo by area and start
 * date, the transfer to a chip card, and the menu again with a cleared back stack after each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = ServedWebView.class)
public class AboFragmentTest {

    /**
     * The day.month.year form, with two-digit day and month, in which the app shows dates, so
     * expected texts can be built from LocalDate values.
     */
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** First start in region 44 (subscriptions, Monheim pass); the user logs in with a saved PIN. */
    public static AppDriver startLoggedIn(String mobile, String pin) throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        app.tap("Stadtbahn Auental");
        app.tap(R.id.btn_login);
        // Tapping "PIN speichern" before logging in saves the PIN, so later steps need no second
        // login.
        app.tap("PIN speichern");
        LoginFragmentTest.login(app, mobile, pin);
        return app;
    }

    /** The user opens the abo menu from the product list, declining the pass prompt. */
    static AppDriver openAboMenu(String mobile, String pin) throws Exception {
        AppDriver app = startLoggedIn(mobile, pin);
        app.tap("Ticket kaufen");
        // The pass prompt does not always appear, so "Nein" is tapped only when a dialog is
        // showing.
        if (app.dialog() != null) {
            app.tap("Nein");
        }
        app.tap("Abonnement");
        return app;
    }

    /** The menu's entries that can be chosen. */
    static List<String> enabled(AppDriver app) {
        // Headers and disabled rows are skipped through the adapter's isEnabled, and the order of
        // the list is kept. Each item is cast to String, so the adapter must hold strings.
        ListView list = app.activity.findViewById(R.id.main_listview);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().isEnabled(i)) {
                entries.add((String) list.getAdapter().getItem(i));
            }
        }
        return entries;
    }

    static StubState.User user(String mobile) {
        return MserviceStub.getState().findUser(mobile);
    }

    @Test
    public void aGuestLogsInFirstAndTheEntriesFollowTheContract() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        app.tap("Stadtbahn Auental");
        app.tap("Ticket kaufen");
        // The user leaves the list and comes back to it: it still has one header.
        Fragment list = MainActivityTest.top(app);
        for (Lifecycle.State state : new Lifecycle.State[] {Lifecycle.State.STARTED, Lifecycle.State.RESUMED}) {
            app.activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(list, state).commitNow();
        }
        app.settle();
        assertEquals(1, Collections.frequency(app.texts(), "Abonnement"));
        app.tap("Abonnement");
        // A guest is asked for the PIN login first. After login the app opens the abo menu
        // directly, not the main menu.
        assertTrue(app.shows(app.activity.getString(R.string.msg_login_with_pin)));
        app.tap("PIN speichern");
        LoginFragmentTest.login(app, "01701234567", "1234");
        assertTrue(MainActivityTest.top(app) instanceof AboFragment);
        assertEquals(Arrays.asList("Abo wechseln", "Abo kündigen"), enabled(app));
    }

    @Test
    public void cancelEndsTheContractAtTheEndOfNextMonthAndTheMenuShowsItAnew() throws Exception {
        AppDriver app = openAboMenu("01701234567", "1234");
        app.tap("Abo kündigen");
        // The terminate button stays disabled until the conditions checkbox is ticked further
        // down.
        assertFalse(app.activity.findViewById(R.id.btn_terminate).isEnabled());

        // The terms link opens the conditions from the server.
        TextView text = app.activity.findViewById(R.id.cancel_abo_text);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        app.settle();
        WebView web = app.activity.findViewById(R.id.webView1);
        assertTrue(MainActivityTest.top(app) instanceof WebViewFragment);
        // The conditions come from the stub's own port, so the URL must end with that port and the
        // page path.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith(":" + MserviceStub.getPort() + "/info/abo_agb.html"));
        // Going back returns to the cancel screen, where the checkbox is still to be ticked.
        app.pressBack();

        app.tap("Ich habe die Kündigungsbedingungen gelesen.");
        app.tap("Kündigen");
        // The end is the last day of the month after the current one: cancelling in January gives
        // the last day of February, the 28th or the 29th.
        LocalDate end = YearMonth.now().plusMonths(1).atEndOfMonth();
        assertTrue(app.texts().toString(), app.shows("Es gilt bis zum " + SHOWN.format(end)));
        // The stub stores the end in ISO form, yyyy-MM-dd, while the screen shows the SHOWN form
        // of the same day.
        assertEquals(end.toString(), user("01701234567").abo.get("end"));
        app.tap("OK");
        assertTrue(MainActivityTest.top(app) instanceof AboFragment);
        // After cancelling, the server's status offers a new abo or the transfer instead of
        // changing or cancelling.
        assertEquals(Arrays.asList("Neues Abo abschließen", "Abo auf Chipkarte übertragen"), enabled(app));
        // Only the menu is left above the main menu.
        app.pressBack();
        assertTrue(MainActivityTest.top(app) instanceof MainMenuFragment);
    }

    @Test
    public void anAboWithALongerMinimumTermIsNotCancelled() throws Exception {
        AppDriver app = openAboMenu("01701234567", "1234");
        // A minimum term a year ahead makes the stub refuse the cancellation, so no end date must
        // be stored.
        user("01701234567").abo.put("minimumEnd", LocalDate.now().plusYears(1).toString());
        app.tap("Abo kündigen");
        app.tap("Ich habe die Kündigungsbedingungen gelesen.");
        app.tap("Kündigen");
        assertTrue(app.texts().toString(), app.shows("kann frühestens zum"));
        assertFalse(user("01701234567").abo.containsKey("end"));
    }

    @Test
    public void aChangedAboIsChosenByAreaAndStartDateAndBoughtAtTheAboPrice() throws Exception {
        AppDriver app = openAboMenu("01701234567", "1234");
        app.tap("Abo wechseln");
        app.tap("Ich habe die Kündigungsbedingungen gelesen.");
        app.tap("Kündigen und wechseln");
        assertTrue(app.shows("Ticket1000") && app.shows("Ticket2000") && !app.shows("Stadtgebiet Auental"));
        app.tap("Ticket1000");
        app.tap("Weiter");
        // Start dates are first days of months; the one chosen here is the first of next month, in
        // the shown form.
        String start = SHOWN.format(LocalDate.now().plusMonths(1).withDayOfMonth(1));
        app.tap(start);
        app.tap("Weiter");
        app.tap("OK");
        assertTrue(app.texts().toString(), app.shows("Preis 18,00 EUR") && app.shows("Gültig ab " + start));

        app.tap("Ändern");
        // Switching the payment method to the coupon balance of 20.00 EUR covers the 18,00 EUR
        // price.
        app.tap("Gutscheinguthaben 20.00 EUR");
        app.tap("Kaufen");
        assertTrue(app.texts().toString(), app.shows("Abo Ticket1000 1 Erwachsener Standard"));
        StubState.User user = user("01701234567");
        assertEquals("Ticket1000", user.abo.get("name"));
        // The stored abo points to the ticket the purchase added, which is the first ticket in the
        // user's list.
        assertEquals(user.tickets.get(0).get("ticketId"), user.abo.get("ticketId"));

        // Key 660 (settings) opens the menu with the new status: its ticket is there.
        app.tap(R.id.btn_header_settings);
        app.tap("Abo-Verwaltung");
        // With the new ticket in the contract, the menu gains the entry that shows abo tickets.
        assertEquals(Arrays.asList("Meine Abo-Tickets anzeigen", "Abo wechseln", "Abo kündigen"), enabled(app));
    }

    @Test
    public void transferToAChipCardOfFiveTo24Characters() throws Exception {
        AppDriver app = openAboMenu("01609876543", "4711");
        assertEquals(Arrays.asList("Neues Abo abschließen", "Abo auf Chipkarte übertragen"), enabled(app));
        app.tap("Abo auf Chipkarte übertragen");
        // Four characters, one short of the five required, so the field shows an error and nothing
        // reaches the server.
        app.type("Nummer der Chipkarte", "1234");
        app.tap("Übertragung beantragen");
        assertNotNull(((EditText) app.activity.findViewById(R.id.abo_chip_cart_input)).getError());
        assertFalse(user("01609876543").abo.containsKey("chipCard"));

        // The field is found by the text it now shows. The new number has 13 characters, inside
        // the 5 to 24 range.
        app.type("1234", "AUE-2026-0815");
        app.tap("Übertragung beantragen");
        assertTrue(MainActivityTest.top(app) instanceof AboTransferFragment);
        assertEquals("AUE-2026-0815", user("01609876543").abo.get("chipCard"));
        app.tap("Zum Abo-Menü");
        // A single back stack entry means that only the menu stands above the main menu after "Zum
        // Abo-Menü".
        assertEquals(1, app.activity.getSupportFragmentManager().getBackStackEntryCount());
        // Once the card is requested, only the transfer entry is left enabled.
        assertEquals(Arrays.asList("Abo auf Chipkarte übertragen"), enabled(app));
    }
}
