package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.FileShareUtil;

import java.util.Date;

/**
 * One row of the table "docs": a document (plan, tariff text) of a tariff. Its file lies in the
 * app's files directory under getFileName().
 */
public class Document
{
  public int id = -1;
  public int kvp;
  public String docname;
  public String doctype;
  public Date docdate;

  public Document(final Cursor cursor)
  {
    id = DbRow.getInt(cursor, "id");
    kvp = DbRow.getInt(cursor, "kvp");
    docname = DbRow.getString(cursor, "docname");
    doctype = DbRow.getString(cursor, "doctype");
    final Date date = DateFormatter.parseDate(DbRow.getString(cursor, "docdate"));
    docdate = date == null ? new Date(0L) : date;
  }

  public int getId()
  {
    return id;
  }

  public int getKvp()
  {
    return kvp;
  }

  public String getDocname()
  {
    return docname;
  }

  public String getDoctype()
  {
    return doctype;
  }

  public Date getDocdate()
  {
    return docdate;
  }

  /**
   * Name of the document's file, e.g. "Liniennetz.pdf".
   */
  public String getFileName()
  {
    return docname + "." + doctype;
  }

  /**
   * Stores the document, or updates the date of the stored one.
   */
  public void save()
  {
    HandyTicketDatabase.getInstance(AppContextHolder.getContext()).storeDocument(this, true);
  }

  /**
   * An active document stays stored. An inactive one (replaced by a newer version) is removed
   * together with its file.
   */
  public void setActive(final boolean active)
  {
    if (active)
    {
      save();
    }
    else
    {
      FileShareUtil.deleteFile(AppContextHolder.getContext(), getFileName());
      HandyTicketDatabase.getInstance(AppContextHolder.getContext()).deleteDocument(this);
    }
  }
}
