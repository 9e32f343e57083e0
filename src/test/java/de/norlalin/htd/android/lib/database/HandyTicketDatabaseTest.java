/*
 * Checks the ticket app's SQLite database through HandyTicketDatabase.getInstance, once on a fresh
 * file and once on a file built by hand at schema version 18, so that the same store-and-read
 * steps cover both creation and upgrade. The version-18 tables are made with raw SQL from the two
 * column-list constants, and the database class must then bring the file to version 20. A second
 * test stores a favourite and word lists and removes one tariff. Each pass calls
 * AppDriver.resetApp before getInstance, and the first test also deletes the file, so each pass
 * starts from its own file.
 */
package de.norlalin.htd.android.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import de.norlalin.htd.android.lib.AppDriver;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dbobj.PurchasedSection;
import de.norlalin.htd.android.lib.util.AppContextHolder;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database of a new install and the one of an install at version 18, upgraded: both keep what
 * the later versions added (point history time, ticket room number) and a ticket's changed status.
 * Ticket favourites and word lists keep names with quotes; deleting a tariff keeps the others' lists.
 */
@RunWith(RobolectricTestRunner.class)
public class HandyTicketDatabaseTest {

    /**
     * Text columns of the points table, placed between nr and ipsConnectionId, so their order
     * fixes the column order of the version-18 points table.
     */
    static final String TEXT_COLUMNS = "haltestelleText,haltestelleId,ortHaltestelleText,ortHaltestelleId,ortHstVon,"
            + "ortHstNach,strasseHausnummerText,strasseHausnummerId,ortStrasseHausnummerText,ortStrasseHausnummerId,"
            + "adresseText,adresseId,ortAdresseVon,ortAdresseNach,poiText,poiId,ortPoiText,ortPoiId,ortPoiVon,ortPoiNach,"
            + "datumZeit,datumZeitSoll,platform";

    /**
     * Columns of the version-18 berechtigung table; most have no declared type, and only those
     * marked integer get integer affinity. There is no raumnummer column here, so the room number
     * read back in the upgraded pass depends on what the steps up to version 20 change.
     */
    static final String TICKET_COLUMNS = "id_kvp integer,id_pv integer,ticketId,sicherheitsMerkmal,beschreibung,preis,"
            + "barcode,gueltigBeginn,gueltigEnde,stornoEnde,favorit,tarifinfo,logo,credentials01,credentials02,"
            + "credentials03,kontrolGrafik,external,status,kaufZeitpunkt,user integer,komfort integer,quality integer,"
            + "area integer,time integer,ident,fromValue,fromHstId,needFromTo integer,fromHst,kontrollmedium,startZoneId,"
            + "nutzerName,nutzerBirthday,nutzerMedia,startOrt,startHst,secureImage,zielZoneId";

    /** Tables of version 18 that versions 19 and 20 change, as the upgrades of 2, 3 and 17 left them. */
    static void createVersion18(Context context) {
        // Uses the same file name the test deletes, in the app's database directory, so the
        // database class later finds an existing file.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("HandyTicket_Deutschland"), null);
        db.execSQL("CREATE TABLE points(id integer primary key AUTOINCREMENT,id_pv integer,ort,point,ptyp integer,"
                + "extid,nr," + TEXT_COLUMNS + ",ipsConnectionId blob,usage integer)");
        db.execSQL("CREATE TABLE berechtigung(id integer primary key AUTOINCREMENT," + TICKET_COLUMNS + ")");
        // The database class compares this user version with its own to decide between creating
        // and upgrading; a file left at version 0 would not look like version 18.
        db.setVersion(18);
        // Closes the file before the database class opens it.
        db.close();
    }

    @Test
    public void newAndUpgradedDatabasesKeepPointsAndTickets() {
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.setApplication(RuntimeEnvironment.getApplication());
        // Runs the same checks twice: false for a fresh database, true for a version-18 file that
        // must be upgraded.
        for (boolean upgraded : new boolean[] {false, true}) {
            AppDriver.resetApp();
            // Deleting the file makes the first pass a fresh creation and keeps that pass's file
            // out of the second pass.
            context.deleteDatabase("HandyTicket_Deutschland");
            if (upgraded) {
                createVersion18(context);
            }
            HandyTicketDatabase db = HandyTicketDatabase.getInstance(context);

            // Stores a point of type 4 in Nordtal with the one text Nordtal Markt; the lookup
            // below passes Nord, Nordtal and the same 4 and 1, and expects this point first.
            db.storePoint(new Point.PointBuilder().setType(4).setField1("Nordtal").setField2Array(new String[] {"Nordtal Markt"})
                    .setMode(1).build());
            assertEquals("Nordtal Markt", db.getPoints(0, "Nord", "Nordtal", 4, 1).get(0).getPointText());

            // Two rows with the same ticketId T-0042 that differ only in status; both stores must
            // succeed and the read by ticketId must return the later status CANCELLED, with the
            // room number kept.
            MatrixCursor row = new MatrixCursor(new String[] {"ticketId", "id_kvp", "status", "raumnummer"});
            row.addRow(new Object[] {"T-0042", 7, "VALID", "B 1.07"});
            row.addRow(new Object[] {"T-0042", 7, "CANCELLED", "B 1.07"});
            // PurchasedSection is built from the row the cursor is on, so the cursor is moved
            // before each construction.
            row.moveToFirst();
            assertTrue(db.storeBerechtigung(new PurchasedSection(row)));
            row.moveToNext();
            assertTrue(db.storeBerechtigung(new PurchasedSection(row)));
            PurchasedSection ticket = db.getBerechtigungByTicketId("T-0042");
            assertEquals("B 1.07", ticket.getRaumnummer());
            assertEquals("CANCELLED", ticket.getStatus());
            // Both passes must end at schema version 20.
            assertEquals(20, db.getReadableDatabase().getVersion());
        }
    }

    @Test
    public void quotedFavouritesAndWordListsAreKeptPerTariff() {
        AppDriver.resetApp();
        AppContextHolder.setApplication(RuntimeEnvironment.getApplication());
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(RuntimeEnvironment.getApplication());

        // The main text contains # and the ticket data contains double quotes; hasFavorit must
        // still find the stored favourite.
        Favorite favourite = new Favorite.Builder().setClientId(7).setType(1).setMainText("Einzelfahrt#Erwachsener").build();
        favourite.setTicketData("<ticket area=\"A\"/>");
        assertTrue(db.storeFavorit(favourite));
        assertTrue(db.hasFavorit(favourite));

        // Word list tables are named by tariff number and list name, so getWortlist(10, "Orte")
        // reads 10Orte and getWortlist(1, "Orte") reads 1Orte.
        db.createWortlistTable("1Orte");
        db.createWortlistTable("10Orte");
        // Nordtal appears twice and one entry has quotes; the read-back expects three entries,
        // each once, in first-seen order rather than sorted.
        db.storeWortlistEntries("10Orte", new Vector<>(Arrays.asList("Nordtal", "Nordtal", "Haus \"Linde\"", "Talheim")));
        // Deleting tariff 1 must drop only 1Orte: a prefix match on 1 would also catch 10Orte,
        // which the last assertion rules out.
        db.deleteTarif(1, false);
        assertNull(db.getWortlist(1, "Orte"));
        assertEquals(Arrays.asList("Nordtal", "Haus \"Linde\"", "Talheim"), db.getWortlist(10, "Orte"));
    }
}
