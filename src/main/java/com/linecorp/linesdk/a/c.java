/*
 * Exposes one shared instance of com.linecorp.a.a.a.b, built with a fixed name string, and starts
 * a one-time background call of its a(Context) method on a newly created single-thread executor.
 */
package com.linecorp.linesdk.a;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.concurrent.Executors;

public final class c {

    @NonNull
    public static com.linecorp.a.a.a.b a() {
        return a;
    }

    @NonNull
    private static final com.linecorp.a.a.a.b a = new com.linecorp.a.a.a.b(
            "com.linecorp.linesdk.sharedpreference.encryptionsalt");
    private static volatile boolean b = false;

    // Initializes the preferences once, on a background thread
    public static void a(@NonNull Context context) {
        if (b) {
            return;
        }
        b = true;
        // The application context outlives any Activity, so the background task does not keep the
        // caller's Activity alive.
        Executors.newSingleThreadExecutor().execute(new a(context.getApplicationContext()));
    }

    private static final class a implements Runnable {
        @NonNull
        private final Context a;

        a(@NonNull Context context) {
            this.a = context;
        }

        @Override
        public final void run() {
            // Here c.a names the static field rather than the nested class a, because Java picks
            // the variable, so this calls a(Context) on the shared instance.
            c.a.a(a);
        }

    }
}
