package com.google.android.gms.auth;

/**
 * Stand-in for Play services' GoogleAuthException: a Google sign-in or token request failed.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
