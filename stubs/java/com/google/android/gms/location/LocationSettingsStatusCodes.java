// Stand-in for Google Play services location (LocationSettingsStatusCodes), written from its
// callers.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    /**
     * The device has no location provider that could be switched on.
     */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
