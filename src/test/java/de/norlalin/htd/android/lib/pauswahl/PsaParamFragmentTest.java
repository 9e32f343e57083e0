package de.norlalin.htd.android.lib.pauswahl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.MainActivityTest;
import de.norlalin.htd.android.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ticket wizard: one step for each parameter of the product still open, in its order, up to
 * the buy screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PsaParamFragmentTest {

    @Test
    public void stepsAskTheOpenParametersInOrderAndEndOnTheBuyScreen() throws Exception {
        AppDriver app = MainActivityTest.firstStart();
        app.tap("Ticket kaufen");
        app.tap("Einzelfahrt");
        app.tap("Preisstufe C");
        // Preisstufe C goes from one place to another: both are typed, the region's places suggested.
        assertTrue(app.shows("Von"));
        AutoCompleteTextView input = app.activity.findViewById(R.id.psa_param_input);
        assertEquals("Nordtal", input.getAdapter().getItem(0));
        app.type("", "Nordtal");
        app.tap("Weiter");
        assertTrue(app.shows("Nach"));
        app.tap("Weiter");
        assertTrue("an empty destination is refused", app.shows("Nach"));
        app.type("", "Talheim");
        app.tap("Weiter");
        app.tap("Erwachsener: 0");
        app.tap("Erwachsener: 1");
        app.tap("Kind (6-14 Jahre): 0");
        app.tap("Weiter");
        app.tap("1. Klasse");

        assertTrue(app.texts().toString(), app.shows("Von: Nordtal"));
        assertTrue(app.shows("Nach: Talheim"));
        assertTrue(app.shows("Erwachsene: 2"));
        assertTrue(app.shows("Kind (6-14 Jahre): 1"));
        // 2 × 5,20 + 2,60 in first class (× 1,5)
        assertTrue(app.shows("Preis 19,50 EUR"));

        // Back to a step: the ticket is as it was there.
        app.pressBack();
        app.tap("2. Klasse");
        assertTrue(app.shows("Preis 13,00 EUR"));
    }
}
