package com.facebook;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's GraphRequest and the Graph API server behind it. A POST to
 * /{user}/live_videos by that user, with publish_actions granted, creates a live video whose
 * stream_url is the RTMP ingest address (system property facebook.rtmp.ingest) followed by a new
 * stream key; a GET of /{id}?fields=permalink_url answers a created video's permalink. Anything
 * else, or a token that is not the signed-in session, gets an error response (no JSON). The
 * callback runs on the main thread.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    /** Live video id to the id of the user who created it. */
    private static final Map<String, String> liveVideos = new HashMap<String, String>();
    private static long nextLiveVideoId = 1;

    private final AccessToken accessToken;
    private final String graphPath;
    private final boolean post;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, boolean post, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.post = post;
        this.callback = callback;
    }

    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
        return new GraphRequest(accessToken, graphPath, true, callback);
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, false, callback);
    }

    public void executeAsync() {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first");
        }
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        Uri uri = Uri.parse(graphPath);
        List<String> path = uri.getPathSegments();
        if (accessToken != AccessToken.getCurrentAccessToken()) {
            return new GraphResponse(null, "Error validating access token: the session is not signed in");
        }
        try {
            synchronized (liveVideos) {
                if (post && path.size() == 2 && path.get(1).equals("live_videos")) {
                    if (!path.get(0).equals(accessToken.getUserId())) {
                        return new GraphResponse(null, "(#200) Live videos can only be created by their owner");
                    }
                    if (!accessToken.permissions.contains("publish_actions")) {
                        return new GraphResponse(null, "(#200) Requires publish_actions permission");
                    }
                    String id = String.valueOf(nextLiveVideoId++);
                    liveVideos.put(id, accessToken.getUserId());
                    String ingest = System.getProperty("facebook.rtmp.ingest", "rtmp://127.0.0.1:1935/rtmp/");
                    String streamKey = id + "_" + UUID.randomUUID().toString().replace("-", "");
                    return new GraphResponse(new JSONObject().put("id", id).put("stream_url", ingest + streamKey), null);
                }
                if (!post && path.size() == 1 && "permalink_url".equals(uri.getQueryParameter("fields"))) {
                    String owner = liveVideos.get(path.get(0));
                    if (owner == null) {
                        return new GraphResponse(null, "Object with ID '" + path.get(0) + "' does not exist");
                    }
                    return new GraphResponse(new JSONObject().put("id", path.get(0))
                            .put("permalink_url", "/" + owner + "/videos/" + path.get(0) + "/"), null);
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.toString());
        }
        return new GraphResponse(null, "Unsupported " + (post ? "post" : "get") + " request: " + graphPath);
    }
}
