package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' API client: connect() succeeds, on the main thread, when
 * Play services are available, and otherwise reports the connection failure.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api<?>, Object> options = new HashMap<>();
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The options the API was added with. */
    public Object getOptions(Api<?> api) {
        return options.get(api);
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                connected = status == ConnectionResult.SUCCESS;
                if (connected && callbacks != null) {
                    callbacks.onConnected(null);
                } else if (!connected && failedListener != null) {
                    failedListener.onConnectionFailed(new ConnectionResult(status));
                }
            }
        });
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // This stub only keeps the listener and does not tie the client to the activity, so
            // the client connects only when connect() is called. Play services connects an
            // auto-managed client on the activity's start and disconnects it on stop.
            client.failedListener = listener;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            client.options.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
