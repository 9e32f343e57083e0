/*
 * Checks the product list reached through Ticket kaufen on a freshly started app. It covers the
 * order of the list's entries and what happens when the stored active tariff version differs from
 * the loaded one. It also covers the location-based topseller search with a granted, a distant and
 * a denied position, and the entitlement gate in front of YoungTicketPLUS. Each test drives the UI
 * through AppDriver. Results are read back from the on-screen texts, the app's HandyTicketDatabase
 * and the user state in MserviceStub.
 */
package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.MhpStatusFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.login.LoginFragmentTest;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.mservice.stub.MserviceStub;
import de.norlalin.mservice.stub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The product list of "Ticket kaufen": the tariff's products, the tariff version check, the
 * topsellers at the device's position and the YoungTicketPLUS entitlement.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductSelectionFragmentTest {

    @Test
    public void listsTheTariffsProductsAndDropsFavouritesOfAnOlderTariff() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        app.tap("Ticket kaufen");
        List<String> texts = app.texts();
        // The list is checked as a window of five texts starting at the topseller row, so any
        // header or text above it does not affect the check.
        int row = texts.indexOf("Topseller in Ihrer Nähe");
        assertEquals(Arrays.asList("Topseller in Ihrer Nähe", "Einzelfahrt", "Tageskarte", "Monatskarte", "YoungTicketPLUS"),
                texts.subList(row, row + 5));

        // A favourite, then the server announced a newer tariff that is not loaded yet.
        app.tap("Einzelfahrt");
        app.tap("Preisstufe A");
        // Tapping the adult row labelled with count 0 raises it to one adult.
        app.tap("Erwachsener: 0");
        app.tap("Weiter");
        app.tap("2. Klasse");
        // Saving the favourite gives exactly one stored entry, which the tariff change below is
        // expected to remove.
        app.tap("Favorit");
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(app.activity);
        assertEquals(1, db.getAllFavorites().size());
        app.tap(R.id.btn_Home);
        // A different value under ACTIVE_TM_VERSION makes the loaded tariff look outdated on the
        // next visit. commit writes it synchronously, so the next tap already sees it.
        AppSettings.getPrefs().edit().putString("ACTIVE_TM_VERSION", "1.3.0").commit();

        app.tap("Ticket kaufen");
        // The screen's texts are passed as the failure message, so a failed run shows what the
        // screen actually held.
        assertTrue(app.texts().toString(), app.shows("wurde aktualisiert. Bitte prüfen Sie Ihre Auswahl."));
        assertEquals(0, db.getAllFavorites().size());
        // Besides the dialog, the app deletes the outdated favourite and stores a message titled
        // Tarifaktualisierung in the database.
        assertTrue(db.getMitteilungen().stream().anyMatch(m -> m.getTitle().equals("Tarifaktualisierung")));
        app.tap("OK");
        assertTrue(app.shows("Monatskarte"));
    }

    @Test
    public void topsellersAtThePositionLeadToTheBuyScreenAndAMissingPositionShowsAnError() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        // The location permission is granted on the shadow application before the search, so the
        // position request can go ahead.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.tap("Ticket kaufen");
        app.tap("Topseller in Ihrer Nähe");
        // This injected position yields the day ticket in Preisstufe B but not the single ticket
        // in Preisstufe A.
        app.locate(AppDriver.position(50.1301, 8.6398));
        assertTrue(app.shows("Tageskarte Erwachsener Preisstufe B") && !app.shows("Einzelfahrt Erwachsener Preisstufe A"));
        app.tap("Tageskarte Erwachsener Preisstufe B");
        // Tapping a topseller lands on the buy screen with the price from the server.
        assertTrue(app.texts().toString(), app.shows("Preis 9,60 EUR"));

        // Far from every stop of the region there is none.
        app.pressBack();
        // The two back presses leave the buy screen and the topseller result, returning to the
        // product list.
        app.pressBack();
        app.tap("Topseller in Ihrer Nähe");
        app.locate(AppDriver.position(52.52, 13.40));
        assertTrue(app.shows("Es sind leider keine Topseller an deinem Standort verfügbar."));

        // Without the location permission there is no position.
        app.dialog().dismiss();
        // Revoking the permission on the shadow is not enough on its own. The denied result is
        // also delivered by hand through onRequestPermissionsResult, and settle lets pending work
        // finish before the message is checked.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.tap("Topseller in Ihrer Nähe");
        app.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        app.settle();
        assertTrue(app.shows("Ihr Standort konnte nicht ermittelt werden."));
    }

    @Test
    public void youngTicketNeedsAnEntitlementProofThatIsUploadedCheckedAndDeleted() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        app.tap(R.id.btn_login);
        LoginFragmentTest.login(app, "01701234567", "1234");
        // The user record is kept so the entitlement state the app produces can be read straight
        // from the stub state.
        StubState.User user = MserviceStub.getState().findUser("01701234567");
        app.tap("Ticket kaufen");
        app.tap("YoungTicketPLUS");
        // Without an accepted proof, the product opens the entitlement status screen instead of
        // the ticket steps.
        assertTrue(MainActivityTest.top(app) instanceof MhpStatusFragment);

        app.tap("Datei hinzufügen");
        // pick supplies a small byte payload under a file name, as if the user had chosen that
        // file.
        app.pick("schuelerausweis.jpg", "Foto".getBytes(StandardCharsets.UTF_8));
        app.tap("Neuen Nachweis hochladen");
        assertTrue(app.shows("Ihr Berechtigungsnachweis wurde übermittelt und wird jetzt geprüft."));
        // After the upload, the stub marks the user's entitlement as INCHECK.
        assertEquals("INCHECK", user.entitlement);

        app.tap("OK");
        app.tap("YoungTicketPLUS");
        app.tap("Nachweis löschen");
        app.tap("Nachweis löschen");
        assertTrue(app.shows("Ihr Berechtigungsnachweis wurde gelöscht."));
        // Deleting the proof sets the stub's entitlement back to MISSING.
        assertEquals("MISSING", user.entitlement);

        // Once the proof is accepted the product's steps follow.
        user.entitlement = "ACTIVE";
        app.tap("OK");
        app.tap("YoungTicketPLUS");
        // With the entitlement ACTIVE, tapping the product leads into its steps, whose first
        // screen offers Preisstufe B.
        assertTrue(app.texts().toString(), app.shows("Preisstufe B"));
    }
}
