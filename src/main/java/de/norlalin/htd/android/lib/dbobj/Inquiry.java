package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

/**
 * One row of the table "auskunftanfrage": a stored timetable inquiry of a tariff.
 */
public class Inquiry
{
  public int idKvp;
  public int typ;
  public String xmlData;

  public Inquiry(final Cursor cursor)
  {
    idKvp = DbRow.getInt(cursor, "id_kvp");
    typ = DbRow.getInt(cursor, "typ");
    xmlData = DbRow.getString(cursor, "xml_data");
  }

  public int getIdKvp()
  {
    return idKvp;
  }

  public int getTyp()
  {
    return typ;
  }

  public String getXmlData()
  {
    return xmlData;
  }
}
