// Stand-in for Google Play services location (LocationResult), written from its callers: the fix
// that Android's LocationManager delivered.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {

    private final Location location;

    public LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
