/*
 * Builds a topseller from one JSON object, reading a name and one long mask per tariff dimension
 * under the keys in DIMENSIONS.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.util.JsonUtils;

import org.json.JSONObject;

/**
 * A most purchased ticket of the tariff (topseller), with its masks over the six tariff
 * dimensions ts, area, time, user, comf, qual (-1 = any).
 */
public class TopSeller
{
  /**
   * The array index is also the index into paramBits.
   */
  private static final String[] DIMENSIONS = {"ts", "area", "time", "user", "comf", "qual"};

  public int id;
  public String name;
  public long[] paramBits = new long[6];

  public static TopSeller fromJson(final int index, final JSONObject json)
  {
    final TopSeller seller = new TopSeller();
    // The id is the position the caller passes in, not a value from the JSON.
    seller.id = index;
    seller.name = JsonUtils.getStringOr(json, "name", "");
    for (int i = 0; i < DIMENSIONS.length; i++)
    {
      // A missing key gives -1, which TopsellerFragment treats as no filter on that dimension.
      seller.paramBits[i] = JsonUtils.getLongOr(json, DIMENSIONS[i], -1);
    }
    return seller;
  }

  public int getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public long[] getParamBits()
  {
    return paramBits;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("TopSeller ").append(id).append(": ").append(name);
    for (int i = 0; i < DIMENSIONS.length; i++)
    {
      // Prints each mask under its key, e.g. "TopSeller 2: Day ts=-1 area=4 ...".
      sb.append(' ').append(DIMENSIONS[i]).append('=').append(paramBits[i]);
    }
    return sb.toString();
  }
}
