/*
 * Runs the fare-level search reached from Preisstufenauskunft on the start screen. openFareSearch
 * starts the app and opens the search, and field reads a search field's text by view id. One test
 * goes from two places to the OverviewFragment result, through a recreation and into the ticket
 * wizard with the chosen fare level. The other covers empty fields and a route with no result.
 */
package de.norlalin.htd.android.lib.psa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.PsaParamFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fare-level search from the app's start against the backend replacement: start and
 * destination with the word list, the fare levels found, and on into the ticket wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamsFragmentTest {

    static AppDriver openFareSearch() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        app.tap("Preisstufenauskunft");
        return app;
    }

    static String field(AppDriver app, int id) {
        return ((AutoCompleteTextView) app.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fareLevelsBetweenTwoPlacesGoOnInTheTicketWizard() throws Exception {
        AppDriver app = openFareSearch();
        AutoCompleteTextView start = app.activity.findViewById(R.id.vba_start_edittext);
        // The start field suggests the region's four places from the word list.
        assertEquals("the region's places", 4, start.getAdapter().getCount());
        app.type("Von", "Nordtal");
        app.pressEnter();
        app.type("Nach", "talh");
        // The partial, lower-case "talh" is completed to Talheim, and Enter in the destination
        // field starts the search.
        app.pressEnter();
        assertTrue(MainActivityTest.top(app) instanceof OverviewFragment);
        assertEquals("the destination is completed too", "Talheim", ((OverviewFragment) MainActivityTest.top(app)).destination);
        assertTrue(app.shows("Preisstufe C"));

        app.recreate();
        // After the recreation the result screen still shows the destination.
        assertTrue(app.shows("Talheim"));
        app.tap("Preisstufe B (über Birkenau)");
        // paramBits holds one bit per chosen item: Preisstufe B, item 1 of the dimension, gives 1
        // << 1 = 2.
        assertEquals("Preisstufe B", 2, AppContext.getTicket().paramBits[1]);
        assertTrue(MainActivityTest.top(app) instanceof PsaParamFragment);
    }

    @Test
    public void emptyFieldAndUnknownPlace() throws Exception {
        AppDriver app = openFareSearch();
        app.type("Von", "");
        app.pressEnter();
        // Enter on an empty start field leaves it empty and starts no search.
        assertEquals("", field(app, R.id.vba_start_edittext));
        app.type("Nach", "");
        app.pressEnter();
        // With both fields empty, the search screen stays on top.
        assertTrue(MainActivityTest.top(app) instanceof ParamsFragment);

        app.type("Von", "Nordtal");
        app.type("Nach", "Xanten");
        app.tap("Suchen");
        // An unknown destination gives an empty result, which is shown as a message.
        assertTrue(app.shows("Für diese Strecke wurden keine Preisstufen gefunden."));
    }
}
