package de.norlalin.htd.android.lib.util;

/**
 * The tariff's information entry (addConfig.infoEintrag): a menu entry named name that opens link;
 * shown only when insert is true.
 */
public class InfoEntry
{
  public final boolean insert;
  public final String name;
  public final String link;

  public InfoEntry(final boolean insert, final String name, final String link)
  {
    this.insert = insert;
    this.name = name;
    this.link = link;
  }
}
