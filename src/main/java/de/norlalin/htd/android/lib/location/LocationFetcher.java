/*
 * Obtains a single location fix for an activity through the fused location provider, after
 * checking that the device location settings satisfy a high-accuracy request. Without the
 * fine-location permission, requestLocation queues the receiver and asks for the permission with
 * request code 1. The host must then forward the result to onPermissionResult, which either
 * fetches for the queue or answers it with null. Each fetch shows a progress dialog and delivers
 * the first result to its own listener and to every queued receiver, then stops updates. The
 * dialog also serves as the marker that no result has arrived yet.
 */
package de.norlalin.htd.android.lib.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import de.norlalin.htd.android.lib.dialog.DialogHelper;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public final class LocationFetcher {

    public static final String TAG = "de.norlalin.htd.android.lib.location.a";
    /** Milliseconds to wait for a fix; then the receivers get null. */
    public static final long FIX_TIMEOUT = 30000;
    public SettingsClient settingsClient;
    public FusedLocationProviderClient fusedClient;
    /**
     * Receivers waiting on the permission dialog; the next result delivered by any fetch serves
     * them, and then they are removed.
     */
    public List<LocationReceiver> receivers = new ArrayList<>();
    public Activity activity;

    public LocationFetcher(Activity activity) {
        this.activity = activity;
        fusedClient = LocationServices.getFusedLocationProviderClient(activity);
        settingsClient = LocationServices.getSettingsClient(activity);
    }

    /**
     * With permission the listener is served directly and never queued; without it, the listener
     * waits in receivers until onPermissionResult.
     */
    public void requestLocation(LocationReceiver listener) {
        if (!hasPermission()) {
            if (receivers != null) {
                receivers.add(listener);
            }
            requestPermissionWithRationale();
        } else {
            fetchWithSettings(listener);
        }
    }

    public final void fetchWithSettings(LocationReceiver listener) {
        LocationRequest locationRequest = createLocationRequest();
        final Dialog progressDialog = DialogHelper.showProgressDialog(activity);
        // Location updates are only requested once the settings check succeeds; on cancellation or
        // failure the progress dialog is just dismissed.
        settingsClient.checkLocationSettings(buildSettingsRequest(locationRequest))
                .addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                    // Kept as a field so the update callback can unregister itself and the timeout
                    // runnable can call it with an empty result.
                    public LocationCallback locationCallback;

                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        LogHelper.logInfo(TAG, "All location settings are satisfied.");
                        fusedClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                                    @Override
                                    public void onLocationResult(LocationResult locationResult) {
                                        super.onLocationResult(locationResult);
                                        // Null when the result holds no locations, which is what
                                        // the timeout's empty result produces.
                                        Location result = locationResult.getLastLocation();
                                        if (listener != null) {
                                            listener.onLocation(result);
                                        }
                                        if (!receivers.isEmpty()) {
                                            for (LocationReceiver receiver : receivers) {
                                                receiver.onLocation(result);
                                            }
                                            // Cleared after notifying so a later result does not
                                            // reach the same receivers twice.
                                            receivers.clear();
                                        }
                                        // Stopping here means this fetch reports only its first
                                        // result, even though the request asks for repeated
                                        // updates.
                                        fusedClient.removeLocationUpdates(locationCallback);
                                        progressDialog.dismiss();
                                    }
                                }
                                , Looper.myLooper());
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Once the dialog is dismissed a result has already been
                                // delivered, so the empty result is only sent while the fetch is
                                // still waiting.
                                if (progressDialog.isShowing()) {
                                    locationCallback.onLocationResult(LocationResult.create(new ArrayList<Location>()));
                                }
                            }
                        }, FIX_TIMEOUT);
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Only the two listed status codes show the settings error dialog; any
                        // other code ends with just the dialog dismissed.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                ErrorDialog.showLocationSettingsError(activity);
                                break;
                        }
                    }
                });
    }

    /**
     * The host activity forwards its onRequestPermissionsResult here: after a grant the waiting
     * receivers get the fix, after a refusal they get null.
     */
    public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
        // Other request codes belong to other permission requests, and with an empty queue there
        // is nobody to answer.
        if (requestCode != 1 || receivers.isEmpty()) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A null listener makes the queued receivers the only recipients of this fetch.
            fetchWithSettings(null);
        } else {
            for (LocationReceiver receiver : receivers) {
                receiver.onLocation(null);
            }
            receivers.clear();
        }
    }

    public final void requestPermission() {
        // Request code 1 is the value onPermissionResult checks for.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    public final void requestPermissionWithRationale() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LogHelper.logInfo(TAG, "Displaying permission rationale to provide additional context.");
            requestPermission();
        } else {
            LogHelper.logInfo(TAG, "Requesting permission");
            requestPermission();
        }
    }

    public final boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public final LocationSettingsRequest buildSettingsRequest(LocationRequest locationRequest) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        return builder.build();
    }

    public final LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Preferred interval 10 s and fastest 5 s, both in milliseconds.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * Called once per fetch; the location is null after the timeout or a refused permission.
     */
    public interface LocationReceiver {
        void onLocation(Location location);
    }
}
