// Stand-in for Google Play services (com.google.android.gms.common.api.CommonStatusCodes), written
// from its callers.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    /**
     * The user has to change a setting first (here: switch location on).
     */
    public static final int RESOLUTION_REQUIRED = 6;
}
