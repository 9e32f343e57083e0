/*
 * Loads tariff JSON from the stubs/server/data folders into the ProductConfig instance, the same
 * way a download does, and checks the model it builds. The checks cover name, version, dimensions
 * and items, messages, info and PSA entries, top sellers, the connection-search setting, the place
 * word list and the default place preference. Loading region 40 after region 7 shows that entries
 * only region 7 has are cleared, not kept. A last load with 30 extra items checks that selection
 * bits reach past 32 items.
 */
package de.norlalin.htd.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The tariff model read from the JSON the server sends (the replacement's data), and read again
 * when another region's tariff comes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductConfigTest {

    /** The tariff of a region of the backend replacement, loaded as a download loads it. */
    public static ProductConfig load(String region) throws Exception {
        // load replaces the content of this one instance, so after two loads only the latest
        // tariff is seen.
        ProductConfig config = ProductConfig.getInstance(AppContextHolder.getContext(), false);
        // The path is relative to the directory the tests run in, with the region as the folder
        // name.
        config.load(Files.readString(Paths.get("stubs/server/data", region, "tarif.json")));
        return config;
    }

    @Test
    public void readsTheServersTariffsAndDropsTheFormerRegionsEntries() throws Exception {
        AppDriver.resetApp();
        AppContextHolder.setApplication(RuntimeEnvironment.getApplication());
        Context context = AppContextHolder.getContext();

        ProductConfig config = load("7");
        assertTrue(config.isLoaded());
        assertEquals("Verkehrsverbund Nordtal", config.getName());
        assertEquals("1.2.0", config.getVersion());
        assertEquals(4, config.getDimensionCount(0));
        assertEquals(2, config.getDimensionCount(3));
        assertEquals("Tageskarte", config.getItem(0, 1).getTitle());
        assertEquals("Preisstufe C", config.getItem(1, 2).getTitle());
        assertEquals(4, config.getScreen2Items().size());
        assertEquals("Die Monatskarte gilt ab dem gewählten Tag einen Monat lang.", config.getMessageText(1));
        assertTrue(config.getInfoEntry().insert);
        assertEquals("Orte", config.getPsaEntry(0).getProductCode());
        // Loading the tariff also sets ConnectionSearch's search config, which lives outside
        // ProductConfig.
        assertEquals(1, ConnectionSearch.getSearchConfig().pv);
        assertEquals(2, config.getTopSellers().size());
        assertEquals(Arrays.asList("Nordtal", "Birkenau", "Lindenfeld", "Talheim"),
                HandyTicketDatabase.getInstance(context).getWortlist(7, "Orte"));
        assertEquals("Nordtal", AppSettings.getPrefs().getString("00007_DEFAULT_LOC", null));

        config = load("40");
        assertEquals("Stadtbus Ostheim", config.getName());
        assertEquals(2, config.getDimensionCount(0));
        assertFalse(config.getInfoEntry().insert);
        // Region 40 has no PSA entry, no search config and no message text, so these come back
        // null or empty instead of keeping region 7's values.
        assertNull(config.getPsaEntry(0));
        assertNull(ConnectionSearch.getSearchConfig());
        assertEquals("", config.getMessageText(1));

        // A dimension of 33 items: the filter of item 0 picks item 0 alone.
        config.load(Files.readString(Paths.get("stubs/server/data/7/tarif.json"))
                .replace("\"area\": {\"item\": [", "\"area\": {\"item\": [" + "{\"name\": \"Zone\"},".repeat(30)));
        // The thirty inserted items plus the three existing fare levels give 33.
        assertEquals(33, config.getDimensionCount(1));
        // A filter value of 1 has only bit 0 set, so only the first item, Zone, is chosen.
        assertEquals(Arrays.asList("Zone"), Arrays.asList(config.buildSelectionLabels(1, 1, false)));
        // A ticket's choice of the last of them keeps its own bit.
        Ticket ticket = new Ticket();
        // Preisstufe C is now item 32, whose bit 1L << 32 needs a long. setParamValue stores it in
        // paramBits, and the labels built from it give Preisstufe C alone.
        ticket.setParamValue(1, "Preisstufe C");
        assertEquals(Arrays.asList("Preisstufe C"),
                Arrays.asList(config.buildSelectionLabels(ticket.paramBits[1], 1, false)));
    }
}
