/*
 * Stand-in for Google Play services' GoogleApiClient: there is no Play services process to
 * connect to, so connect and disconnect only log.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    private final List<Api> apis;

    private GoogleApiClient(List<Api> apis) {
        this.apis = apis;
    }

    public void connect() {
        for (Api api : apis)
            Log.d("GoogleApiClient", "connect " + api.name);
    }

    public void disconnect() {
        Log.d("GoogleApiClient", "disconnect");
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
