/*
 * Holds one inbox message, either created in memory (id -1, dated at construction) or read from a
 * cursor row.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import java.util.Date;

/**
 * One row of the table "mitteilung": a message for the user's inbox.
 */
public class Message
{
  public int id = -1;
  public String title;
  public String msg;
  public Date mdate;
  public boolean gelesen;

  /**
   * A new message, dated now.
   */
  public Message(final String title, final String msg, final boolean gelesen)
  {
    this.title = title;
    this.msg = msg;
    this.gelesen = gelesen;
    this.mdate = new Date();
  }

  public Message(final Cursor cursor)
  {
    id = DbRow.getInt(cursor, "id");
    title = DbRow.getString(cursor, "title");
    msg = DbRow.getString(cursor, "msg");
    // mdate is stored as epoch milliseconds; a missing or NULL column gives 0, which is the epoch
    // start.
    mdate = new Date(DbRow.getLong(cursor, "mdate"));
    // Stored as an integer: any non-zero value counts as read, and a missing or NULL column counts
    // as unread.
    gelesen = DbRow.getInt(cursor, "gelesen") != 0;
  }

  public int getId()
  {
    return id;
  }

  public String getTitle()
  {
    return title;
  }

  public String getMsg()
  {
    return msg;
  }

  public Date getMdate()
  {
    return mdate;
  }

  public boolean isGelesen()
  {
    return gelesen;
  }
}
