package com.renlavio.clonervision;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Requests to the vendor's server and to Twitch's API; each returns the reply body. Both addresses
 * are settings, the system properties "vendor.server" and "twitch.api". Callers run them off the UI
 * thread.
 */
public class HttpRequest {

    static String VendorServer() {
        return System.getProperty("vendor.server", "https://www.vendor.example/app");
    }

    static String TwitchApi() {
        return System.getProperty("twitch.api", "https://api.twitch.tv");
    }

    public static String QueryBlackList() throws IOException {
        return Send(new Request.Builder().url(VendorServer() + "/blacklist.json"));
    }

    public static String QueryRatting() throws IOException {
        return Send(new Request.Builder().url(VendorServer() + "/rating.json"));
    }

    public static String QueryUpdateInfo() throws IOException {
        return Send(new Request.Builder().url(VendorServer() + "/update.json"));
    }

    /**
     * Asks the licence server to accept the serial; its reply holds "<L>1" when it does.
     */
    public static String RegisterRequest(String name, String email, String sn) throws IOException {
        return Send(new Request.Builder().url(VendorServer() + "/register").post(new FormEncodingBuilder()
                .add("name", String.valueOf(name)).add("email", String.valueOf(email)).add("sn", String.valueOf(sn)).build()));
    }

    public static String QueryTwitchChannel(String clientId, String accessToken) throws IOException {
        return Send(new Request.Builder().url(TwitchApi() + "/kraken/channel")
                .header("Accept", "application/vnd.twitchtv.v5+json").header("Client-ID", clientId)
                .header("Authorization", "OAuth " + accessToken));
    }

    public static String QueryTwitchServer(String clientId) throws IOException {
        return Send(new Request.Builder().url(TwitchApi() + "/kraken/ingests")
                .header("Accept", "application/vnd.twitchtv.v5+json").header("Client-ID", clientId));
    }

    /**
     * A reply other than 2xx throws, so the caller keeps what it had.
     */
    static String Send(Request.Builder request) throws IOException {
        Response response = new OkHttpClient().newCall(request.build()).execute();
        if (!response.isSuccessful())
            throw new IOException(response.code() + " " + response.message());
        return response.body().string();
    }
}
