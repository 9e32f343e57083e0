/*
 * Stores the app's tariffs, purchased tickets, favorites, messages, saved points, inquiries,
 * documents, word lists, styling and disruption notices in one SQLite database behind a single
 * shared helper. onCreate builds the full current schema. onUpgrade walks the stored version
 * forward one step at a time; each step adds missing columns or rebuilds tables so an older
 * install reaches the layout that onCreate produces. Most public methods first put the readable or
 * writable database into the shared db field, then build SQL by string concatenation or with bound
 * arguments. Many writes query for an existing row first and then choose between INSERT and
 * UPDATE, so one call can either create or refresh a record.
 */
package de.norlalin.htd.android.lib.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.KvpMessage;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.Inquiry;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dbobj.PurchasedSection;
import de.norlalin.htd.android.lib.dbobj.StoredConfig;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.FileShareUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.SqlValue;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.StyleInfo;
import de.norlalin.htd.android.lib.util.AppSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class HandyTicketDatabase
  extends SQLiteOpenHelper
{
  /**
   * Static context assigned by every constructor call and read by storeTarif, resetUserConfig,
   * getPoints and resetDatabase. resetDatabase sets it to null, so those methods need a newly
   * constructed helper before they can run again.
   */
  public static Context context;
  /**
   * Handle most recently fetched by any method. clearTarifXmlData uses it without fetching one, so
   * its caller must set it first. storeAuskunftAnfrage and deleteAuskunftAnfrage close it after
   * use, and the next getReadableDatabase or getWritableDatabase call reopens it.
   */
  public SQLiteDatabase db = null;
  /**
   * Shared helper returned by getInstance. resetDatabase sets it to null so the next getInstance
   * call builds a fresh helper on the recreated file.
   */
  public static HandyTicketDatabase instance;
  /**
   * Schema version handed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade with
   * the stored and the new number. The new number needs its own case in that switch; otherwise the
   * default branch drops the listed tables and recreates them, which loses their rows.
   */
  public static int version = 20;
  
  /**
   * The database is not opened here; the first getReadableDatabase or getWritableDatabase call
   * opens it and runs onCreate or onUpgrade as needed. The static context is overwritten on every
   * construction, including ones made outside getInstance.
   */
  public HandyTicketDatabase(final Context context)
  {
    super(context, "HandyTicket_Deutschland", null, HandyTicketDatabase.version);
    HandyTicketDatabase.context = context;
  }
  
  /**
   * The framework calls this when the database file has no schema version yet. Every statement
   * uses IF NOT EXISTS, so onUpgrade's default branch can call it after dropping only some tables,
   * and the tables it left in place keep their rows. The style table is not created here;
   * saveStylingInfo and getStyling create it when they first need it.
   */
  @Override
  public void onCreate(final SQLiteDatabase sqLiteDatabase)
  {
    LogHelper.logDebug("DBHandler", "onCreate");

    // One row per id_kvp. xml_data holds the tariff's stored configuration. deleteTarif and
    // updateTarifs blank it instead of removing the row, and countTarife counts only rows where it
    // is not empty.
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tarife("
      + "id_kvp integer primary key," + "name varchar(100)," + "ver varchar(10),"
      + "reg_url varchar(100)," + "is_external varchar(100)," + "assortmentDescr varchar(100)," + "xml_data text," + "lists varchar(1000)" + ")");

    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS templateVersions("
      + "id integer primary key,"
      + "id_kvp integer,"
      + "version integer"
      + ")");

    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS favoriten(" + "id integer primary key AUTOINCREMENT,"
      + "id_kvp integer," + "typ integer," + "disp_name varchar(50),"
      + "beschreibung varchar(255)," + "ver varchar(10)," + "date_creation integer,"
      + "xml_data varchar(10000))");

    // dtime receives the insert time in epoch milliseconds from storePoint. The text columns after
    // usage are filled from Point getters in the same order as the INSERT in storePoint.
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS points(" + "id integer primary key AUTOINCREMENT,"
      + "id_pv integer," + "ort varchar(100)," + "point varchar(100)," + "ptyp integer,"
      + "extid varchar(100), nr varchar(100), usage integer, "
      + "haltestelleText varchar(100),haltestelleId varchar(100),ortHaltestelleText varchar(100),ortHaltestelleId varchar(100),ortHstVon varchar(100),ortHstNach varchar(100),strasseHausnummerText varchar(100),strasseHausnummerId varchar(100),ortStrasseHausnummerText varchar(100),ortStrasseHausnummerId varchar(100),adresseText varchar(100),adresseId varchar(100),ortAdresseVon varchar(100),ortAdresseNach varchar(100),poiText varchar(100),poiId varchar(100),ortPoiText varchar(100),ortPoiId varchar(100),ortPoiVon varchar(100),ortPoiNach varchar(100),datumZeit varchar(100),datumZeitSoll varchar(100),platform varchar(100),"
      + "ipsConnectionId blob," + "dtime long" + ")");

    // The code addresses rows by ticketId, though the schema sets no unique constraint on it. An
    // empty barcode marks a ticket that clearBarcode has cleared, and most ticket queries filter
    // on that column.
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS berechtigung(" + "id integer primary key AUTOINCREMENT,"
      + "id_kvp integer," + "id_pv integer," + "ticketId varchar(100)," + "sicherheitsMerkmal varchar(100)," + "beschreibung varchar(1000)," + "preis varchar(15)," + "barcode varchar(1000),"
      + "gueltigBeginn varchar(20)," + "gueltigEnde varchar(20)," + "stornoEnde varchar(20)," + "favorit varchar(10000)," + "tarifinfo varchar(10000),"
      + "logo varchar(10000),credentials01 varchar(100),credentials02 varchar(100),credentials03 varchar(100),kontrolGrafik varchar(10000),external varchar(10),status varchar(10),kaufZeitpunkt varchar(20),"
      + "user integer,komfort integer,quality integer,area integer,time integer,ident varchar(100),fromValue varchar(100),fromHstId varchar(100),needFromTo integer,fromHst varchar(100),kontrollmedium varchar(100),startZoneId varchar(10),"
      + "nutzerName varchar(1000),nutzerBirthday varchar(1000),nutzerMedia varchar(1000),startOrt varchar(1000),startHst varchar(1000),secureImage varchar(10000),raumnummer varchar(100),zielZoneId varchar(10)" + ")");

    // mdate holds epoch milliseconds and gelesen holds 0 or 1, written by insertMitteilung and
    // updateMitteilungRead.
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS mitteilung(" + "id integer primary key AUTOINCREMENT,"
      + "title varchar(100)," + "msg varchar(256)," + "mdate long," + "gelesen integer" + ")");

    // Name/value pairs with no unique constraint on name; setConfigItem keeps one row per name by
    // querying before it writes.
    sqLiteDatabase
      .execSQL("CREATE TABLE IF NOT EXISTS config(" + "id integer primary key AUTOINCREMENT," + "name varchar(100)," + "value varchar(100)" + ")");

    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS auskunftanfrage(" + "id integer primary key AUTOINCREMENT," + "id_kvp integer,"
      + "typ integer," + "xml_data varchar(10000)" + ")");

    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS docs("
      + "id integer primary key AUTOINCREMENT,"
      + "kvp integer,"
      + "docname varchar(80),"
      + "doctype varchar(4),"
      + "docdate varchar(20))");

    // No primary key, so updateStoerungen replaces a kvp's rows by deleting all of them and
    // inserting the new set.
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS stoer("
      + "kvp integer,"
      + "dt long,"
      + "msg varchar(10000),"
      + "html_content varchar(500000),"
      + "url varchar(10000)"
      + ")");

    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS kontroll_daten(" + "id integer primary key AUTOINCREMENT," + "geschlecht varchar(1)," + "geburtsdatum varchar(10)," + "name varchar(100)," + "vorname varchar(1000)" + ")");
  }
  
  /**
   * Creates the helper on the first call. Later calls ignore their context argument and return the
   * same object until resetDatabase sets instance to null.
   */
  public static HandyTicketDatabase getInstance(final Context context)
  {
    if (HandyTicketDatabase.instance == null)
    {
      HandyTicketDatabase.instance = new HandyTicketDatabase(context);
    }

    return HandyTicketDatabase.instance;
  }
  
  /**
   * Runs one migration per version step, from oldVersion + 1 up to newVersion inclusive, in
   * ascending order. Example: upgrading from 17 to 20, i takes the values 18, 19 and 20, so
   * addFavoritDateColumn, addPointsColumns and addRaumnummerColumn run in that order.
   */
  @Override
  public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion,
                        final int newVersion)
  {
    LogHelper.logDebug("DBHandler", "onUpgrade: " + oldVersion + " -> " + newVersion);

    int i = oldVersion;
    // Pre-increment makes the first step oldVersion + 1, because the stored version is already
    // applied.
    while (++i <= newVersion)
    {
      switch (i)
      {
        // createAuskunftAndDocsTables already builds points in the layout that step 3 repairs, and
        // it adds the same three berechtigung columns. Example: from 1 to 5, i becomes 2, is
        // bumped to 3 here, and the loop continues with 4 and 5.
        case 2:
          createAuskunftAndDocsTables(sqLiteDatabase);
          // the version 3 step is skipped after version 2
          i++;
          break;
        case 3:
          repairPointsAndColumns(sqLiteDatabase);
          break;
        case 4:
          addTarifListsColumn(sqLiteDatabase);
          break;
        case 5:
          createStoerTable(sqLiteDatabase);
          break;
        case 6:
          clearOldPoints(sqLiteDatabase);
          break;
        case 7:
          rebuildTarifTable(sqLiteDatabase);
          break;
        case 8:
          rebuildTarifTableV8(sqLiteDatabase);
          break;
        case 9:
          addLogoAndCredentialColumns(sqLiteDatabase);
          break;
        case 10:
          addStatusColumn(sqLiteDatabase);
          break;
        case 11:
          upgradeToV11(sqLiteDatabase);
          break;
        case 12:
          upgradeToV12(sqLiteDatabase);
          break;
        case 13:
          createTemplateVersionsTable(sqLiteDatabase);
          break;
        case 14:
          addKontrollmediumColumn(sqLiteDatabase);
          break;
        case 15:
          addNutzerColumns(sqLiteDatabase);
          break;
        case 16:
          addStartColumns(sqLiteDatabase);
          break;
        case 17:
          addSecureImageColumn(sqLiteDatabase);
          break;
        case 18:
          addFavoritDateColumn(sqLiteDatabase);
          break;
        case 19:
          addPointsColumns(sqLiteDatabase);
          break;
        case 20:
          addRaumnummerColumn(sqLiteDatabase);
          break;
        // Reached for any step number without a case, such as a version above 20. templateVersions
        // and kontroll_daten are not in this drop list, so onCreate's IF NOT EXISTS leaves them
        // with their rows.
        default:
          sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tarife");
          sqLiteDatabase.execSQL("DROP TABLE IF EXISTS topseller");
          sqLiteDatabase.execSQL("DROP TABLE IF EXISTS favoriten");
          sqLiteDatabase.execSQL("DROP TABLE IF EXISTS points");
          sqLiteDatabase.execSQL("DROP TABLE IF EXISTS berechtigung");
          sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mitteilung");
          sqLiteDatabase.execSQL("DROP TABLE IF EXISTS config");
          sqLiteDatabase.execSQL("DROP TABLE IF EXISTS auskunftanfrage");
          sqLiteDatabase.execSQL("DROP TABLE IF EXISTS docs");
          sqLiteDatabase.execSQL("DROP TABLE IF EXISTS stoer");
          onCreate(sqLiteDatabase);
          // Setting i to newVersion ends the loop, because the next ++i exceeds it; onCreate has
          // already produced the final layout, so no later step runs.
          i = newVersion;
          break;
      }
    }
  }

  /**
   * Version 6 step: it only empties the saved points and leaves the table layout unchanged.
   */
  public final void clearOldPoints(final SQLiteDatabase sqLiteDatabase)
  {
    deleteAllPoints(sqLiteDatabase);
  }

  /**
   * Guarded by columnExists, so running this on a tarife table that already has lists changes
   * nothing.
   */
  public final void addTarifListsColumn(final SQLiteDatabase sqLiteDatabase)
  {
    if (!columnExists(sqLiteDatabase, "tarife", "lists"))
    {
      sqLiteDatabase.execSQL("ALTER TABLE tarife ADD COLUMN lists varchar(1000)");
    }
  }

  /**
   * Copies tarife into a six-column temporary table and swaps it in by drop and rename. INSERT ...
   * SELECT * needs tarife to have exactly these six columns in this order, because SQLite matches
   * the columns by position. The step also drops topseller.
   */
  public final void rebuildTarifTable(final SQLiteDatabase sqLiteDatabase)
  {
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tarife_temp ("
      + "id_kvp integer primary key," + "name varchar(100)," + "ver varchar(10),"
      + "reg_url varchar(100)," + "xml_data text," + "lists varchar(1000)" + ")");
    sqLiteDatabase.execSQL("INSERT INTO tarife_temp SELECT * FROM tarife");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tarife");
    sqLiteDatabase.execSQL("ALTER TABLE tarife_temp RENAME TO tarife");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS topseller");
  }
  
  /**
   * Adds the two new columns first. ALTER TABLE appends them after lists, so SELECT * yields the
   * same eight columns in the order tarife_temp declares. kontroll_daten is dropped and recreated
   * empty, so its rows do not survive this step.
   */
  public final void rebuildTarifTableV8(final SQLiteDatabase sqLiteDatabase)
  {
    addColumnIfMissing(sqLiteDatabase, "tarife", "is_external", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "tarife", "assortmentDescr",
      "varchar(100)");

    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS kontroll_daten");
    sqLiteDatabase
      .execSQL("CREATE TABLE IF NOT EXISTS kontroll_daten(" + "id integer primary key AUTOINCREMENT," + "geschlecht varchar(1)," + "geburtsdatum varchar(10)," + "name varchar(100)," + "vorname varchar(1000)" + ")");

    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tarife_temp ("
      + "id_kvp integer primary key," + "name varchar(100)," + "ver varchar(10),"
      + "reg_url varchar(100)," + "xml_data text," + "lists varchar(1000),"
      + "is_external varchar(100)," + "assortmentDescr varchar(100)" + ")");
    sqLiteDatabase.execSQL("INSERT INTO tarife_temp SELECT * FROM tarife");
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tarife");
    sqLiteDatabase.execSQL("ALTER TABLE tarife_temp RENAME TO tarife");
  }
  
  /**
   * Versions 9 to 18 and 20 only add columns through addColumnIfMissing, so each of these steps
   * can run on a table that already has some of the columns.
   */
  public final void addLogoAndCredentialColumns(final SQLiteDatabase sqLiteDatabase)
  {
    LogHelper.logDebug("DBHandler", "Performing db upgrade to v9");
    
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "logo", "varchar(10000)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "credentials01",
      "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "credentials02",
      "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "credentials03",
      "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "kontrolGrafik",
      "varchar(10000)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "external", "varchar(10)");
  }
  
  public final void addStatusColumn(final SQLiteDatabase sqLiteDatabase)
  {
    LogHelper.logDebug("DBHandler", "Performing db upgrade to v10");
    
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "status", "varchar(10)");
  }

  /**
   * Both steps add the columns that storeBerechtigung writes in its UPDATE and INSERT statements;
   * those statements fail on a table that lacks any of them.
   */
  public final void upgradeToV11(final SQLiteDatabase sqLiteDatabase)
  {
    LogHelper.logDebug("DBHandler", "Performing db upgrade to v11");

    addColumnIfMissing(sqLiteDatabase, "berechtigung", "user", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "komfort", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "quality", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "area", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "time", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "startZoneId", "varchar(10)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "zielZoneId", "varchar(10)");
  }

  public final void upgradeToV12(final SQLiteDatabase sqLiteDatabase)
  {
    LogHelper.logDebug("DBHandler", "Performing db upgrade to v11");

    addColumnIfMissing(sqLiteDatabase, "berechtigung", "ident", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "fromValue", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "fromHstId", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "needFromTo", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "fromHst", "varchar(100)");
  }

  /**
   * Same statement as in onCreate, so an install created fresh at a later version gets no
   * duplicate table when this step is replayed.
   */
  public final void createTemplateVersionsTable(final SQLiteDatabase sqLiteDatabase)
  {

    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS templateVersions("
      + "id integer primary key,"
      + "id_kvp integer,"
      + "version integer"
      + ")");
  }

  public final void addKontrollmediumColumn(final SQLiteDatabase sqLiteDatabase)
  {
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "kontrollmedium", "varchar(100)");
  }

  public final void addNutzerColumns(final SQLiteDatabase sqLiteDatabase)
  {
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "nutzerName", "varchar(1000)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "nutzerBirthday", "varchar(1000)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "nutzerMedia", "varchar(1000)");
  }

  public final void addStartColumns(final SQLiteDatabase sqLiteDatabase)
  {
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "startOrt", "varchar(1000)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "startHst", "varchar(1000)");
  }

  public final void addSecureImageColumn(final SQLiteDatabase sqLiteDatabase)
  {
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "secureImage", "varchar(10000)");
  }

  public final void addFavoritDateColumn(final SQLiteDatabase sqLiteDatabase)
  {
    addColumnIfMissing(sqLiteDatabase, "favoriten", "date_creation", "integer");
  }

  /**
   * Tables built by the version 2 or 3 layout already have every column except dtime, so only
   * dtime is added there. Tables built by an older layout receive all of them.
   */
  public final void addPointsColumns(final SQLiteDatabase sqLiteDatabase) {

    addColumnIfMissing(sqLiteDatabase, "points", "haltestelleText", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "haltestelleId", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortHaltestelleText", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortHaltestelleId", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortHstVon", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortHstNach", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "strasseHausnummerText", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "strasseHausnummerId", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortStrasseHausnummerText", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortStrasseHausnummerId", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "adresseText", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "adresseId", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortAdresseVon", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortAdresseNach", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "poiText", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "poiId", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortPoiText", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortPoiId", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortPoiVon", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ortPoiNach", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "datumZeit", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "datumZeitSoll", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "platform", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "points", "ipsConnectionId", "blob");
    addColumnIfMissing(sqLiteDatabase, "points", "dtime", "long");
  }

  public final void addRaumnummerColumn(final SQLiteDatabase sqLiteDatabase) {
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "raumnummer", "varchar(100)");
  }

  /**
   * Drops points, so saved points are lost, and recreates it without dtime, which step 19 adds
   * later. Unlike repairPointsAndColumns, the three ALTER statements are not guarded by
   * columnExists, so this step expects berechtigung to lack tarifinfo, id_pv and kaufZeitpunkt.
   */
  public final void createAuskunftAndDocsTables(final SQLiteDatabase sqLiteDatabase){
    LogHelper.logDebug("DBHandler", "creating table: auskunftanfrage");
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS auskunftanfrage(" + "id integer primary key AUTOINCREMENT," + "id_kvp integer,"
      + "typ integer," + "xml_data varchar(10000)" + ")");
    
    LogHelper.logDebug("DBHandler", "creating table: docs");
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS docs(" + "id integer primary key AUTOINCREMENT," + "kvp integer,"
      + "docname varchar(80)," + "doctype varchar(4)," + "docdate varchar(20)" + ")");

    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS points");
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS points(" + "id integer primary key AUTOINCREMENT,"
        + "id_pv integer," + "ort varchar(100)," + "point varchar(100)," + "ptyp integer,"
        + "extid varchar(100), nr varchar(100), haltestelleText varchar(100),haltestelleId varchar(100),ortHaltestelleText varchar(100),ortHaltestelleId varchar(100),ortHstVon varchar(100),ortHstNach varchar(100),strasseHausnummerText varchar(100),strasseHausnummerId varchar(100),ortStrasseHausnummerText varchar(100),ortStrasseHausnummerId varchar(100),adresseText varchar(100),adresseId varchar(100),ortAdresseVon varchar(100),ortAdresseNach varchar(100),poiText varchar(100),poiId varchar(100),ortPoiText varchar(100),ortPoiId varchar(100),ortPoiVon varchar(100),ortPoiNach varchar(100),datumZeit varchar(100),datumZeitSoll varchar(100),platform varchar(100),"
        + "ipsConnectionId blob," + "usage integer" + ")");
    LogHelper.logDebug("DBHandler", "new column to table berechtigung");
    sqLiteDatabase.execSQL("ALTER TABLE berechtigung ADD COLUMN tarifinfo varchar(10000)");
    sqLiteDatabase.execSQL("ALTER TABLE berechtigung ADD COLUMN id_pv integer");
    sqLiteDatabase.execSQL("ALTER TABLE berechtigung ADD COLUMN kaufZeitpunkt varchar(20)");
  }

  /**
   * Probes points by building a Point from every row. If a row cannot be parsed, the query fails,
   * or the table has no rows, points is dropped and recreated. An empty table is recreated as
   * well, since no row loses data. The guarded column adds then give berechtigung the same three
   * columns that the version 2 step adds.
   */
  public final void repairPointsAndColumns(final SQLiteDatabase sqLiteDatabase){
    boolean recreate = false;
    Cursor c = null;

    try {
      c = sqLiteDatabase.rawQuery("SELECT * FROM points", null);
      if (c.moveToFirst()) {
        // parse each row to check that the table layout is readable
        do {
          // The Point is discarded; only an exception while parsing matters, since it sends
          // control to the catch and sets recreate.
          new Point(c);
        } while (c.moveToNext());
      }
      else{
        recreate = true;
      }
      c.close();
    } catch (Exception ex){
      recreate = true;
      if (c != null) {
        c.close();
      }
    }

    if (recreate){
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS points");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS points(" + "id integer primary key AUTOINCREMENT,"
                + "id_pv integer," + "ort varchar(100)," + "point varchar(100)," + "ptyp integer,"
                + "extid varchar(100), nr varchar(100), haltestelleText varchar(100),haltestelleId varchar(100),ortHaltestelleText varchar(100),ortHaltestelleId varchar(100),ortHstVon varchar(100),ortHstNach varchar(100),strasseHausnummerText varchar(100),strasseHausnummerId varchar(100),ortStrasseHausnummerText varchar(100),ortStrasseHausnummerId varchar(100),adresseText varchar(100),adresseId varchar(100),ortAdresseVon varchar(100),ortAdresseNach varchar(100),poiText varchar(100),poiId varchar(100),ortPoiText varchar(100),ortPoiId varchar(100),ortPoiVon varchar(100),ortPoiNach varchar(100),datumZeit varchar(100),datumZeitSoll varchar(100),platform varchar(100),"
                + "ipsConnectionId blob," + "usage integer" + ")");
    }

    if (!columnExists(sqLiteDatabase, "berechtigung", "tarifinfo")){
      sqLiteDatabase.execSQL("ALTER TABLE berechtigung ADD COLUMN tarifinfo varchar(10000)");
    }

    if (!columnExists(sqLiteDatabase, "berechtigung", "id_pv")){
      sqLiteDatabase.execSQL("ALTER TABLE berechtigung ADD COLUMN id_pv integer");
    }

    if (!columnExists(sqLiteDatabase, "berechtigung", "kaufZeitpunkt")){
      sqLiteDatabase.execSQL("ALTER TABLE berechtigung ADD COLUMN kaufZeitpunkt varchar(20)");
    }
  }

  public final void createStoerTable(final SQLiteDatabase sqLiteDatabase) {
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS stoer");
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS stoer(" + "kvp integer," + "dt long,"
      + "msg varchar(10000)," + "html_content varchar(500000)," + "url varchar(10000)" + ")");
  }

  /**
   * Counts sqlite_master entries of type table with exactly this name; SELECT COUNT(*) yields one
   * row even when nothing matches. A null name, a null handle or a closed database returns false
   * without querying.
   */
  public final boolean tableExists(final SQLiteDatabase sqLiteDatabase, final String tableName)
  {
    if(tableName == null || sqLiteDatabase == null || !sqLiteDatabase.isOpen())
    {
      return false;
    }

    final Cursor cursor = sqLiteDatabase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName});

    if(!cursor.moveToFirst())
    {
      return false;
    }

    final int count = cursor.getInt(0);
    cursor.close();

    return (count > 0);
  }

  /**
   * Runs a LIMIT 0 query, which returns no rows but still gives the cursor the table's column
   * names, so getColumnIndex returns -1 for a column that is absent. If the query throws, for
   * example because the table is missing, the method logs and returns false.
   */
  public final boolean columnExists(final SQLiteDatabase sqLiteDatabase, final String tableName, final String columnName) {
    try {
      Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
      final int index = cursor.getColumnIndex(columnName);
      cursor.close();
      if (index != -1) {
        return true;
      } else {
        return false;
      }
    } catch (Exception cex) {
      LogHelper.logDebug("DBHandler - e", "olumn exists an error occurred: " + cex.getMessage());
      return false;
    }
  }
  
  /**
   * Lets migrations be replayed. The table name, column name and type are concatenated into the
   * DDL as given, so they must be valid SQL identifiers and a valid type.
   */
  public final void addColumnIfMissing(final SQLiteDatabase sqLiteDatabase,
                                  final String tableName, final String columnName, final String columnType)
  {
    if (!columnExists(sqLiteDatabase, tableName, columnName))
    {
      sqLiteDatabase.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
        + columnName + " " + columnType);
    }
  }
  
  // Tarif
  public void storeTarif(final int idKvp, final String xmlData)
  {
    // Upserts the tariff's configuration under idKvp. The name and version come from the current
    // ProductConfig, not from the tariff list. The row count of the first SELECT decides between
    // INSERT and UPDATE. xmlData is quoted as an SQL literal by sqlEscapeString, while name and
    // version are only wrapped in double quotes. An SQLException is logged and the caller is not
    // told.
    db = getWritableDatabase();
    
    final ProductConfig productConfig = ProductConfig.getInstance(context);
    
    String sql = "SELECT id_kvp FROM tarife WHERE id_kvp = " + idKvp;

    final Cursor cursor = db.rawQuery(sql, null);
    if (cursor.getCount() < 1)
    {
      sql = "INSERT INTO tarife(id_kvp, name, ver, xml_data) VALUES (" + idKvp
        + ", \"" + productConfig.getName() + "\", \"" + productConfig.getVersion()
        + "\", " + DatabaseUtils.sqlEscapeString(xmlData) + ")";
    }
    else
    {
      sql = "UPDATE tarife SET " + "name =\"" + productConfig.getName() + "\", "
        + "ver =\"" + productConfig.getVersion() + "\", " + "xml_data = "
        + DatabaseUtils.sqlEscapeString(xmlData) + " WHERE id_kvp = " + idKvp;
    }
    
    try
    {
      db.execSQL(sql);
    }
    catch (final SQLException ex)
    {
      LogHelper.logErrorException("DBHandler", "SQLException in storeTarif: ", ex);
    }
    finally {
      cursor.close();
    }
  }
  
  public Vector<OrgListEntry<?>> getTarifs()
  {
    // Wraps every tarife row in an OrgListEntry, sorted by name. A row whose StoredConfig
    // constructor throws is logged and skipped, so the result can hold fewer entries than the
    // cursor's row count used as its initial capacity. cursor.move(1) steps one row forward, like
    // moveToNext.
    db = getReadableDatabase();
    
    final String sql = "SELECT * FROM tarife ORDER BY name";
    final Cursor cursor = db.rawQuery(sql, null);
    
    final Vector<OrgListEntry<?>> tarife = new Vector<OrgListEntry<?>>(cursor
      .getCount());
    
    if (cursor.moveToFirst())
    {
      do
      {
        try
        {
          final StoredConfig tarif = new StoredConfig(cursor);
          tarife.add(new OrgListEntry<Object>(tarif));
        }
        catch (final Exception e)
        {
          LogHelper.logError("DBHandler", e.getMessage());
        }
      }
      while (cursor.move(1));
    }
    
    cursor.close();
    
    return tarife;
  }
  
  /**
   * Returns null when no row has this id_kvp; otherwise builds the StoredConfig from the first
   * matching row.
   */
  public StoredConfig getTarifByKvp(final int idKvp)
  {
    db = getReadableDatabase();
    StoredConfig tarif = null;
    
    final String sql = "SELECT * FROM tarife WHERE id_kvp = " + idKvp;
    final Cursor cursor = db.rawQuery(sql, null);
    
    if (cursor.moveToFirst())
    {
      tarif = new StoredConfig(cursor);
    }
    
    cursor.close();
    
    return tarif;
  }
  
  /**
   * Removes every tarife row except the given one. Unlike deleteTarif, it leaves word lists,
   * documents, inquiries, favorites and files untouched.
   */
  public void deleteTarifsExcept(final int kvp)
  {
    db = getWritableDatabase();
    
    final String sql = "DELETE FROM tarife WHERE id_kvp!=" + kvp;
    
    try
    {
      db.execSQL(sql);
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in deleteNotLoadedRegions");
    }
  }
  
  /**
   * Removes a tariff's local data while keeping its tarife row. It blanks xml_data, drops its
   * word-list tables, deletes its document, template and logo files, and deletes its inquiry and
   * document rows, plus its favorites when deleteFavorites is true. Each stage catches its own
   * errors, so a failure in one does not stop the later ones.
   */
  @SuppressLint("DefaultLocale")
  public void deleteTarif(final int idKvp, boolean deleteFavorites)
  {
    db = getWritableDatabase();
    
    // The row stays, so the tariff keeps its name, version and lists; with xml_data blank it is no
    // longer counted by countTarife.
    clearTarifXmlData("tarife", idKvp);

    // the tariff's word-list tables: its id followed by the list name, not by another digit
    final String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name GLOB ?";
    try
    {
      // Example: for idKvp 12 the pattern is 12[^0-9]*, which matches a word-list table named 12
      // followed by a letter, but not tables that start with 123, which belong to tariff 123.
      final Cursor cursor = db.rawQuery(sql, new String[] {idKvp + "[^0-9]*"});
      
      if (cursor.getCount() > 0)
      {
        // getCount above does not move the cursor, so moveToNext starts from before the first row
        // and visits every matching table.
        while (cursor.moveToNext())
        {
          try
          {
            final String tableName = cursor
              .getString(cursor.getColumnIndex("name"));
            // The name is quoted because word-list table names start with the tariff's digits.
            db.execSQL("DROP TABLE IF EXISTS '" + tableName + "'");
          }
          catch (final SQLException ex)
          {
            LogHelper.logErrorException("DBHandler", "SQLException in deleteTarifData (2). ", ex);
          }
        }
      }
      
      cursor.close();
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in deleteTarif");
    }

    // The docs rows are read before the DELETE further down, because the file names to remove come
    // from them.
    final String sqlDocs = "SELECT * FROM docs WHERE kvp = " + idKvp;

    try{
      final Cursor cursor = db.rawQuery(sqlDocs, null);
      
      if (cursor.getCount() > 0)
      {
        while (cursor.moveToNext())
        {
          final Document document = new Document(cursor);
          FileShareUtil.deleteFile(AppContextHolder.getContext(), document.getFileName());
        }
      }
      
      cursor.close();
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in deleteDocuments");
    }
    catch (final Exception ex)
    {

    }

    // Template and logo files are found by the tariff id padded through
    // AppSettings.formatIntPadded, so these names must match the ones used when the files were
    // written.
    final String examplePlanPrefix = "template_" + AppSettings.formatIntPadded(idKvp, 5) + "_";
    FileShareUtil.deleteFilesWithPrefix(AppContextHolder.getContext(), examplePlanPrefix);

    final String logoFileName ="logo_" + AppSettings.formatIntPadded(idKvp, 5) + ".png";
    FileShareUtil.deleteFile(AppContextHolder.getContext(), logoFileName);

    // Each statement runs in its own try, so a failing delete is logged and the following ones
    // still execute.
    ArrayList<String> sqlCommands = new ArrayList<String>();
    sqlCommands.add("DELETE FROM auskunftanfrage WHERE id_kvp = " + idKvp);
    sqlCommands.add("DELETE FROM docs WHERE kvp = " + idKvp);

    if (deleteFavorites)
    {
      sqlCommands.add("DELETE FROM favoriten WHERE id_kvp = " + idKvp);
    }
    
    for (final String command : sqlCommands)
    {
      try
      {
        db.execSQL(command);
      }
      catch (final SQLException ex)
      {
        LogHelper.logError("DBHandler", "SQLException when executing '" + command
          + "' in deleteTarifData");
      }
    }
  }
  
  /**
   * Takes the database as a parameter so onUpgrade can call it with the handle the framework
   * passes in, before db is set.
   */
  public final void deleteAllPoints(final SQLiteDatabase sqLiteDatabase)
  {
    try
    {
      sqLiteDatabase.execSQL("DELETE FROM points");
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in deleteOldPointsForKvb");
    }
  }
  
  /**
   * Uses the db field without fetching a handle, so the caller must assign db first, as
   * deleteTarif does. The table name is concatenated into the statement.
   */
  public final void clearTarifXmlData(final String tableName, final int idKvp)
  {
    final String sql = "UPDATE " + tableName + " SET xml_data=\"\" WHERE id_kvp = "
      + idKvp;
    try
    {
      db.execSQL(sql);
    }
    catch (final SQLException ex)
    {
      LogHelper.logErrorException("DBHandler", "SQLException in deleteTarifData (table="
        + tableName + "). ", ex);
    }
    
  }
  
  // Berechtigung
  public boolean storeBerechtigung(final PurchasedSection berechtigung)
  {
    // Finds an existing row by ticketId and rewrites every column with UPDATE, or inserts a new
    // row when none matches. Values are placed inside double quotes, except beschreibung in the
    // INSERT, which uses single quotes. Integer columns such as user and komfort receive quoted
    // text, which SQLite's integer affinity stores as a number when the text is numeric. Returns
    // true once either statement runs without an SQLException, so an update also yields true.
    LogHelper.logInfo("DBHandler", "Store Berechtigung: " + berechtigung.toString());
    db = getWritableDatabase();
    
    String sql = "SELECT ticketId FROM berechtigung WHERE ticketId = \"" + berechtigung.getTicketId() + "\"";
    
    final Cursor cursor = db.rawQuery(sql, null);
    boolean created = false;

    if (cursor.moveToFirst())
    {
      sql = " UPDATE berechtigung SET id_kvp = " + berechtigung.getIdKvp()
        + ", id_pv = " + berechtigung.getIdPv() + ", sicherheitsMerkmal = \""
        + berechtigung.getSicherheitsMerkmal() + "\", preis = \""
        + berechtigung.getPreis() + "\", beschreibung = \""
        + berechtigung.getBeschreibung() + "\", barcode = \""
        + berechtigung.getBarcode() + "\", gueltigBeginn = \""
        + berechtigung.getGueltigBeginn() + "\", gueltigEnde = \""
        + berechtigung.getGueltigEnde() + "\", stornoEnde = \""
        + berechtigung.getStornoEnde() + "\", favorit = \""
        + berechtigung.getFavorit() + "\", tarifinfo = \""
        + berechtigung.getTarifinfo() + "\", logo = \""
        + berechtigung.getLogo() + "\", credentials01 = \""
        + berechtigung.getCredentials01() + "\", credentials02 = \""
        + berechtigung.getCredentials02() + "\", credentials03 = \""
        + berechtigung.getCredentials03() + "\", kontrolGrafik = \""
        + berechtigung.getKontrolGrafik() + "\", external = \""
        + berechtigung.getExternal() + "\""
        + ", status = \""
        + berechtigung.getStatus() + "\""
        + ", user = \""
        + berechtigung.getUser() + "\""
        + ", komfort = \""
        + berechtigung.getKomfort() + "\""
        + ", quality = \""
        + berechtigung.getQuality() + "\""
        + ", area = \""
        + berechtigung.getArea() + "\""
        + ", time = \""
        + berechtigung.getTime() + "\""
        + ", ident = \""
        + berechtigung.getIdent() + "\""
        + ", fromValue = \""
        + berechtigung.getFromValue() + "\""
        + ", fromHstId = \""
        + berechtigung.getFromHstId() + "\""
        + ", needFromTo = \""
        + berechtigung.getNeedFromTo() + "\""
        + ", fromHst = \""
        + berechtigung.getFromHst() + "\""
        + ", kontrollmedium = \""
        + berechtigung.getKontrollmedium() + "\""
        + ", startZoneId = \""
        + berechtigung.getStartZoneId() + "\""
        + ", zielZoneId = \""
        + berechtigung.getZielZoneId() + "\""
        + ", secureImage = \""
        + berechtigung.getSecureImage() + "\""
        + ", raumnummer = \""
        + berechtigung.getRaumnummer() + "\""
        + ", nutzerName = \""
        + berechtigung.getNutzerName() + "\""
        + ", nutzerBirthday = \""
        + berechtigung.getNutzerBirthday() + "\""
        + ", nutzerMedia = \""
        + berechtigung.getNutzerMedia() + "\""
        + ", kaufZeitpunkt = \""
        + berechtigung.getKaufZeitpunkt()
        + "\" WHERE ticketId = \"" + berechtigung.getTicketId() + "\"";
      
    }
    else
    {
      sql = "INSERT INTO berechtigung(id_kvp, id_pv, ticketId, sicherheitsMerkmal, beschreibung, preis, barcode, gueltigBeginn, gueltigEnde, stornoEnde, favorit, tarifinfo, logo, credentials01, credentials02, credentials03, kontrolGrafik, external, status, user, komfort, quality, area, time, ident, fromValue, fromHstId, needFromTo, fromHst, kontrollmedium, startZoneId, zielZoneId, secureImage, raumnummer, nutzerName, nutzerBirthday, nutzerMedia, kaufZeitpunkt) VALUES (" + berechtigung.getIdKvp() + ", " + berechtigung.getIdPv() + ", \"" + berechtigung.getTicketId() + "\", \"" + berechtigung.getSicherheitsMerkmal() + "\", '" + berechtigung.getBeschreibung() + "', \"" + berechtigung.getPreis() + "\", \"" + berechtigung.getBarcode() + "\", \"" + berechtigung.getGueltigBeginn() + "\", \"" + berechtigung.getGueltigEnde() + "\", \"" + berechtigung.getStornoEnde() + "\", \"" + berechtigung.getFavorit() + "\", \"" + berechtigung.getTarifinfo() + "\", \"" + berechtigung.getLogo() + "\", \"" + berechtigung.getCredentials01() + "\", \"" + berechtigung.getCredentials02() + "\", \"" + berechtigung.getCredentials03() + "\", \"" + berechtigung.getKontrolGrafik() + "\", \"" + berechtigung.getExternal() + "\", \"" + berechtigung.getStatus() + "\", \"" + berechtigung.getUser() + "\", \"" + berechtigung.getKomfort() + "\", \"" + berechtigung.getQuality() + "\", \"" + berechtigung.getArea() + "\", \"" + berechtigung.getTime() + "\", \"" + berechtigung.getIdent() + "\", \"" + berechtigung.getFromValue() + "\", \"" + berechtigung.getFromHstId() + "\", \"" + berechtigung.getNeedFromTo() + "\", \"" + berechtigung.getFromHst() + "\", \"" + berechtigung.getKontrollmedium() + "\", \"" + berechtigung.getStartZoneId() + "\", \"" + berechtigung.getZielZoneId() + "\", \"" + berechtigung.getSecureImage() + "\", \"" + berechtigung.getRaumnummer() + "\", \"" + berechtigung.getNutzerName() + "\", \"" + berechtigung.getNutzerBirthday() + "\", \"" + berechtigung.getNutzerMedia() + "\", \"" + berechtigung.getKaufZeitpunkt() + "\")";
    }
    
    try{
      db.execSQL(sql);
      created = true;
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in storeBerechtigung");
    }

    cursor.close();
    
    return created;
  }
  
  /**
   * Compares the stored tickets with the given map of ticketId to status. Returns true only when
   * both hold the same ids with equal status strings. Example: stored {A: 1, B: 2} against given
   * {A: 1, B: 3} fails on B and returns false. Rows sharing a ticketId collapse into one map
   * entry. An empty table and an empty map match. A stored row that reports isInvalid, or any
   * exception such as a null stored status reaching equals, returns false.
   */
  public boolean matchesBerechtigungen(final Map<String, String> berechtigungen)
  {
    final Map<String, String> berechtigungenTicketIds = new HashMap<String, String>();
    
    db = getReadableDatabase();
    Cursor cursor = null;
    
    try
    {

      cursor = db.rawQuery("SELECT * FROM berechtigung", null);
      while (cursor.moveToNext())
      {

        PurchasedSection purchasedSection = new PurchasedSection(cursor);

        if(purchasedSection.isInvalid()){
          cursor.close();
          return false;
        }
        
        berechtigungenTicketIds.put(purchasedSection.getTicketId(), purchasedSection.getStatus());
      }
      
      cursor.close();
      
      // Equal sizes plus every stored id being present in the given map means the key sets are
      // identical, so the given map holds no extra ids.
      if (berechtigungenTicketIds.size() != berechtigungen.size())
      {

        return false;
      }
      
      for (String ticketId : berechtigungenTicketIds.keySet())
      {
        if (!berechtigungen.containsKey(ticketId))
        {

          return false;
        }
        
        if (!berechtigungenTicketIds.get(ticketId).equals(berechtigungen.get(ticketId)))
        {

          return false;
        }
      }
      
      return true;
    }
    catch (Exception ex)
    {
      LogHelper.logError("DBHandler", "Exception caught!");
      if (cursor != null)
      {
        cursor.close();
      }

      return false;
    }
  }
  
  public void deleteBerechtigung(final String ticketId)
  {
    db = getWritableDatabase();
    final String sql = "DELETE FROM berechtigung WHERE ticketId = \"" + ticketId + "\"";
    
    try
    {
      db.execSQL(sql);
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in deleteBerechtigung");
    }
  }
  
  public void deleteAllBerechtigungen()
  {
    db = getWritableDatabase();
    try
    {
      db.execSQL("DELETE FROM berechtigung");
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in deleteBerechtigung");
    }
  }
  
  /**
   * Keeps the row but empties its barcode. The row then drops out of getBerechtigungIds,
   * getBerechtigungTicketIds and deleteExpiredTickets, and moves to the second half of
   * getAllBerechtigungen.
   */
  public void clearBarcode(final String ticketId)
  {
    db = getWritableDatabase();
    final String sql = "UPDATE berechtigung SET barcode = \"\" WHERE ticketId = \""
      + ticketId + "\"";
    try
    {
      db.execSQL(sql);
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in storePoint");
    }
  }
  
  /**
   * barcode > "" keeps rows whose barcode is non-empty text; rows with a NULL barcode are excluded
   * as well, since the comparison yields NULL for them.
   */
  public Vector<Integer> getBerechtigungIds()
  {
    final Vector<Integer> ids = new Vector<Integer>();
    
    db = getReadableDatabase();
    
    final Cursor cursor = db
      .rawQuery(
        "SELECT * FROM berechtigung WHERE barcode > \"\" ORDER BY gueltigBeginn ASC",
        null);
    
    if (cursor.moveToFirst())
    {
      do
      {
        ids.add(cursor.getInt(cursor.getColumnIndex("id")));
      }
      while (cursor.moveToNext());
    }
    
    cursor.close();
    
    return ids;
  }
  
  public Vector<String> getBerechtigungTicketIds()
  {
    final Vector<String> ticketIds = new Vector<String>();
    
    db = getReadableDatabase();
    
    final Cursor cursor = db
      .rawQuery(
        "SELECT * FROM berechtigung WHERE barcode > \"\" ORDER BY gueltigBeginn ASC",
        null);
    
    if (cursor.moveToFirst())
    {
      do
      {
        ticketIds.add(cursor.getString(cursor.getColumnIndex("ticketId")));
      }
      while (cursor.moveToNext());
    }
    
    cursor.close();
    
    return ticketIds;
  }
  
  /**
   * Reads the rows whose beschreibung contains the two literal markers in that order, newest
   * purchase first. A row is kept only if no already-kept row reports isDuplicateOf for it, so
   * within a group of duplicates the one with the latest kaufZeitpunkt survives.
   */
  public Collection<PurchasedSection> getUniqueBerechtigungen(){
    Collection<PurchasedSection> coll = new Vector<PurchasedSection>();

    db = getReadableDatabase();
    final Cursor cursor = db.rawQuery("SELECT * FROM berechtigung" + " WHERE beschreibung" + " LIKE \"%#21%#22%\" ORDER BY kaufZeitpunkt DESC", null);

    while (cursor.moveToNext()){
      PurchasedSection purchasedSection = new PurchasedSection(cursor);
      boolean add = true;
      for (PurchasedSection ps : coll){
        if (ps.isDuplicateOf(purchasedSection)){
          add = false;
        }
      }
      if (add){
        coll.add(purchasedSection);
      }
    }

    cursor.close();

    return coll;
  }

  /**
   * Two passes: tickets with a barcode come first, newest purchase first, then tickets whose
   * barcode equals the empty string, in the same order. Rows with a NULL barcode satisfy neither
   * condition and are not returned.
   */
  public Collection<PurchasedSection> getAllBerechtigungen()
  {
    Collection<PurchasedSection> coll = new Vector<PurchasedSection>();
    
    db = getReadableDatabase();
    
    Cursor cursor = db.rawQuery(
      "SELECT * FROM berechtigung WHERE barcode != \"\"" + " ORDER BY kaufZeitpunkt DESC", null);
    
    while (cursor.moveToNext())
    {
      coll.add(new PurchasedSection(cursor));
    }
    
    cursor.close();
    
    cursor = db.rawQuery("SELECT * FROM berechtigung WHERE barcode LIKE \"\""
      + " ORDER BY kaufZeitpunkt DESC", null);
    
    while (cursor.moveToNext())
    {
      coll.add(new PurchasedSection(cursor));
    }
    
    cursor.close();
    return coll;
  }
  
  /**
   * Returns the first row with this ticketId, or null when none exists.
   */
  public PurchasedSection getBerechtigungByTicketId(final String ticketId)
  {
    db = getReadableDatabase();
    
    PurchasedSection purchasedSection = null;
    
    final String sql = "SELECT * FROM berechtigung WHERE ticketId = \"" + ticketId
      + "\"";
    final Cursor cursor = db.rawQuery(sql, null);
    
    if (cursor.moveToFirst())
    {
      purchasedSection = new PurchasedSection(cursor);
    }
    
    cursor.close();
    
    return purchasedSection;
  }
  
  // Mitteilung
  public void insertMitteilung(final Message mitteilung)
  {
    // Inserts the message as unread with gelesen 0, storing mdate as epoch milliseconds. The id
    // comes from AUTOINCREMENT and is not read back here. Title and text are quoted by
    // sqlEscapeString.
    db = getWritableDatabase();
    
    final String sql = "INSERT INTO mitteilung(title, msg, mdate, gelesen) VALUES ("
      + DatabaseUtils.sqlEscapeString(mitteilung.getTitle())
      + ","
      + DatabaseUtils.sqlEscapeString(mitteilung.getMsg())
      + "," + mitteilung.getMdate().getTime() + ", 0)";
    try
    {
      db.execSQL(sql);
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in insertMitteilung");
    }
  }
  
  /**
   * Returns true whenever the statement runs, even if no row had this id.
   */
  public boolean deleteMitteilung(final Message mitteilung)
  {
    db = getWritableDatabase();
    final String sql = "DELETE FROM mitteilung WHERE id=" + mitteilung.getId();
    
    try
    {
      db.execSQL(sql);
      return true;
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in deleteMitteilung");
      return false;
    }
  }
  
  /**
   * Writes the message's current isGelesen flag as 1 or 0; it does not toggle the stored value.
   */
  public boolean updateMitteilungRead(final Message mitteilung)
  {
    db = getWritableDatabase();
    final String sql = "UPDATE mitteilung SET gelesen = "
      + (mitteilung.isGelesen() ? 1 : 0) + " WHERE id = " + mitteilung.getId();
    
    try
    {
      db.execSQL(sql);
      return true;
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in updateMitteilung");
      return false;
    }
  }
  
  public Collection<Message> getMitteilungen()
  {
    return getMitteilungenFiltered(false);
  }
  
  /**
   * Newest first by mdate. With onlyUnread, rows with gelesen 0 are kept, which are the ones
   * insertMitteilung creates before any updateMitteilungRead.
   */
  public Collection<Message> getMitteilungenFiltered(final boolean onlyUnread)
  {
    final Collection<Message> coll = new Vector<Message>();
    
    db = getReadableDatabase();
    String sql = "SELECT * FROM mitteilung";
    
    if (onlyUnread)
    {
      sql += " WHERE gelesen =0";
    }
    
    sql += " ORDER BY mdate DESC";
    
    final Cursor cursor = db.rawQuery(sql, null);
    
    while (cursor.moveToNext())
    {
      coll.add(new Message(cursor));
    }
    
    cursor.close();
          
    return coll;
  }
  
  // Config
  public String getConfigItem(final String name)
  {
    // Returns the value of the last row the query yields for this name, or the empty string when
    // the name is absent, because result starts empty and is overwritten on every row. A missing
    // item and an empty value therefore look the same, and hasValidUid relies on that.
    db = getReadableDatabase();
    
    final String sql = "SELECT * FROM config WHERE name=\"" + name + "\"";
    String result = "";
    final Cursor cursor = db.rawQuery(sql, null);
    
    if (cursor.moveToFirst())
    {
      do
      {
        result = cursor.getString(cursor.getColumnIndex("value"));
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    
    return result;
  }
  
  /**
   * Upserts by name. The row count of the SELECT chooses INSERT or UPDATE, and the UPDATE changes
   * every row that carries the name. Name and value are placed inside double quotes.
   */
  public void setConfigItem(final String name, final String value)
  {
    db = getWritableDatabase();
    
    final String sql = "SELECT * FROM config WHERE name=\"" + name + "\"";
    String sqlInsert = sql;
    final Cursor cursor = db.rawQuery(sql, null);
    
    if (cursor.getCount() < 1)
    {
      sqlInsert = "INSERT INTO config(name, value) VALUES (\"" + name + "\", \""
        + value + "\")";
    }
    else
    {
      sqlInsert = "UPDATE config SET value =\"" + value + "\" WHERE name = \"" + name
        + "\"";
    }
    
    try
    {
      db.execSQL(sqlInsert);
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in setConfigItem");
    }
    
    cursor.close();
  }
  
  /**
   * False both when uid was never stored and after resetUserConfig has set it to the empty string.
   */
  public boolean hasValidUid()
  {
    return StringUtils.isNotBlank(getConfigItem("uid"));
  }
  
  /**
   * Goes through getInstance(context) rather than this object, so the writes land on the shared
   * helper. agbs is set to "0" rather than to the empty string.
   */
  public void resetUserConfig()
  {
    getInstance(context).setConfigItem("uid", "");
    getInstance(context).setConfigItem("key", "");
    getInstance(context).setConfigItem("pkvp", "");
    getInstance(context).setConfigItem("agbs", "0");
  }
  
  // Auskunftanfrage
  public void storeAuskunftAnfrage(final Inquiry anfrage)
  {
    // Deletes an identical row first, so the inquiry is stored once and receives a new, higher id.
    // That puts it at the top of getAuskunftAnfragen, which orders by id descending. The handle is
    // closed at the end, and the next getWritableDatabase call reopens it.
    deleteAuskunftAnfrage(anfrage);
    db = getWritableDatabase();
    
    final String sql = "INSERT INTO auskunftanfrage(id_kvp, typ, xml_data) VALUES ("
      + anfrage.getIdKvp() + "," + anfrage.getTyp() + ","
      + DatabaseUtils.sqlEscapeString(anfrage.getXmlData()) + ")";
    
    try
    {
      db.execSQL(sql);
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in storeAuskunftAnfrage");
    }
    
    db.close();
  }
  
  public void deleteAuskunftAnfrage(final Inquiry anfrage)
  {
    db = getWritableDatabase();
    final String sql = "DELETE FROM auskunftanfrage WHERE id_kvp=" + anfrage.getIdKvp()
      + " AND typ=" + anfrage.getTyp() + " AND xml_data="
      + DatabaseUtils.sqlEscapeString(anfrage.getXmlData());
    // Not wrapped in a try, so an SQLException here reaches the caller, including
    // storeAuskunftAnfrage, before its insert runs.
    db.execSQL(sql);
    db.close();
  }
  
  /**
   * Newest first by id, filtered on both tariff and type.
   */
  public Collection<Inquiry> getAuskunftAnfragen(final int idKvp, final int typ)
  {
    final Collection<Inquiry> anfragen = new Vector<Inquiry>();
    
    db = getReadableDatabase();
    final String sql = "SELECT * FROM auskunftanfrage WHERE id_kvp=" + idKvp
      + " AND typ=" + typ + " ORDER BY id desc";
    final Cursor cursor = db.rawQuery(sql, null);
    
    while (cursor.moveToNext())
    {
      anfragen.add(new Inquiry(cursor));
    }
    
    cursor.close();
    
    return anfragen;
  }
  
  // Word list functions
  public String findWortlistEntry(final int id, final String ext,
                                  final String compText)
  {
    // The table name is id followed by ext; for example, id 7 with ext x gives the table 7x. Both
    // sides are upper-cased, so the match ignores case, and the stored spelling is returned. The
    // result is the empty string when the table is missing or nothing matches, and a null compText
    // is searched as the text null through String.valueOf.
    db = getReadableDatabase();
    final String table = id + ext;
    String result = "";
    
    if (tableExists(db, table))
    {
      final String sql = "SELECT * FROM  \"" + table
        + "\" WHERE UPPER(name) = UPPER(" + DatabaseUtils.sqlEscapeString(String.valueOf(compText)) + ")";
      
      final Cursor cursor = db.rawQuery(sql, null);
      
      if (cursor.moveToFirst())
      {
        result = cursor.getString(cursor.getColumnIndex("name"));
      }
      
      cursor.close();
    }
    
    return result;
  }
  
  /**
   * name is UNIQUE, so inserting a name that is already present throws SQLException; the storing
   * methods catch and log it.
   */
  public void createWortlistTable(final String table)
  {
    db = getWritableDatabase();
    
    final String sql = "CREATE TABLE IF NOT EXISTS \"" + table
      + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT, name varchar(100) UNIQUE)";
    
    db.execSQL(sql);
  }
  
  /**
   * Creates the table on demand, then adds the name only when the lookup finds no exact match.
   * Otherwise sqlInsert keeps the SELECT text, so no row is added. The name is passed as a bound
   * argument rather than concatenated.
   */
  public void storeWortlistEntry(final String table, final String name)
  {
    db = getReadableDatabase();
    
    if (!tableExists(db, table))
    {
      createWortlistTable(table);
    }
    
    db = getWritableDatabase();
    
    String sql = "SELECT * FROM \"" + table + "\" WHERE name = ?";
    
    String sqlInsert = sql;
    final Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(name)});
    
    if (cursor.getCount() < 1)
    {
      sqlInsert = "INSERT INTO  \"" + table + "\" (name) VALUES (?)";
    }
    
    try
    {
      db.execSQL(sqlInsert, new Object[] {String.valueOf(name)});
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in storeWortlistEntry");
    }
    
    cursor.close();
  }
  
  /**
   * Runs every insert in one transaction. A name rejected by the UNIQUE constraint is logged and
   * skipped while the rest still commit. Unlike storeWortlistEntry, the table must already exist.
   */
  public void storeWortlistEntries(final String table, final Vector<String> names)
  {
    db = getWritableDatabase();

    String sqlInsert;
    final Iterator<String> iter = names.iterator();

    db.beginTransaction();
    
    while (iter.hasNext())
    {
      sqlInsert = "INSERT INTO  \"" + table + "\" (name) VALUES (?)";

      try
      {
        db.execSQL(sqlInsert, new Object[] {iter.next()});
      }
      catch (final SQLException ex)
      {
        LogHelper.logError("DBHandler", "SQLException in storeWortlistEntry");
      }
    }

    db.setTransactionSuccessful();
    db.endTransaction();
  }
  
  /**
   * Returns null when the table is missing but an empty list when the table exists with no rows,
   * so callers can tell whether a word list was ever stored.
   */
  public List<String> getWortlist(final int id, final String ext)
  {
    db = getReadableDatabase();
    
    final String table = id + ext;
    
    if (tableExists(db, table))
    {
      final List<String> tlist = new Vector<String>();
      
      final String sql = "SELECT * FROM  \"" + table + "\"";
      final Cursor cursor = db.rawQuery(sql, null);
      
      if (cursor.moveToFirst())
      {
        do
        {
          tlist.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        while (cursor.moveToNext());
      }
      
      cursor.close();
      
      return tlist;
    }
    else
    {
      return null;
    }
  }
  
  // Docs functions
  public void storeDocument(final Document document, final boolean updateExisting)
  {
    // The row is identified by kvp, docname and doctype, and the date is stored as text from
    // DateFormatter.formatDate. Without a match it inserts. With a match it updates docdate only
    // when updateExisting is true; otherwise sqlInsert stays empty, and the isNotBlank check skips
    // execution.
    db = getWritableDatabase();
    
    String sqlInsert = "";

    final Calendar cal = Calendar.getInstance();
    cal.setTime(document.getDocdate());
    final String docdate = DateFormatter.formatDate(cal);
    db = getWritableDatabase();
    
    final String sql = "SELECT * FROM docs WHERE kvp = " + document.getKvp()
      + " AND docname =\"" + document.getDocname() + "\" AND doctype =\""
      + document.getDoctype() + "\"";
    
    final Cursor cursor = db.rawQuery(sql, null);
    
    if (cursor.getCount() < 1)
    {
      sqlInsert = "INSERT INTO docs(kvp, docname, doctype, docdate) VALUES ("
        + document.getKvp() + ","
        + DatabaseUtils.sqlEscapeString(document.getDocname()) + ","
        + DatabaseUtils.sqlEscapeString(document.getDoctype()) + ","
        + DatabaseUtils.sqlEscapeString(docdate) + ")";
    }
    else
    {
      if(updateExisting) {
        sqlInsert = "UPDATE docs SET " + "docdate = \"" + docdate + "\""
                + " WHERE kvp = " + document.getKvp() + " AND docname =\""
                + document.getDocname() + "\" AND doctype =\"" + document.getDoctype()
                + "\"";
      }
    }
    cursor.close();
    
    try
    {
      if(StringUtils.isNotBlank(sqlInsert)) {
        db.execSQL(sqlInsert);
      }
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in insertPlan");
    }
  }
  
  /**
   * Removes only the docs row by id; the document's file is not deleted here.
   */
  public void deleteDocument(final Document document)
  {
    db = getWritableDatabase();
    
    final String sql = "DELETE FROM docs WHERE id = " + document.getId();
    
    try
    {
      db.execSQL(sql);
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in deletePlan");
    }
  }
  
  /**
   * Reconciles the stored documents of a tariff with a fresh list matched by name and type. With
   * nothing stored, each new document saves itself. Otherwise a stored document whose counterpart
   * has a later date is set inactive, and a stored one missing from the new list is set active.
   * New rows are added only when the new list is longer. Example: stored {A, B} and new {A, B, C}
   * stores all three with updateExisting false, so only C is inserted.
   */
  public void syncDocuments(final int idKvp, final Collection<Document> documents)
  {
    final Vector<Document> vDocuments = getDocumentsForKvp(idKvp);
    
    if (vDocuments.size() == 0)
    {
      for (final Document document : documents)
      {
        document.save();
      }
      return;
    }

    boolean found = false;
    
    for (final Document oldDoc : vDocuments)
    {
      found = false;
      
      for (final Document newDoc : documents)
      {
        if ((oldDoc.getDocname().compareTo(newDoc.getDocname()) == 0)
          && (oldDoc.getDoctype().compareTo(newDoc.getDoctype()) == 0))
        {
          found = true;
          if ((oldDoc.getDocdate().getTime() < newDoc.getDocdate().getTime()))
          {
            oldDoc.setActive(false);
          }
          break;
        }
      }
      
      if (!found)
      {
        oldDoc.setActive(true);
      }
    }
    
    // The stored count comes from getDocumentsForKvp, which leaves out names starting with 00, so
    // such rows do not count toward this comparison.
    if (vDocuments.size() < documents.size())
    {
      for (final Document doc : documents)
      {
        storeDocument(doc, false);
      }
    }
  }
  
  /**
   * Rows whose docname starts with 00 are read but not returned.
   */
  public Vector<Document> getDocumentsForKvp(final int idKvp)
  {
    final Vector<Document> coll = new Vector<Document>();
    
    db = getReadableDatabase();
    
    // Documents are ordered by ascending document name.
    final String sql = "SELECT * FROM docs WHERE kvp=" + idKvp + " ORDER BY docname asc";
    final Cursor cursor = db.rawQuery(sql, null);
    
    while (cursor.moveToNext())
    {
      Document doc = new Document(cursor);
      if (!doc.getDocname().startsWith("00")){
        coll.add(doc);
      }

    }
    
    cursor.close();
    
    return coll;
  }
  
  // Favoriten
  public boolean storeFavorit(final Favorite f)
  {
    // Finds an existing row by id, or, when the id is -1, by name, tariff and type, adding
    // xml_data for type 1. A match is updated in place by its stored id. Otherwise the Favorite
    // builds its own INSERT. Returns true only when a new row was inserted; an update or an
    // SQLException returns false. Example: a type 2 favorite named Home for tariff 5 that is
    // already stored is updated, and the method returns false.
    db = getWritableDatabase();
    
    String sql = "SELECT id FROM favoriten WHERE id = " + f.getId();
    String[] args = null;
    
    if (f.getId() == -1)
    {
      switch (f.getTyp())
      {
        case 1:
          sql = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + f.getIdKvp()
            + " AND typ = " + f.getTyp() + " AND xml_data = ?";
          args = new String[] {String.valueOf(f.getDispName()), String.valueOf(f.getXmlData())};
          break;
        case 4:
        case 2:
          sql = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + f.getIdKvp()
            + " AND typ = " + f.getTyp();
          args = new String[] {String.valueOf(f.getDispName())};
          break;
      }
    }
    
    // args stays null for the id lookup and for types other than 1, 2 and 4, so those queries
    // carry no bound parameters. With id -1 and such a type, they look for id -1, which
    // AUTOINCREMENT never assigns, so the favorite is inserted.
    final Cursor cursor = db.rawQuery(sql, args);
    String sqlInsert = sql;
    boolean created = true;
    
    if (cursor.moveToFirst())
    {
      final int id = cursor.getInt(cursor.getColumnIndex("id"));
      
      sqlInsert = "UPDATE favoriten SET " + "xml_data = "
        + DatabaseUtils.sqlEscapeString(f.getXmlData()) + ", " + "beschreibung = "
        + DatabaseUtils.sqlEscapeString(f.getBeschreibung()) + ", " + "ver = "
        + DatabaseUtils.sqlEscapeString(f.getVer()) + ", " + "id_kvp = "
        + f.getIdKvp() + ", " + "typ = " + f.getTyp() + ", disp_name = "
        + DatabaseUtils.sqlEscapeString(f.getDispName()) + ", " + "date_creation = "
        + f.getDateCreation() + " WHERE id = " + id;
      created = false;
    }
    else
    {
      sqlInsert = f.toInsertSql("favoriten");
    }
    
    try
    {
      db.execSQL(sqlInsert);
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in storeFavorit");
      created = false;
    }
    
    cursor.close();
    
    return created;
  }
  
  public void deleteFavorit(final Favorite f)
  {
    deleteFavoritById(f.getId());
  }
  
  public boolean deleteFavoritById(final int id)
  {
    db = getWritableDatabase();
    final String sql = "DELETE FROM favoriten WHERE id=" + id;
    
    boolean deleted;
    
    try
    {
      db.execSQL(sql);
      deleted = true;
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in deleteFavorit");
      deleted = false;
    }
    
    return deleted;
  }
  
  public boolean hasFavorit(final Favorite f)
  {
    return findFavoritId(f) != -1;
  }
  
  /**
   * Uses the same lookup as storeFavorit and returns the matching row's id, or -1 when there is
   * none, which hasFavorit turns into a boolean.
   */
  public int findFavoritId(final Favorite f)
  {
    db = getWritableDatabase();
    
    String sql = "SELECT id FROM favoriten WHERE id = " + f.getId();
    String[] args = null;
    
    if (f.getId() == -1)
    {
      switch (f.getTyp())
      {
        case 1:
          sql = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + f.getIdKvp()
            + " AND typ = " + f.getTyp() + " AND xml_data = ?";
          args = new String[] {String.valueOf(f.getDispName()), String.valueOf(f.getXmlData())};
          break;
        case 4:
        case 2:
          sql = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + f.getIdKvp()
            + " AND typ = " + f.getTyp();
          args = new String[] {String.valueOf(f.getDispName())};
          break;
      }
    }
    
    final Cursor cursor = db.rawQuery(sql, args);
    
    final int id = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("id")) : -1;
    
    cursor.close();
    
    return id;
  }
  
  public Collection<Favorite> getAllFavorites()
  {
    return getFavorites("");
  }
  
  public Collection<Favorite> getFavoritesByName()
  {
    return getFavorites("disp_name ASC");
  }
  
  public Collection<Favorite> getFavoritesByDateCreation()
  {
    return getFavorites("date_creation DESC");
  }
  
  public Collection<Favorite> getFavoritesSortedByTyp()
  {
    return getFavorites("typ ,disp_name ASC");
  }
  
  /**
   * sortBy is appended after ORDER BY as given. An empty value leaves the rows in the order SQLite
   * returns them, which is what getAllFavorites and the reordering methods below use.
   */
  public Collection<Favorite> getFavorites(final String sortBy)
  {
    final Collection<Favorite> coll = new Vector<Favorite>();
    
    db = getReadableDatabase();
    
    String sql = "SELECT * FROM favoriten";
    
    if (!TextUtils.isEmpty(sortBy))
    {
      sql += " ORDER BY " + sortBy;
    }
    
    final Cursor cursor = db.rawQuery(sql, null);
    while (cursor.moveToNext())
    {
      coll.add(new Favorite(cursor));
    }
    
    cursor.close();
    
    return coll;
  }
  
  public Favorite getFavoritById(final int id)
  {
    Favorite favorit = null;
    
    db = getReadableDatabase();
    
    final String sql = "SELECT * FROM favoriten WHERE id = " + id;
    final Cursor cursor = db.rawQuery(sql, null);
    
    if (cursor.moveToFirst())
    {
      favorit = new Favorite(cursor);
    }
    
    cursor.close();
    
    return favorit;
  }
  
  /**
   * Swaps f's contents with the first favorite, in storage order, whose id is larger than f's. The
   * ids stay and the contents move, which moves f one place later in id order. Nothing happens
   * when no larger id exists.
   */
  public void insertFavorit(final Favorite f)
  {
    final Collection<Favorite> favorits = getAllFavorites();
    Favorite last = null;
    
    for (final Favorite favorit : favorits)
    {
      if (favorit.getId() > f.getId())
      {
        last = favorit;
        break;
      }
    }
    
    if (last != null)
    {
      swapFavorits(last, f);
    }
  }
  
  /**
   * Picks the favorite with the largest id below f's and swaps their contents, moving f one place
   * earlier. Example: ids 3, 5 and 8 with f at 8 select 5. When f holds the smallest id, the first
   * row is chosen, which is f's own row, and the swap leaves the contents as they were. At least
   * one stored favorite is expected, since last is passed on to swapFavorits.
   */
  public void sortFavorit(final Favorite f)
  {
    final Collection<Favorite> favorits = getAllFavorites();
    Favorite last = null;
    
    for (final Favorite favorit : favorits)
    {
      if (last == null)
      {
        last = favorit;
      }
      
      if ((favorit.getId() > last.getId()) && (favorit.getId() < f.getId()))
      {
        last = favorit;
      }
    }
    
    swapFavorits(last, f);
  }
  
  public void deleteFavoritesForKvp(final int kvp)
  {
    db = getWritableDatabase();
    
    final String sql = "DELETE FROM favoriten WHERE id_kvp = " + kvp;

    try
    {
      db.execSQL(sql);
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in deleteFavorits");
    }
  }

  // Points functions
  public void storePoint(final Point pkt)
  {
    // Adds the point only when no row has the same ort, point, id_pv, ptyp and usage. An existing
    // match is left as it is, and its dtime is not refreshed. The INSERT formats values through
    // SqlValue.toSqlValue, while the duplicate lookup wraps text in double quotes.
    db = getWritableDatabase();
    
    final String querySelect = "SELECT id FROM points WHERE ort = \"" + pkt.getOrtText()
      + "\" AND point = \"" + pkt.getPointText() + "\" AND id_pv = " + pkt.getPV()
      + " AND ptyp =\"" + pkt.getTyp() + "\" AND usage = " + pkt.getUsage();
    
    final Cursor cursor = db.rawQuery(querySelect, null);
    String sql = querySelect;
    
    if (cursor.getCount() < 1)
    {
      sql = "INSERT INTO points(id_pv, ort, point, ptyp, nr, extid, usage, haltestelleText, haltestelleId, ortHaltestelleText, ortHaltestelleId, ortHstVon, ortHstNach, strasseHausnummerText, strasseHausnummerId, ortStrasseHausnummerText, ortStrasseHausnummerId, adresseText, adresseId, ortAdresseVon, ortAdresseNach, poiText, poiId, ortPoiText, ortPoiId, ortPoiVon, ortPoiNach, datumZeit, datumZeitSoll, platform, ipsConnectionId, dtime) VALUES (" + pkt.getPV() + ", " + SqlValue.toSqlValue(pkt.getOrtText()) + ", " + SqlValue.toSqlValue(pkt.getPointText()) + ", " + pkt.getTyp() + ", " + SqlValue.toSqlValue(pkt.getUniversalTyp()) + ", " + SqlValue.toSqlValue(pkt.getExtId()) + ", " + pkt.getUsage() + ", " + SqlValue.toSqlValue(pkt.getFirstHaltestelleText()) + ", " + SqlValue.toSqlValue(pkt.getFirstHaltestelleId()) + ", " + SqlValue.toSqlValue(pkt.getFirstOrtHaltestelleText()) + ", " + SqlValue.toSqlValue(pkt.getFirstOrtHaltestelleId()) + ", " + SqlValue.toSqlValue(pkt.getOrtHstVon()) + ", " + SqlValue.toSqlValue(pkt.getOrtHstNach()) + ", " + SqlValue.toSqlValue(pkt.getFirstStrasseHausnummerText()) + ", " + SqlValue.toSqlValue(pkt.getFirstStrasseHausnummerId()) + ", " + SqlValue.toSqlValue(pkt.getFirstOrtStrasseHausnummerText()) + ", " + SqlValue.toSqlValue(pkt.getFirstOrtStrasseHausnummerId()) + ", " + SqlValue.toSqlValue(pkt.getAdresseText()) + ", " + SqlValue.toSqlValue(pkt.getAdresseId()) + ", " + SqlValue.toSqlValue(pkt.getOrtAdresseVon()) + ", " + SqlValue.toSqlValue(pkt.getOrtAdresseNach()) + ", " + SqlValue.toSqlValue(pkt.getPoiText()) + ", " + SqlValue.toSqlValue(pkt.getPoiId()) + ", " + SqlValue.toSqlValue(pkt.getOrtPoiText()) + ", " + SqlValue.toSqlValue(pkt.getOrtPoiId()) + ", " + SqlValue.toSqlValue(pkt.getOrtPoiVon()) + ", " + SqlValue.toSqlValue(pkt.getOrtPoiNach()) + ", " + SqlValue.toSqlValue(pkt.getDatumZeit()) + ", " + SqlValue.toSqlValue(pkt.getDatumZeitSoll()) + ", " + SqlValue.toSqlValue(pkt.getPlatform()) + ", " + SqlValue.toSqlValue(pkt.getIpsConnectionId()) + ", " + new Date().getTime() + ")";
      try
      {
        db.execSQL(sql);
      }
      catch (final SQLException ex)
      {
        LogHelper.logError("DBHandler", "SQLException in storePoint");
      }
    }
    
    cursor.close();
  }
  
  /**
   * Exchanges every content field but keeps both ids, then saves both objects. When both carry
   * stored ids, storeFavorit matches each by id, so the two rows trade places in id order. This is
   * how insertFavorit and sortFavorit reorder favorites.
   */
  public final void swapFavorits(final Favorite from, final Favorite to)
  {
    
    String tmpString = "";
    int tmpInt = 0;
    long tmpLong = 0;
    
    tmpString = from.getBeschreibung();
    from.setBeschreibung(to.getBeschreibung());
    to.setBeschreibung(tmpString);
    
    tmpString = from.getDispName();
    from.setDispName(to.getDispName());
    to.setDispName(tmpString);
    
    tmpInt = from.getIdKvp();
    from.setIdKvp(to.getIdKvp());
    to.setIdKvp(tmpInt);
    
    tmpInt = from.getTyp();
    from.setTyp(to.getTyp());
    to.setTyp(tmpInt);
    
    tmpLong = from.getDateCreation();
    from.setDateCreation(to.getDateCreation());
    to.setDateCreation(tmpLong);
    
    tmpString = from.getVer();
    from.setVer(to.getVer());
    to.setVer(tmpString);
    
    tmpString = from.getXmlData();
    from.setXmlData(to.getXmlData());
    to.setXmlData(tmpString);
    
    storeFavorit(from);
    storeFavorit(to);
  }
  
  /**
   * Both ort and point are matched as prefixes with LIKE, which SQLite treats case-insensitively
   * for ASCII. The type filter is left out for typ 6 and 0. The point filter is left out when
   * point equals the localized string aktueller_Ort. Example: typ 3, ort Ber and point Haupt give
   * ort LIKE 'Ber%' AND point like 'Haupt%' AND ptyp=3 AND usage = usage. point must not be null,
   * because compareTo is called on it.
   */
  public Vector<Point> getPoints(final int pv, String ort, final String point, final int typ, final int usage)
  {
    final Vector<Point> points = new Vector<Point>();
    
    String sTyp = "";
    
    if ((typ != 6) && (typ != 0))
    {
      sTyp = " AND ptyp=" + typ;
    }

    String sPoint = " AND point like " + DatabaseUtils.sqlEscapeString(point + "%");
    String sUsage = " AND usage = " + usage ;
    
    final String sql = "SELECT * FROM points WHERE id_pv = " + pv + " AND ort LIKE "
      + DatabaseUtils.sqlEscapeString(ort + "%") + ((point.compareTo(context.getString(R.string.aktueller_Ort)) != 0) ? sPoint : "") + sTyp + sUsage;
    
    db = getReadableDatabase();
    
    final Cursor cursor = db.rawQuery(sql, null);
    
    if (cursor.moveToFirst())
    {
      do
      {
        points.add(new Point(cursor));
      }
      while (cursor.moveToNext());
    }
    
    cursor.close();
    
    return points;
  }

  /**
   * Wraps every tarife row in an OrgListEntry, in storage order.
   */
  public Vector<OrgListEntry<Object>> getAllTarifEntries(final int idKvp)
  {
    final Vector<OrgListEntry<Object>> result = new Vector<OrgListEntry<Object>>();
    
    db = getReadableDatabase();
    
    final Cursor cursor = db.rawQuery("SELECT * FROM tarife", null);
    
    while (cursor.moveToNext())
    {
      result.add(new OrgListEntry<Object>(new StoredConfig(cursor)));
    }
    
    cursor.close();

    return result;
  }
  
  /**
   * For each incoming entry: a new id is inserted with empty xml_data. A stored id whose version
   * differs and is not 0 gets all its metadata rewritten and xml_data blanked. Any other stored id
   * only gets reg_url and lists refreshed. Example: stored version 3 and incoming 4 gives the full
   * update, while incoming 3 or 0 changes only reg_url and lists.
   */
  public void updateTarifs(final List<OrgListEntry> newTarifs)
  {
    db = getWritableDatabase();

    for (int i = 0; i < newTarifs.size(); i++)
    {
      final String querySelect = "SELECT * FROM tarife WHERE id_kvp = "
        + newTarifs.get(i).getOrgId();
      final Cursor cursor = db.rawQuery(querySelect, null);
      String sql = "";
      
      if (cursor.moveToFirst())
      {
        final String version = cursor.getString(cursor.getColumnIndex("ver"));

        if ((newTarifs.get(i).getVersion().compareTo(version) != 0)
          && (newTarifs.get(i).getVersion().compareTo("0") != 0))
        {
          sql = "UPDATE tarife SET "
            + "name = \""
            + newTarifs.get(i).getName()
            + "\", "
            + "ver = \""
            + newTarifs.get(i).getVersion()
            + "\", "
            + "reg_url = \""
            + newTarifs.get(i).getRegURL()
            + "\", "
            + "is_external = \""
            + newTarifs.get(i).isExternalStr()
            + "\", "
            + "assortmentDescr = \""
            + newTarifs.get(i).getAssortmentDescr()
            + "\", "
            + "xml_data = \""
            + "\", "
            + "lists = \""
            + newTarifs.get(i).getListToShowIn()
            + "\" WHERE id_kvp = "
            + newTarifs.get(i).getOrgId();
        }
        else
        {
          sql = "UPDATE tarife SET " + "reg_url = \"" + newTarifs.get(i).getRegURL()
            + "\", " + "lists = \"" + newTarifs.get(i).getListToShowIn()
            + "\" WHERE id_kvp = " + newTarifs.get(i).getOrgId();
        }
      }
      else
      {
        sql = "INSERT INTO tarife(id_kvp, name, ver, reg_url, is_external, assortmentDescr, xml_data, lists) VALUES ("
          + newTarifs.get(i).getOrgId()
          + ", \""
          + newTarifs.get(i).getName()
          + "\", \""
          + newTarifs.get(i).getVersion()
          + "\", \""
          + newTarifs.get(i).getRegURL()
          + "\", \""
          + newTarifs.get(i).isExternalStr()
          + "\", \""
          + newTarifs.get(i).getAssortmentDescr()
          + "\", \""
          + "\", \""
          + newTarifs.get(i).getListToShowIn()
          + "\")";
      }
      
      if (StringUtils.isNotBlank(sql))
      {
        try
        {
          db.execSQL(sql);
        }
        catch (final SQLException ex)
        {
          LogHelper.logError("DBHandler", "SQLException in updateTMs");
        }
      }
      
      cursor.close();
    }
    
  }

  /**
   * Clears the barcode of every ticket whose gueltigEnde lies more than three hours before
   * curTime; the rows themselves stay. Example: with curTime at 12:00 the cutoff is 09:00, so a
   * ticket ending at 08:59 is cleared and one ending at 09:30 is kept. threeHours is 10,800,000
   * ms, which fits in an int before it is widened to long.
   */
  public void deleteExpiredTickets(final Calendar curTime)
  {

    LogHelper.logDebug("DBHandler", "Systemzeit: " + DateFormatter.formatDateTime(curTime));
    
    final Vector<String> tickets = new Vector<String>();

    final long threeHours = (1000 * 60 * 60 * 3);
    final long checkParam = curTime.getTimeInMillis() - threeHours;
    final Calendar checkCal = Calendar.getInstance();

    checkCal.setTimeInMillis(checkParam);

    LogHelper.logDebug("DBHandler", "Stichzeitpunkt: " + DateFormatter.formatDateTime(checkCal));
    
    db = getWritableDatabase();
    
    final String sql = "SELECT * FROM berechtigung WHERE barcode != \"\" ORDER BY gueltigEnde DESC";
    final Cursor cursor = db.rawQuery(sql, null);
    
    if (cursor.moveToFirst())
    {
      do
      {
        final String timestamp = cursor.getString(cursor
          .getColumnIndex("gueltigEnde"));
        final Calendar cal = DateFormatter.parseCalendar(timestamp);

        LogHelper.logDebug("DBHandler", "Ablaufdatum Ticket: " + DateFormatter.formatDateTime(cal));
        
        if (cal.getTimeInMillis() < checkParam)
        {
          LogHelper.logDebug("DBHandler", "Ticket sollte gel\u00f6scht werden.");
          tickets.add(cursor.getString(cursor.getColumnIndex("ticketId")));
        } else {
          LogHelper.logDebug("DBHandler", "Ticket darf NICHT gel\u00f6scht werden.");
        }
      }
      while (cursor.moveToNext());
    }
    
    cursor.close();
    
    // Ticket ids are collected first and cleared after the cursor is closed, so the updates do not
    // run while the query is still being read.
    for (final String t : tickets)
    {
      this.clearBarcode(t);
    }
  }

  /**
   * Counts tariffs with non-empty xml_data. Rows where it is NULL are not counted either, since
   * the comparison yields NULL. Entries inserted by updateTarifs count only after storeTarif has
   * filled them.
   */
  public int countTarife() {
    int count = 0;
    db = getReadableDatabase();
    Cursor cursor = db.query("tarife", new String[] {"id_kvp"}, "xml_data!=?",
            new String[] {""}, null, null, null);
    count = cursor.getCount();
    cursor.close();

    return count;
  }

  /**
   * Replaces a tariff's styling rows. Old rows are removed with StyleInfo's delete statement; if
   * that fails, the whole style table is rebuilt, which also loses other tariffs' styles. Each
   * key/value pair is then inserted by filling the ##kvp##, ##name## and ##value## placeholders of
   * a template. Example: kvp 7 with the pair {a, b} turns the placeholders into 7, a and b.
   */
  public void saveStylingInfo(final int kvp, final StyleInfo styleInfo) {
    LogHelper.logTraceSilent("DBHandler", "saveStylingInfo (" + kvp + ") - start");

    db = getWritableDatabase();

    // first ensure the table is there...
    try {
      if (tableExists(db, "style")) {
        final String sqlStylingDelete = styleInfo.buildDeleteSql(kvp);

        db.execSQL(sqlStylingDelete);
      } else {
        db.execSQL("CREATE TABLE IF NOT EXISTS style("
                + "id_kvp integer,"
                + "name varchar(50),"
                + "value varchar(50000)"
                + ")");
      }
    } catch (SQLException e) {
      // on failure the table is dropped and recreated
      db.execSQL("DROP TABLE IF EXISTS style");
      db.execSQL("CREATE TABLE IF NOT EXISTS style("
              + "id_kvp integer,"
              + "name varchar(50),"
              + "value varchar(50000)"
              + ")");
    }

    final HashMap<String, Vector<String[]>> valueMap = styleInfo.buildValuesMap(kvp);

    // Only the first key of the map is used as the template, and the map must not be empty, since
    // next() on an empty key set throws NoSuchElementException.
    final String sqlBase = valueMap.keySet().iterator().next();
    final Vector<String[]> vKeyValue = valueMap.get(sqlBase);

    for (int i = 0; i < vKeyValue.size(); i++) {
      final String[] curKeyValue = vKeyValue.get(i);
      String sqlInsert = sqlBase.replace("##kvp##", "" + kvp);

      sqlInsert = sqlInsert.replace("##name##", curKeyValue[0]);
      sqlInsert = sqlInsert.replace("##value##", curKeyValue[1]);

      LogHelper.logTraceSilent("DBHandler", "saveStylingInfo (" + kvp + "): " + sqlInsert);

      db.execSQL(sqlInsert);
    }

    LogHelper.logTraceSilent("DBHandler", "saveStylingInfo (" + kvp + ") - finished");
  }

  /**
   * Loads a tariff's styling through StyleInfo's own query. It takes the writable handle because
   * the recovery path may drop and create the table. The finally block still closes the cursor
   * after the early return of a default StyleInfo.
   */
  public StyleInfo getStyling(final int kvp) {
    final StyleInfo styleInfo = new StyleInfo();

    db = getWritableDatabase();
    final String sqlSelect = styleInfo.buildSelectQuery(kvp);

    Cursor cursor = null;

    try {
      cursor = db.rawQuery(sqlSelect, null);
      styleInfo.loadFromCursor(cursor);
    } catch (final Exception ex) {
      // the style table is missing or unreadable: recreate it
      if (tableExists(db, "style")) {
        db.execSQL("DROP TABLE IF EXISTS style");
      }
      db.execSQL("CREATE TABLE IF NOT EXISTS style("
              + "id_kvp integer,"
              + "name varchar(50),"
              + "value varchar(50000)"
              + ")");

      // now return the default config
      return new StyleInfo();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return styleInfo;
  }

  /**
   * Joins the config value stored under pkvp to tarife.id_kvp and returns that tariff's name, or
   * the empty string when pkvp is unset or names no stored tariff.
   */
  public String getPkvpName()
  {
    db = getReadableDatabase();

    final Cursor cursor = db.rawQuery("SELECT tarife.name FROM config INNER JOIN tarife ON value = id_kvp WHERE config.name = 'pkvp'", null);

    String result = "";

    if (cursor.moveToFirst())
    {
      result = cursor.getString(0);
    }

    cursor.close();

    return result;
  }

  /**
   * Returns the version of the last matching row as text, or the empty string when the tariff has
   * none or the query throws SQLException.
   */
  public String getTemplateVersion(int tarifId){
    db = getReadableDatabase();
    String version = "";

    final String sql = "SELECT version FROM templateVersions WHERE id_kvp=" + tarifId;

    try{

      final Cursor cursor = db.rawQuery(sql, null);

      if (cursor.moveToFirst())
      {
        do
        {
          version = cursor.getString(cursor.getColumnIndex("version"));
        }
        while (cursor.moveToNext());
      }

      cursor.close();
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in getTemplateVersion");
    }

    return version;
  }

  /**
   * Upserts by id_kvp, chosen by the row count of the SELECT. Both values are written as quoted
   * text, which the integer columns convert back to numbers when the text is numeric.
   */
  public void setTemplateVersion(int tarifId, String version){

    db = getWritableDatabase();

    final String querySelect = "SELECT * FROM templateVersions WHERE id_kvp=" + tarifId;

    final Cursor cursor = db.rawQuery(querySelect, null);
    String sqlInsert = querySelect;

    if (cursor.getCount() < 1)
    {
      sqlInsert = "INSERT INTO templateVersions(id_kvp, version) VALUES (\"" + tarifId + "\", \"" + version + "\")";
    }
    else
    {
      sqlInsert = "UPDATE templateVersions SET " + "version" + " =\"" + version + "\" WHERE id_kvp = \"" + tarifId +"\"";
    }

    try
    {
      db.execSQL(sqlInsert);
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in setTemplateVersion");
    }

    cursor.close();
  }

  /**
   * Returns null when the tariff has no row; otherwise wraps the first match like
   * getAllTarifEntries does.
   */
  public OrgListEntry<Object> getTarifEntry(final int idKvp)
  {
    OrgListEntry<Object> result = null;

    db = getReadableDatabase();

    final String querySelect = "SELECT * FROM tarife WHERE id_kvp = " + idKvp;
    final Cursor cursor = db.rawQuery(querySelect, null);

    if (cursor.moveToFirst())
    {
      result = new OrgListEntry<Object>(new StoredConfig(cursor));
    }

    cursor.close();

    return result;
  }

  /**
   * Deletes the database file and reopens it empty. The new file has schema version 0, so the next
   * helper to open it runs onCreate. instance and context are cleared so the next getInstance call
   * builds that new helper; this object is not meant to be used afterward.
   */
  public void resetDatabase(){
    context.deleteDatabase("HandyTicket_Deutschland");

    context.openOrCreateDatabase("HandyTicket_Deutschland", Context.MODE_PRIVATE, null).close();

    instance = null;
    context = null;
  }

  /**
   * Newest notice first by dt. On any exception, for example a missing stoer table, the table is
   * recreated and the notices read so far are returned, usually none.
   */
  public Collection<KvpMessage> getStoerungen(int idKvp){
    final Collection<KvpMessage> coll = new Vector<KvpMessage>();

    db = getReadableDatabase();

    final String sql = "SELECT * FROM stoer WHERE kvp=" + idKvp + " ORDER BY dt desc";
    try {
      Cursor cursor = db.rawQuery(sql, null);

      while (cursor.moveToNext()) {
        coll.add(new KvpMessage(cursor));
      }

      cursor.close();
    }
    catch (Exception ex) {
      createStoerTable(db);
    }

    return coll;
  }

  /**
   * Replaces a tariff's disruption notices: its old rows are deleted and each new notice is
   * inserted through ContentValues, with an empty html_content stored as NULL. The delete and the
   * inserts are separate statements outside a transaction, and a failed delete is logged without
   * stopping the inserts.
   */
  public void updateStoerungen(final int kvp, final Collection<KvpMessage> stoers)
  {
    final String sql = "DELETE FROM stoer WHERE kvp=" + kvp;

    try
    {
      db = getReadableDatabase();
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in updateStoerungen");
      return;
    }

    try
    {
      db.execSQL(sql);
    }
    catch (final Exception ex)
    {
      LogHelper.logError("DBHandler", "Problem beim l\u00f6schen der St\u00f6rungsmeldungen f\u00fcr KVP: " + kvp);
    }

    try
    {
      KvpMessage stoer;
      ContentValues values;

      Iterator<KvpMessage> iter = stoers.iterator();

      while (iter.hasNext())
      {
        stoer = iter.next();

        values = new ContentValues();

        values.put("kvp", stoer.getKvp());
        // dt is stored as epoch milliseconds, the same unit getStoerungen sorts by.
        values.put("dt", stoer.getDt().getTimeInMillis());
        values.put("msg", stoer.getMsg());
        values.put("url", stoer.getUrl());

        if (TextUtils.isEmpty(stoer.getHtmlContent()))
        {
          values.putNull("html_content");
        }
        else
        {
          values.put("html_content", stoer.getHtmlContent());
        }

        db.insert("stoer", null, values);
      }
    }
    catch (final SQLException ex)
    {
      LogHelper.logError("DBHandler", "SQLException in updateStoerungen");
    }
  }

}
