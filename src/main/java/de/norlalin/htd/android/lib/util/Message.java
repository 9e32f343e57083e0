package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text of the tariff (addConfig.messages), referenced by its id from the products.
 */
public class Message
{
  public final int id;
  public final String text;

  public Message(final int id, final String text)
  {
    this.id = id;
    this.text = text;
  }

  public static Message fromJson(final JSONObject json) throws JSONException
  {
    return new Message(json.getInt("id"), json.getString("text"));
  }

  public int getId()
  {
    return id;
  }

  public String getText()
  {
    return text;
  }
}
