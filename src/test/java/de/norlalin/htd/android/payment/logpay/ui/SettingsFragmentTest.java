/*
 * Robolectric tests that drive the app through AppDriver and walk the settings menu opened by the
 * header's settings button. Each test reaches the menu first, either logged in through the
 * LoginFragmentTest helpers or as a guest after only choosing a region. After every tap, a test
 * reads the current menu level from the list view or checks which fragment fills the fragment
 * container. pressBack then returns to the level above before the next entry is tried, so the
 * order of taps and back presses matters.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.htd.android.lib.system.LogFilesFragment;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.mservice.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings menu behind the header's settings button, its three levels and the screens and
 * dialogs its entries open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SettingsFragmentTest {

    /**
     * These credentials are passed to LoginFragmentTest.login, and MOBILE also appears in the text
     * of the logged-in menu's logout entry.
     */
    static final String MOBILE = "01701234567";
    static final String PIN = "1234";

    /** First start with the region chosen, then the seeded user logs in on the login screen. */
    static AppDriver startLoggedIn() throws Exception {
        AppDriver app = LoginFragmentTest.openLogin();
        LoginFragmentTest.login(app, MOBILE, PIN);
        return app;
    }

    /** Opens a settings entry that asks for the PIN first and types it. */
    static void tapWithPin(AppDriver app, String entry, String pin) {
        app.tap(entry);
        ((EditText) app.dialog().findViewById(R.id.fingerprint_auth_pin)).setText(pin);
        app.tap("OK");
    }

    static Fragment screen(AppDriver app) {
        // Gives whichever fragment currently fills the container, or null when none does.
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static List<String> entries(AppDriver app) {
        // Reads the current menu level from the adapter, so the result changes as taps move
        // between levels; every item is cast to String, so any other item type throws
        // ClassCastException.
        ListAdapter adapter = ((ListView) app.activity.findViewById(R.id.main_listview)).getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add((String) adapter.getItem(i));
        }
        return entries;
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        AppDriver app = startLoggedIn();
        app.tap(R.id.btn_header_settings);
        // Logged in, the top level lists six entries, and the first one carries the user's mobile
        // number.
        assertEquals(asList("Abmelden " + MOBILE, "Persönliche Daten", "Zahlungsmittel", "Sicherheit",
                "App-Konfiguration", "Weitere Einstellungen"), entries(app));

        app.tap("Zahlungsmittel");
        assertTrue(screen(app) instanceof PaymentMethodsFragment);
        // The payment methods screen may show a dialog, so it is dismissed first; that way
        // pressBack acts on the screen and returns to the menu.
        if (app.dialog() != null) {
            app.dialog().dismiss();
        }
        app.pressBack();
        app.tap("App-Konfiguration");
        assertTrue(screen(app) instanceof LogFilesFragment);
        app.pressBack();
        // Personal data is behind the PIN, unlike the payment methods and app configuration
        // entries above.
        tapWithPin(app, "Persönliche Daten", PIN);
        assertTrue(screen(app) instanceof ChangeUserDataFragment);
        app.pressBack();

        app.tap("Sicherheit");
        assertEquals(asList("PIN ändern", "PIN vergessen", "Kontrollmedium", "PIN speichern"), entries(app));
        tapWithPin(app, "Kontrollmedium", PIN);
        assertTrue(screen(app) instanceof ChangeUserKmFragment);
        app.pressBack();
        // These two entries open dialogs rather than screens; the entry name is the assertion
        // message, so a failure says which entry it was.
        for (String dialog : new String[] {"PIN ändern", "PIN speichern"}) {
            app.tap(dialog);
            assertNotNull(dialog, app.dialog());
            app.dialog().dismiss();
        }
        // This back press leaves the security level, so the next tap works on the top level again.
        app.pressBack();

        app.tap("Weitere Einstellungen");
        assertEquals(asList("Daten aktualisieren", "Daten löschen"), entries(app));
        app.tap("Daten löschen");
        assertNotNull(app.dialog());
        app.dialog().dismiss();
        // The test edits organisation "7"'s tariff JSON in the stub so a newer version is waiting
        // for "Daten aktualisieren". If the exact text "version": "1.2.0" is not in it, replace
        // changes nothing and the assertion at the end fails.
        StubState.Organisation region = MserviceStub.getState().findOrganisation("7");
        region.tarif = region.tarif.replace("\"version\": \"1.2.0\"", "\"version\": \"1.3.0\"");
        app.tap("Daten aktualisieren");
        assertEquals("the newer tariff was fetched", "1.3.0", ProductConfig.getInstance(app.activity).getVersion());
    }

    @Test
    public void withoutLoginTheMenuOffersLoginAndPinReset() throws Exception {
        // No login here: the server starts, the app launches, and only the region is chosen.
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();
        app.tap("Verkehrsverbund Nordtal");
        app.tap(R.id.btn_header_settings);
        // As a guest, the login entry takes the logout entry's place, and personal data and
        // payment methods are missing.
        assertEquals(asList("Anmelden / Registrieren", "Sicherheit", "App-Konfiguration", "Weitere Einstellungen"),
                entries(app));
        app.tap("Anmelden / Registrieren");
        assertTrue(screen(app) instanceof LoginFragment);
        app.pressBack();
        app.tap("Sicherheit");
        // For a guest, the security level offers only the PIN reset, and that leads to the
        // registration screen.
        assertEquals(asList("PIN vergessen"), entries(app));
        app.tap("PIN vergessen");
        assertTrue(screen(app) instanceof LogpayRegistrationFragment);
    }
}
