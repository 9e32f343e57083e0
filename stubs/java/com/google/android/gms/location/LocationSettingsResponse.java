// Stand-in for Google Play services location (LocationSettingsResponse): the location settings
// allow the requested fix.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
