package com.renlavio.clonervision;

/**
 * Requests to the vendor's server and to Twitch's API; each returns the reply body.
 */
public class HttpRequest {

    public static String QueryBlackList() {
        // Finished by the issue "Vendor services".
        return null;
    }

    public static String QueryRatting() {
        // Finished by the issue "Vendor services".
        return null;
    }

    public static String RegisterRequest(String name, String email, String sn) {
        // Finished by the issue "Vendor services".
        return null;
    }

    public static String QueryTwitchChannel(String clientId, String accessToken) {
        // Finished by the issue "Live streaming".
        return null;
    }

    public static String QueryTwitchServer(String clientId) {
        // Finished by the issue "Live streaming".
        return null;
    }
}
