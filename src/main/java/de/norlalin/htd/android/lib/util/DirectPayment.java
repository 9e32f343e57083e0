package de.norlalin.htd.android.lib.util;

import org.json.JSONObject;

/**
 * A direct payment option of the tariff (addConfig.directPayment): its key and display name.
 */
public class DirectPayment
{
  public final String key;
  public final String name;

  public DirectPayment(final String key, final String name)
  {
    this.key = key;
    this.name = name;
  }

  public static DirectPayment fromJson(final JSONObject json)
  {
    return new DirectPayment(JsonUtils.getStringOr(json, "key", ""), JsonUtils.getStringOr(json, "name", ""));
  }

  /**
   * Only options with a key can be used.
   */
  public boolean isValid()
  {
    return StringUtils.isNotEmpty(key);
  }

  public String getKey()
  {
    return key;
  }

  @Override
  public String toString()
  {
    return key + " (" + name + ")";
  }
}
