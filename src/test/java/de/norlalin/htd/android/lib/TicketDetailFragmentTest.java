/*
 * Tests the ticket display against the stub server. A held section ticket opens in its region's
 * HTML template, and the template is stored as a file on first use. The test then checks the page
 * content, the counter and the control hint, and checks that the counter turns red when the server
 * time cannot be fetched. An expired ticket opens as invalid, and a ticket that carries only an
 * id, a barcode and a description still opens.
 */
package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragmentTest;
import de.norlalin.htd.android.lib.util.XmlHelper;
import de.norlalin.mservice.stub.MserviceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ticket display: a ticket shown in its region's template with control code, uptime counter,
 * time check and control hint; an expired one shown as expired.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketDetailFragmentTest {

    @Test
    public void ticketIsShownInItsDownloadedTemplateWithCounterAndControlHint() throws Exception {
        AppDriver app = PurchasedTicketsFragmentTest.heldTickets();
        // Before the ticket is opened the template file is absent, so the file checked later must
        // have been written while opening it.
        assertFalse(new File(app.activity.getFilesDir(), "template_00040_00000.html").exists());
        Map<Integer, String> templates = MserviceStub.getState().organisations.get(40).templates;
        // The span mixes entities, a quoted attribute and a CDATA section, so the re-serialised
        // template must escape each of them again for the page to parse.
        templates.put(0, templates.get(0).replace("<body>", "<body><!-- Kopf --><span class=\"feld\" title=\"&quot;Bus&quot; &amp; Bahn\">"
                + "Bus &amp; Bahn &lt;Ostheim&gt;<![CDATA[ ab 5 & unter 10]]></span>"));
        app.tap("4-Fahrten-Karte Stadtgebiet Ostheim 1 Erwachsener");
        // The template read and written again stays well-formed and keeps every text.
        Node page = XmlHelper.parseXml(shadowOf((WebView) app.activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data);
        // getTextContent decodes entities and joins the CDATA text, so "Bus &amp; Bahn
        // &lt;Ostheim&gt;" plus " ab 5 & unter 10" reads back as this one string.
        assertTrue(page.getTextContent().contains("Bus & Bahn <Ostheim> ab 5 & unter 10"));

        assertTrue(new File(app.activity.getFilesDir(), "template_00040_00000.html").exists());
        assertTrue(app.texts().toString(), app.shows("Fahrkarte: 4-Fahrten-Karte"));
        assertTrue(app.shows("407117"));
        assertFalse(app.shows("Ticket ungültig"));
        // Bought long ago: the counter stands at its limit of 2 minutes.
        TextView counter = app.activity.findViewById(R.id.tv_count_down);
        assertEquals("02:00", counter.getText().toString());
        // The limit alone does not colour the counter; only a failed time check does, as the last
        // step shows.
        assertNotEquals(Color.RED, counter.getCurrentTextColor());

        app.tap("Fahrkarte: 4-Fahrten-Karte");
        assertTrue(app.shows("Kontrollmedium: Lichtbildausweis"));

        // Without the server's time the device clock is not trusted.
        app.dialog().dismiss();
        app.pressBack();
        // Changing the endpoint after login sends the next time request elsewhere than the stub,
        // so reopening the ticket runs without the server's time.
        AppConfig.getInstance(app.activity).metaData.putString("endpoint", "http://127.0.0.1:9/mservice");
        app.tap("4-Fahrten-Karte Stadtgebiet Ostheim 1 Erwachsener");
        assertEquals(Color.RED, ((TextView) app.activity.findViewById(R.id.tv_count_down)).getCurrentTextColor());
    }

    @Test
    public void expiredTicketShowsAsExpiredAndOneWithoutControlDataStillShows() throws Exception {
        AppDriver app = ProduktReadyFragmentTest.loggedIn("01609876543", "4711");
        // The map holds only an id, a barcode and a description, with no control data, to show
        // that such a ticket still opens.
        Map<String, String> ticket = new LinkedHashMap<>();
        ticket.put("ticketId", "7-16");
        ticket.put("id_kvp", "7");
        ticket.put("barcode", "NT716");
        ticket.put("beschreibung", "#01=Kurzstrecke");
        // The ticket is added before the tab is opened, so the list fetched from the server
        // already includes it.
        MserviceStub.getState().findUser("01609876543").tickets.add(ticket);
        app.tap(R.id.btn_GekaufteTickets);
        app.tap("Einzelfahrt Preisstufe A 1 Erwachsener 2. Klasse");
        assertTrue(app.texts().toString(), app.shows("Ticket ungültig"));
        assertFalse(app.shows("715230"));

        app.pressBack();
        // The entry is listed by the text after "=" in its description.
        app.tap("Kurzstrecke");
        assertTrue(app.texts().toString(), app.shows("Fahrkarte: Kurzstrecke"));
    }
}
