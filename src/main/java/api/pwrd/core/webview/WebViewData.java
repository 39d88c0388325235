/*
 * Plain holder read by WebViewDialog.show: the url to load and the margins set around the web
 * view.
 */
package api.pwrd.core.webview;

/**
 * The one web view record: its name, its url and its insets in pixels.
 */
public class WebViewData {
    public String name;
    public String url;
    public int top;
    public int left;
    public int bottom;
    public int right;
}
