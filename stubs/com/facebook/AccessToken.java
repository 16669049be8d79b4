package com.facebook;

import java.util.List;

/**
 * Stand-in for the Facebook SDK's AccessToken: the signed-in user's id, the token string the
 * login issued and the permissions it grants; the current one is the signed-in session.
 */
public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    final List<String> permissions;

    AccessToken(String token, String userId, List<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "{AccessToken user:" + userId + " permissions:" + permissions + "}";
    }
}
