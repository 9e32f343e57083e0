package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

/**
 * Reads a column of the current cursor row by name. A column the table does not have (older
 * database layouts) or a NULL value gives "" and 0.
 */
final class DbRow
{
  private DbRow()
  {
  }

  static String getString(final Cursor cursor, final String column)
  {
    final int index = cursor.getColumnIndex(column);
    if (index < 0 || cursor.isNull(index))
    {
      return "";
    }
    return cursor.getString(index);
  }

  /**
   * Like getString, but a missing column or NULL value gives null.
   */
  static String getStringOrNull(final Cursor cursor, final String column)
  {
    final int index = cursor.getColumnIndex(column);
    return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
  }

  static int getInt(final Cursor cursor, final String column)
  {
    final int index = cursor.getColumnIndex(column);
    return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
  }

  static long getLong(final Cursor cursor, final String column)
  {
    final int index = cursor.getColumnIndex(column);
    return (index < 0 || cursor.isNull(index)) ? 0L : cursor.getLong(index);
  }
}
