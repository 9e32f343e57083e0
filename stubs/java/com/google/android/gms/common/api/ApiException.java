// Stand-in for Google Play services (com.google.android.gms.common.api.ApiException), written from
// its callers: a failed call with its status code (CommonStatusCodes, LocationSettingsStatusCodes).
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
