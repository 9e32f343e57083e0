package de.norlalin.htd.android.lib.util;

import org.json.JSONObject;

/**
 * Terms and conditions (AGB) of the tariff, referenced by id from the products.
 */
public class Agb
{
  public final int id;
  public final String text;

  public Agb(final int id, final String text)
  {
    this.id = id;
    this.text = text;
  }

  /**
   * Null for an entry without id.
   */
  public static Agb fromJson(final JSONObject json)
  {
    if (!json.has("id"))
    {
      return null;
    }
    return new Agb(JsonUtils.getIntOr(json, "id", 0), JsonUtils.getStringOr(json, "text", ""));
  }

  public int getId()
  {
    return id;
  }
}
