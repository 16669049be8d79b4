package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Play services' GooglePlayServicesAvailabilityException: a sign-in failed because
 * Play services are missing or out of date; the status says which.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
