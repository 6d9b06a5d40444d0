// Stand-in for Google sign-in's GoogleApiClient (Play services not available here): connecting
// always succeeds; connection callbacks are answered on the main thread, at once for a callback
// registered while connected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connecting always succeeds here and Builder ignores its context and every API added, whereas
 * Play services connects asynchronously and can fail, telling its connection-failed listeners.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected;

    private GoogleApiClient() {
    }

    public void connect() {
        if (connected) return;
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
            notifyConnected(callback);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.add(callback);
        if (connected) notifyConnected(callback);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    private void notifyConnected(ConnectionCallbacks callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected && callbacks.contains(callback)) callback.onConnected(null);
        });
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public <O> Builder addApi(Object api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
