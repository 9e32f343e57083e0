// Stand-in for Google Play services location (SettingsClient), written from its callers: checks
// with Android's LocationManager that a provider able to give the requested fix is switched on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Succeeds when FusedLocationProviderClient would find a provider to ask; fails with
     * RESOLUTION_REQUIRED when location is switched off, and with SETTINGS_CHANGE_UNAVAILABLE when
     * the device has no suitable provider at all.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (manager == null || manager.getAllProviders().isEmpty()) {
            return Task.forException(new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE,
                    "no location provider"));
        }
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (FusedLocationProviderClient.chooseProvider(manager, locationRequest) == null) {
                return Task.forException(new ApiException(CommonStatusCodes.RESOLUTION_REQUIRED,
                        "location is switched off"));
            }
        }
        return Task.forResult(new LocationSettingsResponse());
    }
}
