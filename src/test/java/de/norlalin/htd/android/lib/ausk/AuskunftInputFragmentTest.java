package de.norlalin.htd.android.lib.ausk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.vba.VbaSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Place and stop input of the journey planner from the app's start against the backend
 * replacement: suggestions while typing, point types, history, editing, the explicit search, and
 * the device's location.
 */
@RunWith(RobolectricTestRunner.class)
public class AuskunftInputFragmentTest {

    static final String TYPE = "Art der Eingabe wechseln";
    static final String LOCATE = "Aktuellen Ort verwenden";

    /** Starts the app, picks the region and opens the journey planner's search form. */
    public static AppDriver openPlanner() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        app.tap("Fahrplanauskunft");
        return app;
    }

    /**
     * On the search form: opens the start or destination field, types the place (over the one shown)
     * and, after `typeTaps` changes of the point type, the text into the field of that hint, and
     * picks the suggestion.
     */
    public static void choose(AppDriver app, String field, String place, int typeTaps, String hint, String text,
                              String suggestion) {
        app.tap(field);
        app.type(((TextView) app.activity.findViewById(R.id.inputOrt)).getText().toString(), place);
        for (int i = 0; i < typeTaps; i++) {
            app.tap(TYPE);
        }
        app.type(hint, text);
        app.tap(suggestion);
    }

    static String text(AppDriver app, int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void suggestionsPointTypesHistoryAndEditingSetStartAndDestination() throws Exception {
        AppDriver app = openPlanner();
        app.tap("Start");
        assertEquals("the region's default place", "Nordtal", text(app, R.id.inputOrt));
        app.type("Haltestelle", "bahn");
        app.tap("Nordtal Bahnhof");
        assertTrue(MainActivityTest.top(app) instanceof VbaSearchFragment);
        assertEquals("Nordtal Bahnhof", text(app, R.id.tv_Start));

        app.tap("Ziel");
        assertTrue("the history offers the chosen start", app.shows("Nordtal Bahnhof"));
        app.type("Nordtal", "Talheim");
        app.tap(TYPE);
        app.tap(TYPE);
        assertEquals("Wichtiger Ort", ((TextView) app.activity.findViewById(R.id.inputHst)).getHint().toString());
        app.type("Wichtiger Ort", "bad");
        RecyclerView list = app.activity.findViewById(R.id.point_listview);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.point_row_edit).performClick();
        assertEquals("Freibad", text(app, R.id.inputHst));
        app.tap("Weiter");
        app.tap("Freibad");
        assertEquals("Freibad", text(app, R.id.tv_Ziel));
    }

    @Test
    public void emptyPlaceUnknownTextAndPlaceWithoutResult() throws Exception {
        AppDriver app = openPlanner();
        app.tap("Start");
        app.type("Nordtal", "");
        app.tap("Weiter");
        assertEquals("Bitte geben Sie zuerst einen Ort ein.", ShadowToast.getTextOfLatestToast());

        app.type("Ort", "Xanten");
        app.type("Haltestelle", "Markt");
        assertTrue(app.shows("Keine Treffer für Ihre Eingabe"));

        // No address in Lindenfeld: the place is offered, and picking it finds none.
        app.type("Xanten", "Lindenfeld");
        app.tap(TYPE);
        app.type("Markt", "weg");
        app.tap("Lindenfeld");
        assertTrue(app.shows("Es wurden keine Ergebnisse gefunden."));
    }

    @Test
    public void currentLocationBecomesStartAndNoFixShowsTheDialog() throws Exception {
        AppDriver app = openPlanner();
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.tap("Start");
        app.tap(LOCATE);
        app.locate(AppDriver.position(50.1015, 8.6010));
        assertEquals("Aktueller Ort", text(app, R.id.tv_Start));

        app.tap("Ziel");
        app.tap(LOCATE);
        app.locate(null);
        assertTrue(app.shows("Ihr Standort konnte nicht ermittelt werden."));
    }
}
