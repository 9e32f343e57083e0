package de.norlalin.htd.android.lib.pauswahl.obj;

import org.json.JSONObject;

/**
 * The tariff's first selection screen (screen1), kept as its JSON description.
 */
public class Screen1
{
  public final JSONObject description;

  public Screen1(final JSONObject description)
  {
    this.description = description;
  }

  public static Screen1 fromJson(final JSONObject json)
  {
    return new Screen1(json);
  }

  @Override
  public String toString()
  {
    return description.toString();
  }
}
