/*
 * Stands in for the engine: MainActivity.isUnity returns false while it is current. Both
 * CallFunction forms turn a call into a text line, which is appended to a scrolling log.
 */
package api.pwrd.develop;

import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import api.pwrd.core.main.MainActivity;

/**
 * The launcher when there is no engine: every message meant for the engine is shown on screen.
 */
public class DevelopActivity extends MainActivity {
    private static final String TAG = "DevelopActivity";

    private TextView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The log exists before start-up, whose first messages arrive during super.onCreate.
        logView = new TextView(this);
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(logView);
        setContentView(scrollView);
    }

    public void CallFunction(String function, String param) {
        // For example, function OnLogin with param ok shows OnLogin(ok); the three-argument form
        // adds the game object in front, as Obj.OnLogin(ok).
        show(function + "(" + param + ")");
    }

    public void CallFunction(String function, String param, String gameObject) {
        show(gameObject + "." + function + "(" + param + ")");
    }

    private void show(final String line) {
        Log.i(TAG, line);
        // The append goes through runOnUiThread, so callers off the UI thread never touch the view
        // directly.
        runOnUiThread(new Runnable() {
            public void run() {
                logView.append(line + "\n");
            }
        });
    }
}
