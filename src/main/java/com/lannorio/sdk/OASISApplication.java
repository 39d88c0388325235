/*
 * Registers one lifecycle listener in onCreate, whose only work is to store the task id of each
 * activity as it pauses; getTaskId reads that int back.
 */
package com.lannorio.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The game's application class, as the SDK expects it (the manifest names it). It keeps the task
 * of the activity paused last, which a push notification brings forward.
 */
public class OASISApplication extends Application {
    private int taskId;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                // Overwritten on every pause, so after activities in two tasks pause in turn, it
                // holds the second one's task.
                taskId = activity.getTaskId();
            }

            // The remaining callbacks are empty but must be present, since the interface declares
            // them all.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** The task of the activity paused last, 0 before any. */
    public int getTaskId() {
        return taskId;
    }
}
