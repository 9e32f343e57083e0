/*
 * Holds one database row of a purchased ticket in public fields, which the constructor fills once
 * from the Cursor's current row by looking up each column by name through DbRow. Two groups of
 * getters read the same fields. The display group renames some fields and derives values, and the
 * column group returns each field unchanged. Derived values are worked out again on every call:
 * validity compares gueltigEnde with the device clock, the section counts are parsed from the
 * "#key=value" description, and the purchase date is re-formatted through DateFormatter. Nothing
 * here writes back to the database.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;

/**
 * One row of the table "berechtigung": a purchased ticket. The database code reads it with the
 * German column getters, the ticket display with the English ones; both read the same columns.
 * The description (beschreibung) holds the ticket's fields as "#key=value#key=value".
 */
public class PurchasedSection
{
  /**
   * Together with beschreibung, idKvp and idPv decide isDuplicateOf, and getArticleKind turns idPv
   * into text.
   */
  public int idKvp;
  public int idPv;
  public String ticketId;
  public String sicherheitsMerkmal;
  public String beschreibung;
  public String preis;
  public String barcode;
  public String gueltigBeginn;
  /**
   * Kept as text and parsed again by isInvalid on each call, so the result depends on the clock at
   * the moment of the call.
   */
  public String gueltigEnde;
  public String stornoEnde;
  public String favorit;
  public String tarifinfo;
  public String logo;
  public String credentials01;
  public String credentials02;
  public String credentials03;
  public String kontrolGrafik;
  /**
   * isIpsi reads this as a flag, where "true" in any letter case or "1" count as set.
   */
  public String external;
  public String status;
  public String kaufZeitpunkt;
  public int user;
  public int komfort;
  public int quality;
  public int area;
  public int time;
  public String ident;
  public String fromValue;
  public String fromHstId;
  public int needFromTo;
  public String fromHst;
  public String kontrollmedium;
  public String startZoneId;
  public String zielZoneId;
  public String nutzerName;
  public String nutzerBirthday;
  public String nutzerMedia;
  public String secureImage;
  public String raumnummer;

  /**
   * Reads the row the Cursor currently points at, and each column by name, so the column order of
   * the query does not matter.
   */
  public PurchasedSection(final Cursor cursor)
  {
    idKvp = DbRow.getInt(cursor, "id_kvp");
    idPv = DbRow.getInt(cursor, "id_pv");
    ticketId = DbRow.getString(cursor, "ticketId");
    sicherheitsMerkmal = DbRow.getString(cursor, "sicherheitsMerkmal");
    beschreibung = DbRow.getString(cursor, "beschreibung");
    preis = DbRow.getString(cursor, "preis");
    barcode = DbRow.getString(cursor, "barcode");
    gueltigBeginn = DbRow.getString(cursor, "gueltigBeginn");
    gueltigEnde = DbRow.getString(cursor, "gueltigEnde");
    stornoEnde = DbRow.getString(cursor, "stornoEnde");
    favorit = DbRow.getString(cursor, "favorit");
    tarifinfo = DbRow.getString(cursor, "tarifinfo");
    logo = DbRow.getString(cursor, "logo");
    credentials01 = DbRow.getString(cursor, "credentials01");
    credentials02 = DbRow.getString(cursor, "credentials02");
    credentials03 = DbRow.getString(cursor, "credentials03");
    kontrolGrafik = DbRow.getString(cursor, "kontrolGrafik");
    external = DbRow.getString(cursor, "external");
    status = DbRow.getString(cursor, "status");
    kaufZeitpunkt = DbRow.getString(cursor, "kaufZeitpunkt");
    user = DbRow.getInt(cursor, "user");
    komfort = DbRow.getInt(cursor, "komfort");
    quality = DbRow.getInt(cursor, "quality");
    area = DbRow.getInt(cursor, "area");
    time = DbRow.getInt(cursor, "time");
    ident = DbRow.getString(cursor, "ident");
    fromValue = DbRow.getString(cursor, "fromValue");
    fromHstId = DbRow.getString(cursor, "fromHstId");
    needFromTo = DbRow.getInt(cursor, "needFromTo");
    fromHst = DbRow.getString(cursor, "fromHst");
    kontrollmedium = DbRow.getString(cursor, "kontrollmedium");
    startZoneId = DbRow.getString(cursor, "startZoneId");
    zielZoneId = DbRow.getString(cursor, "zielZoneId");
    nutzerName = DbRow.getString(cursor, "nutzerName");
    nutzerBirthday = DbRow.getString(cursor, "nutzerBirthday");
    nutzerMedia = DbRow.getString(cursor, "nutzerMedia");
    secureImage = DbRow.getString(cursor, "secureImage");
    raumnummer = DbRow.getString(cursor, "raumnummer");
  }

  /**
   * A ticket is invalid once its validity end (gueltigEnde) has passed.
   */
  public boolean isInvalid()
  {
    // If parseCalendar yields null, the method returns false, so such a ticket counts as valid.
    final Calendar end = DateFormatter.parseCalendar(gueltigEnde);
    // The comparison is strict, so an end exactly equal to the current millisecond is still valid,
    // and only a later call turns it invalid.
    return end != null && end.getTimeInMillis() < System.currentTimeMillis();
  }

  /**
   * Section tickets of the same tariff, product and fields are listed once.
   */
  public boolean isDuplicateOf(final PurchasedSection other)
  {
    // A null other returns false before any field is read. ticketId, dates and status are not
    // compared, so two purchases of the same product with the same description count as
    // duplicates.
    return other != null && idKvp == other.idKvp && idPv == other.idPv
      && beschreibung.equals(other.beschreibung);
  }

  /**
   * The value of a "#key=value" field of the description, "" when absent.
   */
  private String getField(final String key)
  {
    // Splitting "#21=10#22=3" on "#" gives "", "21=10" and "22=3", and the empty leading part
    // matches no key.
    for (final String part : beschreibung.split("#"))
    {
      // The "=" belongs to the prefix, so key "2" does not match "21=10". If a key occurs twice,
      // the first occurrence wins.
      if (part.startsWith(key + "="))
      {
        // Everything after "key=" is returned, so a value may itself contain "="; "21=10" gives
        // "10".
        return part.substring(key.length() + 1);
      }
    }
    // parseCount turns this "" into 0.
    return "";
  }

  /**
   * Lists only ids, status and the validity dates; description, credentials, barcode and user data
   * are left out of the text.
   */
  @Override
  public String toString()
  {
    return "PurchasedSection[ticketId=" + ticketId + ", kvp=" + idKvp + ", pv=" + idPv + ", status="
      + status + ", gueltigBeginn=" + gueltigBeginn + ", gueltigEnde=" + gueltigEnde + "]";
  }

  // Ticket display

  public int getKvpId()
  {
    return idKvp;
  }

  public int getProductId()
  {
    return idPv;
  }

  /**
   * getFields, getAttributeString and getArticleName all return the whole raw description, not a
   * single parsed field.
   */
  public String getFields()
  {
    return beschreibung;
  }

  public String getAttributeString()
  {
    return beschreibung;
  }

  /**
   * Number of sections of a section ticket (field 21).
   */
  public int getSectionCount()
  {
    // For "#21=10#22=3" this gives 10; a missing or non-numeric field gives 0.
    return parseCount(getField("21"));
  }

  /**
   * Number of used sections of a section ticket (field 22).
   */
  public int getUsedSectionCount()
  {
    // For "#21=10#22=3" this gives 3.
    return parseCount(getField("22"));
  }

  private static int parseCount(final String value)
  {
    try
    {
      // trim lets " 4 " parse as 4.
      return Integer.parseInt(value.trim());
    }
    catch (final NumberFormatException e)
    {
      // An empty string, a non-number such as "x", or a value too large for an int such as
      // "99999999999" all give 0.
      return 0;
    }
  }

  /**
   * Tickets of an external (IPSI) system.
   */
  public boolean isIpsi()
  {
    // Both comparisons are called on the literal, so a null external gives false, and so do "yes"
    // or "0".
    return "true".equalsIgnoreCase(external) || "1".equals(external);
  }

  public String getBerechtigungId()
  {
    // getBerechtigungId and getOeid both return ticketId.
    return ticketId;
  }

  public String getOeid()
  {
    return ticketId;
  }

  public String getCred1()
  {
    return credentials01;
  }

  public String getCred2()
  {
    return credentials02;
  }

  public String getCred3()
  {
    return credentials03;
  }

  public String getControlGraphic()
  {
    return kontrolGrafik;
  }

  public boolean isBarcodeEnabled()
  {
    // Follows isInvalid, so the barcode is switched off once the validity end has passed, even
    // though the object itself does not change.
    return !isInvalid();
  }

  /**
   * Control code, control medium, code word and signature, one per line.
   */
  public String getControlData()
  {
    return sicherheitsMerkmal;
  }

  public String getHint()
  {
    return kontrollmedium;
  }

  public String getMedia()
  {
    return nutzerMedia;
  }

  public String getName()
  {
    return nutzerName;
  }

  public String getBirthDate()
  {
    return nutzerBirthday;
  }

  public boolean isPersonalized()
  {
    // Only the name decides; birthday and media are not checked.
    return StringUtils.isNotEmpty(nutzerName);
  }

  public String getPrice()
  {
    return preis;
  }

  public String getValidFrom()
  {
    return gueltigBeginn;
  }

  public String getValidUntil()
  {
    return gueltigEnde;
  }

  public String getPurchaseTimestamp()
  {
    return kaufZeitpunkt;
  }

  public String getPurchaseDate()
  {
    // Parses kaufZeitpunkt and formats it again on every call, while getPurchaseTimestamp returns
    // the stored text unchanged.
    return DateFormatter.formatDate(DateFormatter.parseCalendar(kaufZeitpunkt));
  }

  public String getTariffHint()
  {
    return tarifinfo;
  }

  public String getArticleName()
  {
    return beschreibung;
  }

  public String getArticleKind()
  {
    // The product id as text, so 7 gives "7".
    return String.valueOf(idPv);
  }

  // Database columns

  public String getTicketId()
  {
    // From here on, each getter returns its field unchanged and is named after its column.
    return ticketId;
  }

  public int getIdKvp()
  {
    return idKvp;
  }

  public int getIdPv()
  {
    return idPv;
  }

  public String getSicherheitsMerkmal()
  {
    return sicherheitsMerkmal;
  }

  public String getBeschreibung()
  {
    return beschreibung;
  }

  public String getPreis()
  {
    return preis;
  }

  public String getBarcode()
  {
    return barcode;
  }

  public String getGueltigBeginn()
  {
    return gueltigBeginn;
  }

  public String getGueltigEnde()
  {
    return gueltigEnde;
  }

  public String getStornoEnde()
  {
    return stornoEnde;
  }

  public String getFavorit()
  {
    return favorit;
  }

  public String getTarifinfo()
  {
    return tarifinfo;
  }

  public String getLogo()
  {
    return logo;
  }

  public String getCredentials01()
  {
    return credentials01;
  }

  public String getCredentials02()
  {
    return credentials02;
  }

  public String getCredentials03()
  {
    return credentials03;
  }

  public String getKontrolGrafik()
  {
    return kontrolGrafik;
  }

  public String getExternal()
  {
    return external;
  }

  public String getStatus()
  {
    return status;
  }

  public String getKaufZeitpunkt()
  {
    return kaufZeitpunkt;
  }

  public int getUser()
  {
    return user;
  }

  public int getKomfort()
  {
    return komfort;
  }

  public int getQuality()
  {
    return quality;
  }

  public int getArea()
  {
    return area;
  }

  public int getTime()
  {
    return time;
  }

  public String getIdent()
  {
    return ident;
  }

  public String getFromValue()
  {
    return fromValue;
  }

  public String getFromHstId()
  {
    return fromHstId;
  }

  public int getNeedFromTo()
  {
    return needFromTo;
  }

  public String getFromHst()
  {
    return fromHst;
  }

  public String getKontrollmedium()
  {
    return kontrollmedium;
  }

  public String getStartZoneId()
  {
    return startZoneId;
  }

  public String getZielZoneId()
  {
    return zielZoneId;
  }

  public String getNutzerName()
  {
    return nutzerName;
  }

  public String getNutzerBirthday()
  {
    return nutzerBirthday;
  }

  public String getNutzerMedia()
  {
    return nutzerMedia;
  }

  public String getSecureImage()
  {
    return secureImage;
  }

  public String getRaumnummer()
  {
    return raumnummer;
  }
}
