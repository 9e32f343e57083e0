package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertTrue;

import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The purchased tickets tab: the tickets the user holds on the server, section tickets once with
 * their sections left.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasedTicketsFragmentTest {

    /** The user holding a section ticket of region 40 and an expired single ticket, on the tickets tab. */
    public static AppDriver heldTickets() throws Exception {
        AppDriver app = ProduktReadyFragmentTest.loggedIn("01609876543", "4711");
        app.tap(R.id.btn_GekaufteTickets);
        return app;
    }

    @Test
    public void ticketsHeldOnTheServerAreListedAfterLoginWithTheirSections() throws Exception {
        AppDriver app = heldTickets();
        assertTrue(app.texts().toString(), app.shows("Einzelfahrt Preisstufe A 1 Erwachsener 2. Klasse"));
        assertTrue(app.shows("4-Fahrten-Karte Stadtgebiet Ostheim 1 Erwachsener"));
        assertTrue(app.shows("Noch 3 / 4 Abschnitte verfügbar"));
    }
}
