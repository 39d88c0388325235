package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Cloud Messaging's listener service (play-services-gcm is not on Maven
 * Central): a push message delivered to the service (action com.google.android.c2dm.intent.RECEIVE,
 * extra "from" and the message's data as extras) reaches onMessageReceived.
 */
public abstract class GcmListenerService extends Service {
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            String from = data.getString("from");
            data.remove("from");
            // This stub calls onMessageReceived on the main thread; Play services'
            // GcmListenerService calls it on a background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
