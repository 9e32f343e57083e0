package de.norlalin.htd.android.lib.util;

import android.content.SharedPreferences;

import de.norlalin.sys4.lib.PinCodec;

/**
 * The credentials of the user logged in on this device. Requests carry the PIN in their
 * organisation-id slot; HttpsRequest hashes it, and an empty one makes it use the stored PIN.
 */
public final class DeviceInfo {

    private static String pin = "";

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
    public static String getOrganisationId() {
        return pin;
    }
}
