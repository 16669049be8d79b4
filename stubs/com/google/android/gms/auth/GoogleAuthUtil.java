package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Play services' GoogleAuthUtil (used by google-api-client-android's
 * GoogleAccountCredential). Google's token service is not rebuilt here, so no token is ever
 * issued.
 */
public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        throw new GoogleAuthException("no Google sign-in service on this host");
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
        // No token was issued, so there is none to clear.
    }
}
