/*
 * Retries pay callbacks the server has not yet accepted. startPendingTask schedules one repeating
 * task on a shared daemon Timer. Each run reads the kept callbacks from SdkUtils and sends each
 * query through ApiService. A success removes that order's entry, and a failure leaves it for the
 * next run. SessionState.clear cancels the task through pendingTask.
 */
package com.lannorio.sdk.pay.googleplay.utils;

import android.util.Log;

import com.lannorio.sdk.OasisCallback;
import com.lannorio.sdk.base.service.ApiService;
import com.lannorio.sdk.base.utils.SdkUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GooglePlayPayHelper {
    private static final String TAG = "GooglePlayPayHelper";

    /** How often the pay callbacks the server did not take are sent again. */
    static final long PENDING_PERIOD = 60000;

    /**
     * A daemon timer thread does not keep the process alive, and it runs every scheduled task in
     * turn on that one thread.
     */
    private static final Timer timer = new Timer("oasis-pay", true);

    /** The pending Google Play task; cancelled when the session is cleared. */
    public static TimerTask pendingTask;

    /** Starts sending the kept pay callbacks again, now and then every PENDING_PERIOD. */
    public static void startPendingTask() {
        // Cancelling the previous task first keeps only one retry schedule running however often
        // this is called.
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        // A new TimerTask each time, since a TimerTask that has been scheduled or cancelled cannot
        // be scheduled again.
        pendingTask = new TimerTask() {
            @Override
            public void run() {
                for (final Map.Entry<String, String> entry : SdkUtils.getPendingCallbacks().entrySet()) {
                    ApiService.getInstance().sendPayCallback(entry.getValue(), new OasisCallback() {
                        @Override
                        public void success(Object data) {
                            SdkUtils.removePendingCallback(entry.getKey());
                        }

                        @Override
                        public void error(String msg) {
                            Log.w(TAG, "pay callback of " + entry.getKey() + " not taken: " + msg);
                        }
                    });
                }
            }
        };
        // Delay 0 runs the first pass at once, then every 60000 ms.
        timer.schedule(pendingTask, 0, PENDING_PERIOD);
    }
}
