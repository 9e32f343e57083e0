package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lookup helpers that never throw JSONException: a missing key, a missing child object or a value
 * that cannot be converted returns the caller's default and is only logged. A null pParent is not
 * caught.
 */
public class JsonUtils
{
	/**
	 * Reads pParent[pChild][pName]. A JSON null, and equally the literal text "null", yields
	 * pDefault.
	 */
	public static String getNestedString(JSONObject pParent, String pChild, String pName, String pDefault)
	{
		String parentString = pDefault;
		
		try
		{
			parentString = pParent.getJSONObject(pChild).getString(pName);
			
			// JSON-null kommt als Text "null" zurueck
			if (parentString.compareTo("null") == 0)
				parentString = pDefault;
		}
		catch (JSONException je)
		{
			LogHelper.logTraceSilent(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return parentString;
	}
	
	public static long getNestedLong(JSONObject pParent, String pChild, String pName, long pDefault)
	{
		long parentInt = pDefault;
		
		try
		{
			parentInt = pParent.getJSONObject(pChild).getLong(pName);
		}
		catch (JSONException je)
		{
			LogHelper.logTraceSilent(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return parentInt;
	}
	
	/**
	 * Same fallback as getNestedLong, but failures are logged at info level instead of being
	 * traced silently.
	 */
	public static int getNestedInt(JSONObject pParent, String pChild, String pName, int pDefault)
	{
		int parentInt = pDefault;
		
		try
		{
			parentInt = pParent.getJSONObject(pChild).getInt(pName);
		}
		catch (JSONException je)
		{
			LogHelper.logInfo(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return parentInt;
	}
	
	/**
	 * Flat variant of getNestedString with the same "null" handling.
	 */
	public static String getStringOr(JSONObject pParent, String pName, String pDefault)
	{
		String parentString = pDefault;
		
		try
		{
			parentString = pParent.getString(pName);
			
			// JSON-null kommt als Text "null" zurueck
			if (parentString.compareTo("null") == 0)
				parentString = pDefault;
		}
		catch (JSONException je)
		{
			LogHelper.logTraceSilent(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return parentString;
	}
	
	public static long getLongOr(JSONObject pParent, String pName, long pDefault)
	{
		long parentInt = pDefault;
		
		try
		{
			parentInt = pParent.getLong(pName);
		}
		catch (JSONException je)
		{
			LogHelper.logTraceSilent(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return parentInt;
	}
	
	public static int getIntOr(JSONObject pParent, String pName, int pDefault)
	{
		int parentInt = pDefault;
		
		try
		{
			parentInt = pParent.getInt(pName);
		}
		catch (JSONException je)
		{
			LogHelper.logTraceSilent(JsonUtils.class.getName(), "valueName: " + pName + " - " + je.getMessage());
		}
		
		return parentInt;
	}
}
