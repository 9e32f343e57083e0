// Stand-in for Google Play services location (LocationResult), written from its callers: the fix
// that Android's LocationManager delivered.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final Location location;

    public LocationResult(Location location) {
        this.location = location;
    }

    /** The last of the fixes; none gives null. */
    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations.isEmpty() ? null : locations.get(locations.size() - 1));
    }

    public Location getLastLocation() {
        return location;
    }
}
