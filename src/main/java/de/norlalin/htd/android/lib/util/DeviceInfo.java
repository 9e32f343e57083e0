package de.norlalin.htd.android.lib.util;

import android.content.SharedPreferences;

import de.norlalin.sys4.lib.PinCodec;

/**
 * The credentials of the user logged in on this device. Requests carry the PIN (Request.pin);
 * HttpsRequest hashes it, and an empty one makes it use the stored PIN.
 * Also the organisation (transit association, "KVP") and product variant the app works with. Until
 * one is set, the stored active organisation (ACTIVE_KVP) counts.
 */
public final class DeviceInfo {

    private static String pin = "";
    private static Integer kvpId;
    private static int pvId = 0;

    private DeviceInfo() {
    }

    /**
     * Keeps the PIN for this run and stores the mobile number (REG_MOB) and the PIN's hash
     * (SVERSION_CODE, which the PIN dialogs check against). A null PIN keeps the known one.
     */
    public static void storeCredentials(String mobile, String newPin) {
        SharedPreferences.Editor editor = AppSettings.getPrefs().edit();
        editor.putString("REG_MOB", mobile);
        if (newPin != null) {
            pin = newPin;
            editor.putString("SVERSION_CODE", new PinCodec(newPin).encode());
        }
        editor.apply();
    }

    /**
     * The PIN of this run, "" before a login.
     */
    public static String getPin() {
        return pin;
    }

    public static int getKvpId() {
        return kvpId != null ? kvpId : AppSettings.getActiveKvp();
    }

    public static void setKvpId(Integer id) {
        kvpId = id;
    }

    public static int getPvId() {
        return pvId;
    }

    public static void setPvId(Integer id) {
        pvId = id == null ? 0 : id;
    }
}
