/*
 * Tests WebViewWrapper's static overlays, which are kept by name. init registers a name with its
 * insets, load sets its URL, and show, hide and destroy post work to the main looper. That work
 * shows a WebViewDialog holding a WebView, or hides or tears it down. The tests find the WebView
 * in the dialog's view tree and check its URL, margins and alpha, and they check that a call
 * naming an unregistered overlay is only logged.
 */
package api.pwrd.core.webview;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import api.pwrd.develop.Develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewWrapperTest {

    /**
     * Depth-first search through the view tree; returns the first WebView found, or null if there
     * is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Advances the main looper's clock by two seconds, so delayed posts and timed effects started
     * by show and hide have finished before the test checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void showsHidesAndDestroysTheWebOverlay() {
        float density = Develop.start(-1).get().getResources().getDisplayMetrics().density;
        // The three inset values after the name become the top, left and bottom margins, each
        // divided by 3 and scaled by the display density; for example 90 at density 1 gives a top
        // margin of 30.
        WebViewWrapper.init("notice", 90, 30, 60, 0);
        WebViewWrapper.load("notice", "https://example.test/notice");
        WebViewWrapper.show("notice", true, 0, 0.5f);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebViewDialog);
        assertTrue(dialog.isShowing());
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        assertEquals("https://example.test/notice", shadowOf(webView).getLastLoadedUrl());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals((int) (density * 90 / 3), margins.topMargin);
        assertEquals((int) (density * 30 / 3), margins.leftMargin);
        assertEquals((int) (density * 60 / 3), margins.bottomMargin);
        // After the timed show has run, the WebView is fully opaque.
        assertEquals(1f, webView.getAlpha(), 0.01f);

        // New insets set while the overlay is showing are only seen after the hide and the next
        // show, when the top margin becomes density * 30 / 3.
        WebViewWrapper.changeInsets("notice", 30, 0, 0, 0);
        WebViewWrapper.hide("notice", true, 0, 0.5f);
        idle();
        assertFalse(dialog.isShowing());
        WebViewWrapper.show("notice", false, 0, 0);
        idle();
        // Hiding keeps the dialog, and showing again reuses the same instance.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals((int) (density * 30 / 3), ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).topMargin);

        // destroy closes the dialog, but the name and its URL remain: a later show builds a new
        // dialog and loads the same URL again.
        WebViewWrapper.destroy("notice");
        idle();
        assertFalse(dialog.isShowing());
        WebViewWrapper.show("notice", false, 0, 0);
        idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, second);
        assertEquals("https://example.test/notice",
                shadowOf(findWebView(second.getWindow().getDecorView())).getLastLoadedUrl());
        // The test ends with destroy, so no overlay dialog is left showing.
        WebViewWrapper.destroy("notice");
        idle();
    }

    @Test
    public void callsWithAnotherNameAreLoggedAndIgnored() {
        Develop.start(-1);
        WebViewWrapper.init("a", 0, 0, 0, 0);
        WebViewWrapper.load("a", "https://example.test/a");
        // Both the load and the show for "b", which was never initialised, log the same message
        // once each, which gives the count of 2 below.
        WebViewWrapper.load("b", "https://example.test/b");
        WebViewWrapper.show("b", false, 0, 0);
        idle();
        int ignored = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.wanmei.ff")) {
            // The expected text has a full-width colon after the class name, exactly as it is
            // logged.
            if (item.msg.equals("WebViewWrapper：Can't find webview b")) ignored++;
        }
        assertEquals(2, ignored);
        WebViewWrapper.show("a", false, 0, 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The calls naming "b" left "a" untouched, and its URL is still loaded.
        assertEquals("https://example.test/a", shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl());
        WebViewWrapper.destroy("a");
        idle();
    }
}
