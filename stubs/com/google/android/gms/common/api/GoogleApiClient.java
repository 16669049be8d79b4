/*
 * The Builder records each API's options under its key and build hands them to the client; no
 * connection to Play services is ever made.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' GoogleApiClient: the context and the APIs (with their options) a
 * client was built for.
 */
public final class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Object, Object> apiOptions;

    private GoogleApiClient(Context context, Map<Object, Object> apiOptions) {
        this.context = context;
        this.apiOptions = apiOptions;
    }

    public Context getContext() {
        return context;
    }

    public Object getApiOptions(Object api) {
        return apiOptions.get(api);
    }

    public static final class Builder {
        private final Context context;
        private final Map<Object, Object> apiOptions = new HashMap<Object, Object>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api, Object options) {
            apiOptions.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apiOptions);
        }
    }
}
