package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;
import android.database.DatabaseUtils;

/**
 * One row of the table "favoriten". Type 1 is a ticket favourite whose xml_data holds the
 * serialized ticket. A favourite not yet stored has the id -1, so the database finds it by its
 * content.
 */
public class Favorite
{
  public int id = -1;
  public int idKvp;
  public int typ;
  public String dispName = "";
  public String beschreibung = "";
  public String ver = "";
  public long dateCreation;
  public String xmlData = "";

  public Favorite()
  {
  }

  public Favorite(final Cursor cursor)
  {
    id = DbRow.getInt(cursor, "id");
    idKvp = DbRow.getInt(cursor, "id_kvp");
    typ = DbRow.getInt(cursor, "typ");
    dispName = DbRow.getString(cursor, "disp_name");
    beschreibung = DbRow.getString(cursor, "beschreibung");
    ver = DbRow.getString(cursor, "ver");
    dateCreation = DbRow.getLong(cursor, "date_creation");
    xmlData = DbRow.getString(cursor, "xml_data");
  }

  /**
   * The values are written as escaped SQL literals.
   */
  public String toInsertSql(final String table)
  {
    return "INSERT INTO " + table
      + "(id_kvp, typ, disp_name, beschreibung, ver, date_creation, xml_data) VALUES ("
      + idKvp + ", " + typ + ", " + DatabaseUtils.sqlEscapeString(dispName) + ", "
      + DatabaseUtils.sqlEscapeString(beschreibung) + ", " + DatabaseUtils.sqlEscapeString(ver)
      + ", " + dateCreation + ", " + DatabaseUtils.sqlEscapeString(xmlData) + ")";
  }

  public int getId()
  {
    return id;
  }

  public int getIdKvp()
  {
    return idKvp;
  }

  public void setIdKvp(final int idKvp)
  {
    this.idKvp = idKvp;
  }

  public int getTyp()
  {
    return typ;
  }

  public void setTyp(final int typ)
  {
    this.typ = typ;
  }

  public String getDispName()
  {
    return dispName;
  }

  public void setDispName(final String dispName)
  {
    this.dispName = dispName;
  }

  public String getBeschreibung()
  {
    return beschreibung;
  }

  public void setBeschreibung(final String beschreibung)
  {
    this.beschreibung = beschreibung;
  }

  public String getVer()
  {
    return ver;
  }

  public void setVer(final String ver)
  {
    this.ver = ver;
  }

  public long getDateCreation()
  {
    return dateCreation;
  }

  public void setDateCreation(final long dateCreation)
  {
    this.dateCreation = dateCreation;
  }

  public String getXmlData()
  {
    return xmlData;
  }

  public void setXmlData(final String xmlData)
  {
    this.xmlData = xmlData;
  }

  /**
   * The serialized ticket of a ticket favourite.
   */
  public void setTicketData(final String ticketData)
  {
    setXmlData(ticketData);
  }

  /**
   * Builds a favourite: the client id is the tariff (id_kvp), the main text the shown name, the
   * sub text the description, the info text the version column.
   */
  public static class Builder
  {
    private final Favorite favorite = new Favorite();

    public Builder setClientId(final int clientId)
    {
      favorite.idKvp = clientId;
      return this;
    }

    public Builder setType(final int type)
    {
      favorite.typ = type;
      return this;
    }

    public Builder setMainText(final String mainText)
    {
      favorite.dispName = mainText;
      return this;
    }

    public Builder setSubText(final String subText)
    {
      favorite.beschreibung = subText;
      return this;
    }

    public Builder setInfoText(final String infoText)
    {
      favorite.ver = infoText;
      return this;
    }

    public Builder setTimestamp(final long timestamp)
    {
      favorite.dateCreation = timestamp;
      return this;
    }

    public Favorite build()
    {
      return favorite;
    }
  }
}
