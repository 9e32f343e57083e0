package de.norlalin.htd.android.lib.pauswahl.adapter;

/**
 * One row of a product list: its title, and the icon name (note) and colour (extra) the row is
 * drawn with.
 */
public interface ProductListItem
{
  String getTitle();

  String getNote();

  String getExtra();
}
