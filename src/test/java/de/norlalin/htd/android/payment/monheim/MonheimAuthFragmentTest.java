/*
 * Robolectric tests of the Monheim pass, with web views served through the ServedWebView shadow
 * and the backend played by MserviceStub. The helpers log in through AboFragmentTest and look up
 * the stub user's MONHEIM_PASS payment method, so tests can check linking on the backend and not
 * just on screen. dialogShows searches every dialog Robolectric recorded, because after sign-in
 * redirects the relevant message can be covered by a later dialog. The tests cover a guest's
 * choices before buying, linking then paying, the error redirect, and linking and unlinking from
 * the personal data screen.
 */
package de.norlalin.htd.android.payment.monheim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ServedWebView;
import de.norlalin.htd.android.lib.abo.AboFragmentTest;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.payment.logpay.ui.LogpayRegistrationFragment;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.mservice.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The Monheim pass of region 44 (its organisation has the feature): the check before a purchase,
 * the pass's sign-in page with its success and error redirects, paying by pass, and linking and
 * unlinking in the personal data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = ServedWebView.class)
public class MonheimAuthFragmentTest {

    static AppDriver startLoggedIn() throws Exception {
        // Logs in as the same user that pass() looks up in the stub.
        return AboFragmentTest.startLoggedIn("01701234567", "1234");
    }

    /** A dialog with this message shows, also behind another one. */
    static boolean dialogShows(String message) {
        // getShownDialogs also keeps dialogs that were dismissed, so isShowing filters those out.
        // Any showing dialog without an android.R.id.message view makes the cast text null and
        // throws. contains lets a part of the message match.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(message));
    }

    static Map<String, String> pass() {
        // Gives null when the user has no MONHEIM_PASS method; an unknown number would make
        // findUser's result null and throw here.
        return MserviceStub.getState().findUser("01701234567").paymentMethods.stream()
                .filter(method -> "MONHEIM_PASS".equals(method.get("paymentSystem"))).findFirst().orElse(null);
    }

    @Test
    public void aGuestIsOfferedLoginRegistrationOrGoingOn() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        app.tap("Stadtbahn Auental");
        // The next start has loaded the organisation's features.
        app = MainActivityTest.restart(app);
        app.tap("Ticket kaufen");
        app.tap("Ohne Anmeldung fortfahren");
        assertTrue(MainActivityTest.top(app) instanceof ProductSelectionFragment);
        assertNull(app.dialog());

        // Each choice needs the prompt again, so the test goes back and taps "Ticket kaufen"
        // before "Registrieren" and before "Anmelden".
        app.pressBack();
        app.tap("Ticket kaufen");
        app.tap("Registrieren");
        assertTrue(MainActivityTest.top(app) instanceof LogpayRegistrationFragment);
        app.pressBack();
        app.tap("Anmelden");
        assertTrue(MainActivityTest.top(app) instanceof LoginFragment);
    }

    @Test
    public void aUserLinksThePassBeforeBuyingAndPaysWithIt() throws Exception {
        AppDriver app = startLoggedIn();
        app.tap("Ticket kaufen");
        // Agreeing to the prompt opens the pass sign-in page instead of the product list.
        app.tap("Ja");
        assertTrue(MainActivityTest.top(app) instanceof MonheimAuthFragment);
        // Signing in on the served page follows the success redirect, which stores the pass in the
        // stub and continues to the product list.
        app.tap("Einloggen");
        assertTrue(MainActivityTest.top(app) instanceof ProductSelectionFragment);
        assertNotNull(pass());
        assertNull("linked: no prompt", app.dialog());

        // These taps lead to a single ride for one adult, which is the ticket text checked at the
        // end.
        app.tap("Einzelfahrt");
        app.tap("Erwachsener: 0");
        app.tap("Weiter");
        app.tap("OK");
        app.tap("Ändern");
        app.tap("Monheim-Pass");
        // The stub refuses this first charge, so the payment-failed message shows; once charges is
        // set to PAID below, the same purchase goes through.
        app.tap("Kaufen");
        assertTrue(app.texts().toString(), app.shows("Die Zahlung wurde nicht ausgeführt."));
        app.tap("OK");
        MserviceStub.getState().charges = StubState.Charges.PAID;
        app.tap("Kaufen");
        assertTrue(app.texts().toString(), app.shows("Einzelfahrt Stadtgebiet Auental 1 Erwachsener Standard"));
    }

    @Test
    public void theSignInsErrorRedirectShowsAnErrorAndLinksNothing() throws Exception {
        AppDriver app = startLoggedIn();
        app.tap("Ticket kaufen");
        app.tap("Ja");
        // Cancelling on the sign-in page follows the error redirect.
        app.tap("Abbrechen");
        assertTrue(MainActivityTest.top(app) instanceof ProductSelectionFragment);
        // The error shows; the product list asks again, on top of it.
        assertTrue(dialogShows(app.activity.getString(R.string.err_general)));
        assertNull(pass());
    }

    @Test
    public void thePersonalDataLinkAndUnlinkThePassAndShowItsInformation() throws Exception {
        AppDriver app = startLoggedIn();
        app.tap(R.id.btn_header_settings);
        app.tap("Persönliche Daten");
        // The personal data screen asks for the PIN before it opens.
        app.type("PIN", "1234");
        app.tap("OK");
        assertTrue(app.texts().toString(), app.shows("Nicht mit Monheim-Pass verbunden"));
        // The status icon opens an information dialog about the pass.
        app.tap(R.id.monheim_statuc_icon);
        assertTrue(app.texts().toString(), app.dialog() != null);
        app.tap("OK");

        app.tap("Mit Monheim-Pass verbinden");
        // The device turns during the sign-in: the personal data still learn of it.
        app.recreate();
        app.tap("Einloggen");
        // The success message stays behind the status request's progress dialog.
        assertTrue(dialogShows("erfolgreich verbunden"));
        assertTrue(app.shows("Mit Monheim-Pass verbunden"));

        app.tap("Verbindung zum Monheim-Pass lösen");
        app.tap("OK");
        assertNull(pass());
        assertTrue(app.shows("Nicht mit Monheim-Pass verbunden"));
        // Unlinking removes only the pass: exactly two methods remain for the user.
        assertEquals(2, MserviceStub.getState().findUser("01701234567").paymentMethods.size());
        // After unlinking, the unlink entry is gone, and only the link entry is offered.
        assertFalse(app.shows("Verbindung zum Monheim-Pass lösen"));
    }
}
