/*
 * Static helpers around the app's private preference file named HTD, plus small padding, bit,
 * number and XML string helpers. Nearly every setting goes through getPrefs, so AppContextHolder
 * must hold a context before any of them runs. Most writers use apply, which queues the write and
 * returns at once. storeActiveKvp, logout and the recovery path of isDefaultVbaLayout use commit,
 * so their values are written before they return. logout resets the database user config, blanks
 * the stored login keys, and then clears the ticket, app state, network session and message
 * singletons.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.analytics.Analytics;
import de.norlalin.htd.android.lib.callback.VersionCallback;
import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.messages.MessageCenter;
import de.norlalin.htd.android.lib.network.NetworkManager;
import de.norlalin.htd.android.payment.logpay.LogpayStatusChecker;
import de.norlalin.sys4.lib.PinCodec;

public class AppSettings {

	/**
	 * The first six keys name the dimensions in the same order as the six slots of
	 * TicketProduct.values.
	 */
	public static final String[] FILTER_KEYS = {"ts", "area","time", "users", "comf", "qual", "vfd", "from", "to", "zone", "ident", "route"};

    /**
     * Floor of the base-two logarithm by repeated halving: 8 gives 3, and 10 goes 5, 2, 1 to give
     * 3 as well. Zero or a negative value is logged as an error and returns 0.
     */
    public static int log2( long bitvektor )
    {
        int log = 0;
        if ( bitvektor > 0 ) {
            while ( bitvektor != 1 ) { bitvektor /= 2; log++; }
        } else {
            LogHelper.logError("EjcGlobal", "getLog2 mit ung\u00fcltigem 'value' aufgerufen!");
        }
        return( log );
    }

    /**
     * Left-pads the decimal text with zeros up to length and never truncates: (7, 3) gives 007,
     * (1234, 3) gives 1234. formatIntPadded and padWithZeros pad the same way.
     */
    public static String padIntWithZeros(int value, int length) {
        String ps = Integer.toString(value);
        while (ps.length()<length) ps="0"+ps;
        return ps;
    }

    /**
     * Doubles a one-bit mask until it meets a set bit of the input, then takes log2 of that mask:
     * 12, binary 1100, stops at 4 and returns 2. Inputs below 1 return 0, the same as any odd
     * input.
     */
    public static int lowestSetBitIndex( long bitvektor )
    {
        int pos = 0;
        long val = 1;

        if ( bitvektor < 1 ) return pos;
        while ((bitvektor & val) != val) val *= 2;
        pos = log2(val);
        return pos;
    }

	/**
	 * Attributes are written only when both arrays are non-null and of equal length; otherwise
	 * none are written. Names, values and text go in as given, so ("a", "x", {"k"}, {"v"}) gives
	 * <a k="v">x</a>, and a null text gives <a></a>.
	 */
	public static String buildXmlElement(String tagname, String txt, String[] attrNames, String[] attrVals)
	{
		String xe = "<" + tagname ;
		if ((attrNames != null) && (attrVals != null))
		{
			if (attrNames.length == attrVals.length)
			{
				for (int aiter = 0; aiter < attrNames.length ;++aiter)
				{
					xe += " " + attrNames[aiter] + "=\"" + attrVals[aiter] + "\"";
				}
			}
		}
		xe+=">";
		if (txt != null) xe += txt;
		xe += "</" + tagname + ">";
		return xe;
	}

	/**
	 * The value is stored under _LOCAL_BRIGHTNESS_, and getLocalBrightness returns its defval
	 * until this has run once.
	 */
	public static void setLocalBrightness(float val)
	{
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor =settings.edit();
		editor.putFloat("_LOCAL_BRIGHTNESS_", val);
		editor.apply();
	}

	public static float getLocalBrightness(float defval)
	{
		return getPrefs().getFloat("_LOCAL_BRIGHTNESS_", defval);
	}

	public static String padWithZeros(String ps, int length) {
        while (ps.length()<length) ps="0"+ps;
		return ps;
	}

	/**
	 * Prepends the length as at least two digits: "abc" gives "03abc", and text of 100 or more
	 * characters gets a three-digit prefix.
	 */
	public static String prefixWithLength(String txt) 
	{
        return padIntWithZeros(txt.length(), 2) + txt;
	}
	
	public static int getMaxTransfers(int defval)
	{
		return getPrefs().getInt("VBA_MAX_UMSTIEGE", defval);
	}
	
	public static int getWalkingSpeed(int defval)
	{
		return getPrefs().getInt("VBA_GEH_GESCHWINDIGKEIT", defval);
	}

	/**
	 * clearFlag, markFlagSet and isFlagSet share one boolean per key, and a key never written
	 * reads as false, just like a cleared one.
	 */
	public static void clearFlag(String sPref)
	{
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(sPref, false);
		editor.apply();
	}
	
	public static void markFlagSet(String sPref)
	{
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(sPref, true);
		editor.apply();
	}

	public static boolean isFlagSet(String sPref)
	{
		return getPrefs().getBoolean(sPref, false);
	}

	public static boolean isLogToFile()
	{
		return getPrefs().getBoolean("log_to_file", false);
	}
	
	public static void setLogToFile(boolean enabled)
	{
		getPrefs().edit().putBoolean("log_to_file", enabled).apply();
	}

	public static boolean isSmSearchEnabled()
	{
		return getPrefs().getBoolean("sm_search", false);
	}
	
	public static void setSmSearchEnabled(boolean enabled)
	{
		getPrefs().edit().putBoolean("sm_search", enabled).apply();
	}

	/**
	 * Defaults to true, so the info counts as needed until clearMonheimPrepurchaseInfo stores
	 * false.
	 */
	public static boolean needsMonheimPrepurchaseInfo()
	{
		return getPrefs().getBoolean("need_show_monheim_prepurchase_info", true);
	}
	
	public static void clearMonheimPrepurchaseInfo()
	{
		getPrefs().edit().putBoolean("need_show_monheim_prepurchase_info", false).apply();
	}

	public static boolean hasStoredData() {
		return HandyTicketDatabase.getInstance(AppContextHolder.getContext()).hasValidUid();
	}
	
	/**
	 * True only when the whole string parses as a signed int: "-12" passes, while "1.5",
	 * "3000000000" and null fail.
	 */
	public static boolean isNumeric(String str)
	{
	  try
	  {
	    Integer.parseInt(str);
	  }
	  catch(NumberFormatException nfe)
	  {
	    return false;
	  }
	  return true;
	}
	
	
	public static boolean[] getBooleanArray(Context ctx, String prefname, String pdefault)
	{
	    String p = getPrefs().getString(prefname, pdefault);

	    // An empty stored value splits into one empty piece, giving {false}. parseBoolean is true
	    // only for "true" in any case, so "true, x,TRUE" gives {true, false, true}.
	    String[] atoms = p.split(",");
	    boolean[] flags = new boolean[atoms.length];
	    for (int c=0; c < flags.length;++c)
	    {
	    	try {
	    		flags[c] = Boolean.parseBoolean(atoms[c].trim());
	    	} catch (Exception ex)
	    	{
	    		flags[c] = true;
	    	}
	    }
	    return flags;
	}

	public static int getSelectedRouteType(int ddef)
	{
		return getPrefs().getInt("VBA_SELECTED_ROUTE_TYPE", ddef);
	}

	/**
	 * Linear search over its own key list. An unknown key returns 0, the same as a match on ts.
	 */
	public static int indexOfKey(String key)
	{
	    String[] akeys = new String[] {"ts", "area","time","user", "comf", "qual", "vfd", "von", "nach", "in", "ident", "route"};
	
	    for (int c=0;c<akeys.length;++c)
	    	if (key.compareTo(akeys[c])==0) return c;
	    return 0;
	}

	public static boolean isProductionOrConfigured(Context context) {
		return isProductionPackage(context) || hasConfigEndpoint(context);
	}

	/**
	 * True when the package name has the production prefix and does not continue into the test
	 * prefix below it.
	 */
	public static boolean isProductionPackage(Context context) {
		return context.getPackageName().startsWith("de.norlalin")
				&& !context.getPackageName().startsWith("de.norlalin.test");
	}
	
	public static boolean hasConfigEndpoint(Context context) {
		return !TextUtils.isEmpty(AppConfig.getInstance(context).getEndpoint());
	}
	
	public static boolean isDefaultVbaLayout(FragmentActivity myact)
	{
		// getInt throws when the key holds a value of another type. The catch then overwrites it
		// with 1 and commits, so later reads succeed and report the default layout.
		try  {
			int resval = getPrefs().getInt("_DEFAULT_VBA_LAYOUT", 1);
			return (resval == 1);
		} catch (Exception ex)
		{
			SharedPreferences sp = getPrefs();
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt("_DEFAULT_VBA_LAYOUT", 1);
			edit.commit();
			return true;
		}
	}

	/**
	 * Returns the product config's registration id only when the app config allows registration
	 * and the id is not empty; otherwise it returns null.
	 */
	public static String getStoredRegistration(Context currentContextWrapper) {
        if (AppConfig.getInstance(currentContextWrapper).isRegistrationAllowed()) {
            String regId = ProductConfig.getInstance(currentContextWrapper).getRegistrationId();
            if (StringUtils.isEmpty(regId)) {
                return null;
            }
            return StringUtils.isEmpty(regId) ? null : regId;
        }
        
        return null;
	}

	public static void setFavoriteSortPosition(int pos)
	{
		getPrefs().edit().putInt("FAVORITE_SORT_POSITION", pos).apply();
	}
	
	public static int getFavoriteSortPosition() 
	{
		return getPrefs().getInt("FAVORITE_SORT_POSITION", 0);
	}

	/**
	 * Hands back the editor without applying it, so a caller can add more changes and save them in
	 * one go. storePin applies it on its own.
	 */
	public static SharedPreferences.Editor editStoredPin(String pin) {
		return getPrefs().edit().putString("STORED_PIN", pin);
	}

	/**
	 * Stores the kvp together with the product config's current version and commits synchronously.
	 * The kvp is also logged at error level.
	 */
	public static void storeActiveKvp(Context context, int kvp) {
		LogHelper.logError("EjcGlobal", "setAktivKvp: " + String.valueOf(kvp));

		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor editor = settings.edit();
		try {
			editor.putInt("ACTIVE_KVP", kvp);
			editor.putString("ACTIVE_TM_VERSION", ProductConfig.getInstance(context).getVersion());
		} catch (NumberFormatException e) {
			LogHelper.logError("EjcGlobal", "NumberFormatException in storeTarif");
		}
		editor.commit();
	}

	public static boolean isVersionMatching(String version) {
        if (StringUtils.isEmpty(version)) {
            return false;
        }
		// The given version is encoded with PinCodec and must equal the stored SVERSION_CODE
		// exactly. An empty version is rejected before any encoding.
		String v = getSversionCode();

		return new PinCodec(version).encode().equals(v);
	}
	
	public static VersionCallback createVersionCallback() {
		return new VersionCallback() {
			@Override
			public boolean matches(String version) {
				return AppSettings.isVersionMatching(version);
			}
		};
	}

	public static void setKvbMigrationShowDate(long nextShow)
	{
		getPrefs().edit().putLong("KVB_MIGRATION_INFO_SHOW_DATE", nextShow).apply();
	}

	public static long getKvbMigrationShowDate() {
		return getPrefs().getLong("KVB_MIGRATION_INFO_SHOW_DATE", 0);
	}
	
	public static void logout()
	{
		Context ctx = AppContextHolder.getContext();
		
		if (ctx == null) return;
		
		HandyTicketDatabase.getInstance(ctx).resetUserConfig();		
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor edit = settings.edit();
		// These keys are blanked rather than removed, except the one removed below. commit makes
		// the changes persist before the singletons are reset.
		edit.putString("REG_MOB", "");
		edit.putString("STORED_PIN", "");
        edit.putString("SVERSION_CODE", "");
		edit.putInt("NOTI_NUM_ACTIVE_TICKETS", 0);
		edit.remove("LOGPAY_REGISTERED");

		edit.commit();

		AppContext.setTicket(null);

		LogpayStatusChecker.getInstance().clearFetchTimes();

		AppState.reset();
		
		NetworkManager.getInstance().clearSession();

		Analytics.getInstance().track("logout");

        MessageCenter.getInstance().clear();
	}

    /**
     * Looks up the file on every call. A null context from AppContextHolder makes this throw
     * NullPointerException.
     */
    public static SharedPreferences getPrefs() {
        return AppContextHolder.getContext().getSharedPreferences("HTD", Context.MODE_PRIVATE);
    }

    public static String getSversionCode() {
		return AppSettings.getPrefs().getString("SVERSION_CODE", "");
	}

	public static boolean isRequestEncodingOff() {
		return getPrefs().getBoolean("TURN_OFF_REQUESTS_ENCODING", false);
    }
	
	public static void setRequestEncodingOff(boolean off) {
		getPrefs().edit().putBoolean("TURN_OFF_REQUESTS_ENCODING", off).apply();
	}

	public static boolean isFingerprintEnabled() {
		return getPrefs().getBoolean("USE_FINGERPTINT", false);
	}

	public static void setFingerprintEnabled(boolean useFingerprint) {
		SharedPreferences settings = getPrefs();
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("USE_FINGERPTINT", useFingerprint);
		edit.apply();
	}

	public static void storePin(String pin) {
		editStoredPin(pin).apply();
	}

    public static int getActiveKvp() {
    	return getPrefs().getInt("ACTIVE_KVP", -1);
	}

	// mit 0 aufgefüllte Zeichenkette zurückgeben
	public static String formatIntPadded(int num, int len) {
		String formatted = String.valueOf(num);

		while (formatted.length()<len){
			formatted = "0" + formatted;
		}

		return formatted;
	}

	/**
	 * Parses a dotted version into three ints over the default 1.0.0, so "2.5" gives {2, 5, 0}. A
	 * piece that is not a number is logged and keeps its default, so an unset value still gives
	 * {1, 0, 0}.
	 */
	public static int[] getTarifStrukturVersion(Context mycontext) {
		int[] defval = new int[]{1, 0, 0};
		String myversion = AppSettings.getPrefs().getString(
				"TARIF_STRUKTUR_VERSION", "");

		String[] tmp = myversion.split("\\.");
		for (int xiter = 0; xiter < tmp.length; ++xiter) {
			try {
				defval[xiter] = Integer.parseInt(tmp[xiter]);
			} catch (NumberFormatException ex) {
				LogHelper.logError("EjcGlobal",
						"Illegal TARIF_STRUKTUR_VERSION TARIF_STRUKTUR_VERSION");
			}
		}

		return defval;
	}
}
