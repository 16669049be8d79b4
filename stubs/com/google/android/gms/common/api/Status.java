package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: how a Play services call ended, with a message for a
 * failure (none on success).
 */
public final class Status {
    private final String statusMessage;

    public Status(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
