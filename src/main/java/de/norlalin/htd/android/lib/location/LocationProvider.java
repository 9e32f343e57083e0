package de.norlalin.htd.android.lib.location;

/**
 * Implemented by the host activity: it owns one LocationFetcher, hands each request on to
 * LocationFetcher.requestLocation and forwards onRequestPermissionsResult to
 * LocationFetcher.onPermissionResult. The receiver gets the current location, or null when none
 * could be had.
 */
public interface LocationProvider {
    void requestLocation(LocationFetcher.LocationReceiver receiver);
}
