/*
 * Round-trips a Ticket through serialize and loadFromString. Before any Ticket is built, the app
 * is reset, the context holder gets the Robolectric application, region 7 is stored as active and
 * its tariff is loaded. The assertions show which values the record keeps and which it drops.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.ProductConfigTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ticket record (favourites, ticket hand-over) written by serialize and read back by
 * loadFromString.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    @Test
    public void recordIsReadBackAsWritten() throws Exception {
        AppDriver.resetApp();
        // The context holder is set before the settings and the tariff are touched.
        AppContextHolder.setApplication(RuntimeEnvironment.getApplication());
        AppSettings.storeActiveKvp(RuntimeEnvironment.getApplication(), 7);
        ProductConfigTest.load("7");

        Ticket ticket = new Ticket();
        ticket.fieldOrder = new int[] {1, 3, 6, 7};
        ticket.paramBits[0] = 2;
        ticket.paramBits[1] = 4;
        // Index 6 is given a value and a set flag only to show that both are dropped when the
        // record is read back.
        ticket.paramBits[6] = 1700000000000L;
        ticket.paramSet[0] = true;
        ticket.paramSet[1] = true;
        ticket.paramSet[6] = true;
        ticket.texts[7] = "Nordtal#Nordtal Markt";
        ticket.counts = new int[] {2, 1};
        ticket.includeCount = false;
        ticket.fromToFlag = 0x20;
        ticket.quantity = 3;
        // Only the from point is set, so the read ticket must come back with no to point.
        ticket.fromPoint = new Point.PointBuilder().setType(4).setField1("Nordtal").setField2Array(new String[] {"Nordtal Markt"})
                .setId("de:7:1001").build();

        Ticket read = new Ticket();
        // A new Ticket reads the string, so every value checked comes from the record rather than
        // from the written object.
        read.loadFromString(ticket.serialize());

        assertArrayEquals(ticket.fieldOrder, read.fieldOrder);
        assertEquals(4, read.paramBits[1]);
        // The text is expected back unchanged, including its #.
        assertEquals("Nordtal#Nordtal Markt", read.texts[7]);
        assertArrayEquals(ticket.counts, read.counts);
        assertFalse(read.includeCount);
        assertEquals(0x20, read.fromToFlag);
        assertEquals(3, read.quantity);
        // The point text comes back from the first entry of the field2 array, not from field1.
        assertEquals("Nordtal Markt", read.fromPoint.getPointText());
        assertEquals("de:7:1001", read.fromPoint.getExtId());
        assertNull(read.toPoint);
        // The valid-from time is not kept: a read ticket starts from now again.
        assertEquals(-1, read.paramBits[6]);
        // The set flag at index 6 is cleared along with the value, so the read ticket treats its
        // valid-from as not chosen.
        assertFalse(read.paramSet[6]);
    }
}
