package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

/**
 * One row of the table "tarife": a tariff (organisation) and its stored tariff structure.
 * Columns are read by name, because new and upgraded databases order them differently.
 */
public class StoredConfig
{
  public int idKvp;
  public String name;
  public String ver;
  public String regUrl;
  public String isExternal;
  public String assortmentDescr;
  public String xmlData;
  public String lists;

  public StoredConfig(final Cursor cursor)
  {
    idKvp = cursor.getInt(cursor.getColumnIndexOrThrow("id_kvp"));
    name = DbRow.getString(cursor, "name");
    ver = DbRow.getString(cursor, "ver");
    regUrl = DbRow.getString(cursor, "reg_url");
    isExternal = DbRow.getString(cursor, "is_external");
    assortmentDescr = DbRow.getString(cursor, "assortmentDescr");
    xmlData = DbRow.getString(cursor, "xml_data");
    lists = DbRow.getString(cursor, "lists");
  }

  public int getIdKvp()
  {
    return idKvp;
  }

  public String getName()
  {
    return name;
  }

  public String getVer()
  {
    return ver;
  }

  /**
   * The tariff's server url (column reg_url), ending in "register.flow".
   */
  public String getServerUrl()
  {
    return regUrl;
  }

  public String getIsExternal()
  {
    return isExternal;
  }

  public String getAssortmentDescr()
  {
    return assortmentDescr;
  }

  /**
   * The tariff structure (JSON) stored in column xml_data; "" when it is not downloaded.
   */
  public String getStructure()
  {
    return xmlData;
  }

  public String getLists()
  {
    return lists;
  }
}
