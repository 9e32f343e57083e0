// Stand-in for Google Play services location (LocationCallback), written from its callers.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
