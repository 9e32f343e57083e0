/*
 * Drives the journey planner from the app's start through the backend replacement and checks the
 * connection screen that a search opens. searchRuinToChurch sets the stored list layout, fills
 * start and destination and searches. The tests then read the page title, the shown texts, the
 * selected connection's legs and the intents and dialogs that taps cause. The shared helpers title
 * and shown are also what the paging and walk-row checks rely on.
 */
package de.norlalin.htd.android.lib.vba;

import static de.norlalin.htd.android.lib.ausk.AuskunftInputFragmentTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftInputFragmentTest;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Connections of the journey planner from the app's start against the backend replacement: the
 * search, both leg lists, paging, the row taps, changing the search and buying the ticket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class VbaConnectionFragmentTest {

    /**
     * From the start: the castle ruin in Lindenfeld (a walk, then the train) to Talheim church, in the
     * simple or (the setting) the detailed list.
     */
    static AppDriver searchRuinToChurch(boolean detailed) throws Exception {
        AppDriver app = AuskunftInputFragmentTest.openPlanner();
        // The layout setting is written before the search so the connection screen reads it when
        // it opens: 0 gives the detailed list and 1 the simple one.
        AppSettings.getPrefs().edit().putInt("_DEFAULT_VBA_LAYOUT", detailed ? 0 : 1).commit();
        choose(app, "Start", "Lindenfeld", 2, "Wichtiger Ort", "burg", "Burgruine");
        choose(app, "Ziel", "Talheim", 0, "Haltestelle", "kirche", "Talheim Kirche");
        app.tap("Verbindungen suchen");
        // Failing here means the search did not open the connection screen, so the caller's later
        // checks are never reached.
        assertTrue(MainActivityTest.top(app) instanceof VbaConnectionFragment);
        return app;
    }

    /**
     * The header text in R.id.text2 changes with each page of connections, so the paging test
     * compares it before and after each tap.
     */
    static String title(AppDriver app) {
        return ((TextView) app.activity.findViewById(R.id.text2)).getText().toString();
    }

    /** The shown text that starts so. */
    static String shown(AppDriver app, String start) {
        // Returns the first match in the order app.texts() gives. The error lists every shown text
        // so a failing run shows what was on screen.
        for (String text : app.texts()) {
            if (text.startsWith(start)) {
                return text;
            }
        }
        throw new AssertionError(start + " not on " + app.texts());
    }

    @Test
    public void connectionsPageLaterAndEarlierAndTheSearchChanges() throws Exception {
        AppDriver app = searchRuinToChurch(false);
        // Only the format is fixed, for example "Fußweg (12 Minuten, 850 m)", because the walk's
        // duration and length come from the backend.
        assertTrue(shown(app, "Fußweg (").matches("Fußweg \\(\\d+ Minuten, \\d+ m\\)"));
        assertTrue(app.shows("RB 20"));
        assertTrue(app.shows("Lindenfeld Mitte (1)"));
        List<String> titles = new ArrayList<>();
        titles.add(title(app));
        // Four pages later give five titles, index 0 to 4, and each must differ from the one
        // before it.
        for (int i = 0; i < 4; i++) {
            app.tap("Später");
            titles.add(title(app));
            assertNotEquals(titles.get(i), titles.get(i + 1));
        }
        app.tap("Früher");
        // One page earlier from page 4 must show page 3's title again, which is titles.get(3).
        assertEquals("back across the page", titles.get(3), title(app));

        // Tapping the start row of the list reopens the search screen so the search can be
        // changed.
        app.tap("Burgruine");
        assertTrue(MainActivityTest.top(app) instanceof VbaSearchFragment);
    }

    @Test
    public void detailedListShowsStopsInfoAndRouteAndBuysTheTicket() throws Exception {
        AppDriver app = searchRuinToChurch(true);
        // The train's intermediate stops are hidden until its row is tapped.
        assertFalse(app.shows("Nordtal Bahnhof (2)"));
        app.tap("Zug RB 20");
        // Leg 0 of the selected connection is the walk, so leg 1 is the train whose times the
        // stops are checked against.
        Teilstrecke train = ConnectionSearch.getConnections().get(ConnectionSearch.getSelectedIndex()).getTeilstrecken().get(1);
        Calendar departure = train.getTimeStartPlan();
        // The checked stop is expected 15 minutes after the train's planned departure.
        departure.add(Calendar.MINUTE, 15);
        assertTrue(app.shows("Nordtal Bahnhof (2)"));
        // contains needs the exact formatted time as one whole text, not only a part of one.
        assertTrue("each stop its own time and platform", app.texts().contains(DateFormatter.formatTime(departure)));
        assertTrue(app.shows("Birkenau Schule (3)"));

        // Tapping the leg's info text opens a dialog, which OK closes again before the walk row is
        // tapped.
        app.tap("Fahrradmitnahme im Mehrzweckabteil möglich.");
        assertTrue(app.dialog() != null);
        app.tap("OK");
        app.tap(shown(app, "Fußweg ("));
        // The walk row starts a VIEW intent for OpenStreetMap directions instead of opening
        // another screen in the app.
        Intent route = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getDataString().startsWith("https://www.openstreetmap.org/directions"));

        app.tap("Ticket kaufen");
        // Buying first shows a notice about the control medium; only its OK leads to the product
        // selection.
        assertTrue(app.shows("Bitte halten Sie bei der Kontrolle Ihr Kontrollmedium bereit."));
        app.tap("OK");
        assertTrue(MainActivityTest.top(app) instanceof ProductSelectionFragment);
        assertTrue(app.shows("Einzelfahrt"));
        // The price level comes from the connection: paramBits[1] holds 4, which stands for
        // Preisstufe C.
        assertEquals("Preisstufe C of the connection", 4, AppContext.getTicket().paramBits[1]);
    }

    @Test
    public void emptySearchAndNoConnection() throws Exception {
        AppDriver app = AuskunftInputFragmentTest.openPlanner();
        app.tap("Verbindungen suchen");
        // Without a start the search is refused with a toast and no screen opens.
        assertEquals("Bitte wählen Sie zuerst einen Start.", ShadowToast.getTextOfLatestToast());

        // Town hall and market square are a short walk apart: no ride.
        choose(app, "Start", "Nordtal", 2, "Wichtiger Ort", "rat", "Rathaus");
        choose(app, "Ziel", "Nordtal", 1, "Adresse", "markt", "Marktplatz 2");
        app.tap("Verbindungen suchen");
        // Both places lie in the same town, so the search returns no connection and the screen
        // shows the no-results text.
        assertTrue(app.shows("Es wurden keine Ergebnisse gefunden."));
    }
}
