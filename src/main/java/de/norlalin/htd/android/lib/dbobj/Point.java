/*
 * Carries one inquiry point between the server XML, the point-history table and the screens. The
 * no-argument constructor serves the XML reader, the Cursor constructor reads a history row, the
 * Location constructor makes the current-location point, and PointBuilder fills a point from a
 * server result. Display goes through getPointText and getIcon, which fall back to the place text
 * and to the stop icon. Times and coordinates are kept as strings and parsed only when asked for,
 * so malformed coordinates make getLocation return null rather than failing when the point is
 * read.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;
import android.location.Location;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import java.util.Calendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A place of a timetable inquiry: the place (ort) plus a stop, address or point of interest.
 * Types: 1 address, 2 point of interest, 3 coordinates, 4 stop, 6 any of these. One row of the
 * table "points" (the point history); toString() gives its XML, which XmlReflectionPrinter.fromXml
 * reads back.
 * Unset texts are null; of the stop and address lists of a resolved point only the first entry is
 * kept (the "first" getters).
 */
@Root(name = "point", strict = false)
public class Point extends XmlResponseBase
{
  @Element(required = false)
  public int pv;
  /**
   * Point type in the numbering above, also read by getIcon.
   */
  @Element(required = false)
  public int typ;
  /**
   * Filled by PointBuilder.setMode or from the column usage.
   */
  @Element(required = false)
  public int usage;
  /**
   * The place; setReferenceGroup also copies it into ortHaltestelleText.
   */
  @Element(required = false)
  public String ortText;
  /**
   * The shown text. Each builder setter that names the point overwrites it, so the last such
   * setter called wins.
   */
  @Element(required = false)
  public String point;
  @Element(required = false)
  public String extId;
  /**
   * Read from the column nr.
   */
  @Element(required = false)
  public String universalTyp;
  @Element(required = false)
  public String haltestelleText;
  @Element(required = false)
  public String haltestelleId;
  @Element(required = false)
  public String ortHaltestelleText;
  @Element(required = false)
  public String ortHaltestelleId;
  @Element(required = false)
  public String ortHstVon;
  @Element(required = false)
  public String ortHstNach;
  @Element(required = false)
  public String strasseHausnummerText;
  @Element(required = false)
  public String strasseHausnummerId;
  @Element(required = false)
  public String ortStrasseHausnummerText;
  @Element(required = false)
  public String ortStrasseHausnummerId;
  @Element(required = false)
  public String adresseText;
  @Element(required = false)
  public String adresseId;
  @Element(required = false)
  public String ortAdresseVon;
  @Element(required = false)
  public String ortAdresseNach;
  @Element(required = false)
  public String poiText;
  @Element(required = false)
  public String poiId;
  @Element(required = false)
  public String ortPoiText;
  @Element(required = false)
  public String ortPoiId;
  @Element(required = false)
  public String ortPoiVon;
  @Element(required = false)
  public String ortPoiNach;
  /**
   * Actual time as text, parsed by getTimeStampIst; datumZeitSoll holds the planned time.
   */
  @Element(required = false)
  public String datumZeit;
  @Element(required = false)
  public String datumZeitSoll;
  @Element(required = false)
  public String platform;
  @Element(required = false)
  public String ipsConnectionId;
  /**
   * "latitude,longitude" of a located point.
   */
  @Element(required = false)
  public String gps;

  public Point()
  {
    // needed for XML serialisation
  }

  /**
   * The device's current location (type 3, coordinates): its point text is "Aktueller Ort".
   */
  public Point(final Location location, final int pv)
  {
    // Only these four fields are set; the place and every stop, address and POI field stay null.
    this.pv = pv;
    this.typ = 3;
    this.point = AppContextHolder.getContext().getString(R.string.aktueller_Ort);
    // The two doubles are joined with a comma, e.g. 52.52 and 13.405 give "52.52,13.405", the form
    // getLocation splits again.
    this.gps = location.getLatitude() + "," + location.getLongitude();
  }

  public Point(final Cursor cursor)
  {
    // Several columns are named differently from their fields: id_pv, ort, ptyp, extid and nr. A
    // missing column leaves a text field null and a number 0.
    pv = DbRow.getInt(cursor, "id_pv");
    ortText = DbRow.getStringOrNull(cursor, "ort");
    point = DbRow.getStringOrNull(cursor, "point");
    typ = DbRow.getInt(cursor, "ptyp");
    extId = DbRow.getStringOrNull(cursor, "extid");
    universalTyp = DbRow.getStringOrNull(cursor, "nr");
    usage = DbRow.getInt(cursor, "usage");
    haltestelleText = DbRow.getStringOrNull(cursor, "haltestelleText");
    haltestelleId = DbRow.getStringOrNull(cursor, "haltestelleId");
    ortHaltestelleText = DbRow.getStringOrNull(cursor, "ortHaltestelleText");
    ortHaltestelleId = DbRow.getStringOrNull(cursor, "ortHaltestelleId");
    ortHstVon = DbRow.getStringOrNull(cursor, "ortHstVon");
    ortHstNach = DbRow.getStringOrNull(cursor, "ortHstNach");
    strasseHausnummerText = DbRow.getStringOrNull(cursor, "strasseHausnummerText");
    strasseHausnummerId = DbRow.getStringOrNull(cursor, "strasseHausnummerId");
    ortStrasseHausnummerText = DbRow.getStringOrNull(cursor, "ortStrasseHausnummerText");
    ortStrasseHausnummerId = DbRow.getStringOrNull(cursor, "ortStrasseHausnummerId");
    adresseText = DbRow.getStringOrNull(cursor, "adresseText");
    adresseId = DbRow.getStringOrNull(cursor, "adresseId");
    ortAdresseVon = DbRow.getStringOrNull(cursor, "ortAdresseVon");
    ortAdresseNach = DbRow.getStringOrNull(cursor, "ortAdresseNach");
    poiText = DbRow.getStringOrNull(cursor, "poiText");
    poiId = DbRow.getStringOrNull(cursor, "poiId");
    ortPoiText = DbRow.getStringOrNull(cursor, "ortPoiText");
    ortPoiId = DbRow.getStringOrNull(cursor, "ortPoiId");
    ortPoiVon = DbRow.getStringOrNull(cursor, "ortPoiVon");
    ortPoiNach = DbRow.getStringOrNull(cursor, "ortPoiNach");
    datumZeit = DbRow.getStringOrNull(cursor, "datumZeit");
    datumZeitSoll = DbRow.getStringOrNull(cursor, "datumZeitSoll");
    platform = DbRow.getStringOrNull(cursor, "platform");
    ipsConnectionId = DbRow.getStringOrNull(cursor, "ipsConnectionId");
  }

  private static String first(final String[] values)
  {
    // Keeps only the first entry: {"A","B"} gives "A", and a null or empty array gives null
    // instead of throwing.
    return (values == null || values.length == 0) ? null : values[0];
  }

  /**
   * No place and no point text.
   */
  public boolean isEmpty()
  {
    // Only the place and point texts count, so a point holding only ids or gps is empty.
    return StringUtils.isEmpty(ortText) && StringUtils.isEmpty(point);
  }

  /**
   * The text shown for the point: the stop, address or POI text, or the place when there is none.
   */
  public String getPointText()
  {
    // Example: point "" and ortText "Bonn" give "Bonn"; when both are null the result is "", so
    // callers can show it directly.
    return StringUtils.isEmpty(point) ? (ortText == null ? "" : ortText) : point;
  }

  public int getIcon()
  {
    // Types 3 and 4, and any value not listed, all get the stop icon.
    switch (typ)
    {
      case 1:
        return R.drawable.ic_point_adresse;
      case 2:
        return R.drawable.ic_point_poi;
      case 6:
        return R.drawable.ic_point_alle;
      default:
        return R.drawable.ic_point_haltestelle;
    }
  }

  public int getPV()
  {
    return pv;
  }

  public void setPV(final int pv)
  {
    this.pv = pv;
  }

  public int getTyp()
  {
    return typ;
  }

  public void setTyp(final int typ)
  {
    this.typ = typ;
  }

  public int getUsage()
  {
    return usage;
  }

  public String getOrtText()
  {
    return ortText;
  }

  public void setOrtText(final String ortText)
  {
    this.ortText = ortText;
  }

  public String getPoint()
  {
    return point;
  }

  public void setPoint(final String point)
  {
    this.point = point;
  }

  public String getExtId()
  {
    return extId;
  }

  public void setExtId(final String extId)
  {
    this.extId = extId;
  }

  public String getUniversalTyp()
  {
    return universalTyp;
  }

  public String getFirstHaltestelleText()
  {
    return haltestelleText;
  }

  public String getFirstHaltestelleId()
  {
    return haltestelleId;
  }

  public String getFirstOrtHaltestelleText()
  {
    return ortHaltestelleText;
  }

  public String getFirstOrtHaltestelleId()
  {
    return ortHaltestelleId;
  }

  public String getOrtHstVon()
  {
    return ortHstVon;
  }

  public String getOrtHstNach()
  {
    return ortHstNach;
  }

  public String getFirstStrasseHausnummerText()
  {
    return strasseHausnummerText;
  }

  public String getFirstStrasseHausnummerId()
  {
    return strasseHausnummerId;
  }

  public String getFirstOrtStrasseHausnummerText()
  {
    return ortStrasseHausnummerText;
  }

  public String getFirstOrtStrasseHausnummerId()
  {
    return ortStrasseHausnummerId;
  }

  public String getAdresseText()
  {
    return adresseText;
  }

  public String getAdresseId()
  {
    return adresseId;
  }

  public String getOrtAdresseVon()
  {
    return ortAdresseVon;
  }

  public String getOrtAdresseNach()
  {
    return ortAdresseNach;
  }

  public String getPoiText()
  {
    return poiText;
  }

  public String getPoiId()
  {
    return poiId;
  }

  public String getOrtPoiText()
  {
    return ortPoiText;
  }

  public String getOrtPoiId()
  {
    return ortPoiId;
  }

  public String getOrtPoiVon()
  {
    return ortPoiVon;
  }

  public String getOrtPoiNach()
  {
    return ortPoiNach;
  }

  public String getDatumZeit()
  {
    return datumZeit;
  }

  public String getDatumZeitSoll()
  {
    return datumZeitSoll;
  }

  /**
   * Actual (realtime) time at this point, null when unknown.
   */
  public Calendar getTimeStampIst()
  {
    // Parsed on every call with nothing cached, so a change to datumZeit shows up at once.
    return DateFormatter.parseCalendar(datumZeit);
  }

  /**
   * Planned time at this point, null when unknown.
   */
  public Calendar getTimeStampSoll()
  {
    return DateFormatter.parseCalendar(datumZeitSoll);
  }

  /**
   * The coordinates of a located point (gps), null when it has none.
   */
  public Location getLocation()
  {
    // A null gps becomes zero parts and takes the same null path as malformed text. Exactly two
    // comma-separated parts are required, so "52.5,13.4,0" gives null.
    final String[] latLon = gps == null ? new String[0] : gps.split(",");
    if (latLon.length != 2)
    {
      return null;
    }
    try
    {
      // The provider name only labels the Location object. Both parts are trimmed first, so "
      // 13.4" parses.
      final Location location = new Location("gps");
      location.setLatitude(Double.parseDouble(latLon[0].trim()));
      location.setLongitude(Double.parseDouble(latLon[1].trim()));
      return location;
    }
    catch (final NumberFormatException e)
    {
      // A part that is not a number, e.g. "abc,13.4", gives null instead of an exception.
      return null;
    }
  }

  public String getPlatform()
  {
    return platform;
  }

  public String getIpsConnectionId()
  {
    return ipsConnectionId;
  }

  /**
   * Builds a point from a resolved point of the server: field1 is the place; a type 1 address
   * carries its label and address references, a type 2 POI its name and reference, a type 4 stop
   * its stop names and their references, a type 5 place its place references.
   */
  public static class PointBuilder
  {
    /**
     * One Point per builder: build returns this same instance, so further setter calls after build
     * change the point already handed out.
     */
    private final Point result = new Point();

    public PointBuilder setType(final int type)
    {
      result.typ = type;
      return this;
    }

    public PointBuilder setField1(final String field1)
    {
      result.ortText = field1;
      return this;
    }

    /**
     * An address label becomes both the shown text and the street-and-number text.
     */
    public PointBuilder setLabel(final String label)
    {
      result.point = label;
      result.strasseHausnummerText = label;
      return this;
    }

    public PointBuilder setReferenceList(final String[] references)
    {
      // Only the first address reference is kept.
      result.strasseHausnummerId = first(references);
      return this;
    }

    public PointBuilder setField2(final String field2)
    {
      // A POI name becomes both the shown text and the POI text.
      result.point = field2;
      result.poiText = field2;
      return this;
    }

    public PointBuilder setReference(final String reference)
    {
      result.poiId = reference;
      return this;
    }

    public PointBuilder setField2Array(final String[] field2)
    {
      // The first stop name becomes both the shown text and the stop text; later names are
      // dropped.
      result.point = first(field2);
      result.haltestelleText = first(field2);
      return this;
    }

    public PointBuilder setGroupReferences(final String[] references)
    {
      result.haltestelleId = first(references);
      return this;
    }

    public PointBuilder setReferenceGroup(final String[] references)
    {
      // Copies the place as it is at call time, so setField1 must be called before this setter or
      // the stop's place text stays null or out of date.
      result.ortHaltestelleText = result.ortText;
      result.ortHaltestelleId = first(references);
      return this;
    }

    public PointBuilder setId(final String id)
    {
      result.extId = id;
      return this;
    }

    public PointBuilder setMode(final int mode)
    {
      result.usage = mode;
      return this;
    }

    public PointBuilder setGps(final String gps)
    {
      // Must have the form "latitude,longitude" for getLocation to read it back.
      result.gps = gps;
      return this;
    }

    public Point build()
    {
      return result;
    }
  }
}
