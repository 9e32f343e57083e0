/*
 * Reads typed values from org.json objects, either directly or from inside a child object named
 * pChild, and returns the caller's default instead of throwing. Each reader catches only
 * JSONException, which covers a missing key, a missing child object or a value that cannot be
 * converted. It logs the key name with the message and returns pDefault. A null pParent still
 * throws NullPointerException, since that is not caught.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
	/**
	 * value is assigned only after the whole chain succeeds, so a missing child or key leaves
	 * pDefault in place. A stored text "null" is treated the same as JSON null.
	 */
	public static String getNestedString(JSONObject pParent, String pChild, String pName, String pDefault)
	{
		String value = pDefault;
		
		try
		{
			value = pParent.getJSONObject(pChild).getString(pName);
			
			// JSON-null kommt als Text "null" zurueck
			if (value.compareTo("null") == 0)
				value = pDefault;
		}
		catch (JSONException je)
		{
			LogHelper.logTraceSilent(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return value;
	}
	
	public static long getNestedLong(JSONObject pParent, String pChild, String pName, long pDefault)
	{
		long value = pDefault;
		
		try
		{
			value = pParent.getJSONObject(pChild).getLong(pName);
		}
		catch (JSONException je)
		{
			LogHelper.logTraceSilent(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return value;
	}
	
	public static int getNestedInt(JSONObject pParent, String pChild, String pName, int pDefault)
	{
		int value = pDefault;
		
		try
		{
			value = pParent.getJSONObject(pChild).getInt(pName);
		}
		catch (JSONException je)
		{
			// Unlike the other readers, this one logs its failure through logInfo rather than
			// logTraceSilent.
			LogHelper.logInfo(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return value;
	}
	
	public static String getStringOr(JSONObject pParent, String pName, String pDefault)
	{
		String value = pDefault;
		
		try
		{
			value = pParent.getString(pName);
			
			// JSON-null kommt als Text "null" zurueck
			if (value.compareTo("null") == 0)
				value = pDefault;
		}
		catch (JSONException je)
		{
			LogHelper.logTraceSilent(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return value;
	}
	
	public static long getLongOr(JSONObject pParent, String pName, long pDefault)
	{
		long value = pDefault;
		
		try
		{
			value = pParent.getLong(pName);
		}
		catch (JSONException je)
		{
			LogHelper.logTraceSilent(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return value;
	}
	
	public static int getIntOr(JSONObject pParent, String pName, int pDefault)
	{
		int value = pDefault;
		
		try
		{
			value = pParent.getInt(pName);
		}
		catch (JSONException je)
		{
			LogHelper.logTraceSilent(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return value;
	}
}
