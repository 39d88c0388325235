/*
 * The constructor builds one full-screen, transparent, untitled dialog around a JavaScript-enabled
 * WebView; show and hide then work on it, and dialogData must be set before show is called.
 */
package api.pwrd.core.webview;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import api.pwrd.core.main.MainActivity;

/**
 * A dialog over the current activity holding one WebView, inset by the record's margins. It loads
 * the record's url each time it is shown; show and hide fade over the given seconds when asked.
 */
public class WebViewDialog extends Dialog {
    public WebViewData dialogData;

    private final WebView webView;

    public WebViewDialog() {
        // The context is MainActivity.currentActivity, so the dialog must be built after some
        // activity's onCreate.
        super(MainActivity.currentActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(getContext());
        // A plain WebViewClient makes pages and their links load inside this view.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        FrameLayout root = new FrameLayout(getContext());
        root.addView(webView);
        setContentView(root);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void show(boolean animation, int style, float seconds) {
        // The existing FrameLayout params get new margins on every show, so a changed record takes
        // effect at the next show.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        params.setMargins(dialogData.left, dialogData.top, dialogData.right, dialogData.bottom);
        webView.setLayoutParams(params);
        // A null url leaves whatever page was loaded before.
        if (dialogData.url != null) {
            webView.loadUrl(dialogData.url);
        }
        show();
        // Alpha is reset on every show because an animated hide leaves it at 0; with seconds 0.5
        // the fade-in runs 500 ms.
        webView.setAlpha(animation ? 0f : 1f);
        if (animation) {
            webView.animate().alpha(1f).setDuration((long) (seconds * 1000));
        }
    }

    public void hide(boolean animated, int style, float duration) {
        if (!animated) {
            hide();
            return;
        }
        // The dialog hides only when the fade ends; a duration of 1.5 gives 1500 ms.
        webView.animate().alpha(0f).setDuration((long) (duration * 1000)).withEndAction(new Runnable() {
            public void run() {
                hide();
            }
        });
    }
}
