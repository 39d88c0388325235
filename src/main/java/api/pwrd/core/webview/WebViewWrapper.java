/*
 * Drives a single web view dialog from static calls. init creates or reuses one shared WebViewData
 * and records its name and insets, and load stores a URL on it. show, hide and destroy run on the
 * UI thread of MainActivity.currentActivity. load, show, hide and destroy log and ignore any name
 * that differs from the one given to init. show creates a WebViewDialog on first use, and destroy
 * drops it but keeps the data.
 */
package api.pwrd.core.webview;

import android.util.Log;

import api.pwrd.core.main.MainActivity;

public class WebViewWrapper {
    /**
     * Null until the first successful show, and null again after destroy.
     */
    private static WebViewDialog dialog;
    /**
     * Created by init and never reset to null in this class; its name is the only web view name
     * accepted.
     */
    private static WebViewData dialogData;

    /**
     * 修改 WebView 的显示区域
     *
     * @param name   webview 唯一标示
     * @param top    网页顶部空出的空隙
     * @param left   网页左部空出的空隙
     * @param bottom 网页底部空出的空隙
     * @param right  网页右部空出的空隙
     */
    public static void changeInsets(String name, int top, int left, int bottom, int right) {
        if (null == dialogData) {
            Log.e("com.wanmei.ff", "WebViewWrapper：Please call init before show");
            return;
        }
        // Each inset is multiplied by density, divided by 3 and truncated. With density 2.0, a top
        // of 30 becomes 2.0*30/3 = 20; with density 3.0 it stays 30.
        float density = MainActivity.currentActivity.getResources().getDisplayMetrics().density;
        Log.i("com.wanmei.ff", "density:" + density);
        dialogData.top = (int) (density * top / 3);
        dialogData.left = (int) (density * left / 3);
        dialogData.bottom = (int) (density * bottom / 3);
        dialogData.right = (int) (density * right / 3);
    }

    /**
     * 销毁 WebView 绑定的窗口对象
     *
     * @param name webview 唯一标示
     */
    public static void destroy(final String name) {
        // This check skips posting work when init was never called. The runnable repeats it
        // because it runs later on the UI thread.
        if (null == dialogData) {
            Log.e(MainActivity.getApplicationName(), "似乎我应该关闭一个 WebViewDialog 但是没找到？");
            return;
        }
        MainActivity.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (null == dialogData) {
                    Log.e("com.wanmei.ff", "WebViewWrapper：Please call init before hide");
                } else if (!dialogData.name.equals(name)) {
                    Log.e("com.wanmei.ff", "WebViewWrapper：Can't find webview " + name);
                } else if (null != dialog) {
                    dialog.dismiss();
                    // Clearing the reference makes the next show build a new WebViewDialog instead
                    // of reusing the dismissed one.
                    dialog = null;
                }
            }
        });
    }

    /**
     *
     * @param name     webview 唯一标示
     * @param animated 是否播放消失动画
     * @param style    播放消失动画的样式
     * @param duration 播放消失动画 动画时间
     */
    public static void hide(final String name, final boolean animated, final int style, final float duration) {
        MainActivity.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (null == dialogData) {
                    Log.e("com.wanmei.ff", "WebViewWrapper：Please call init before hide");
                } else if (!dialogData.name.equals(name)) {
                    Log.e("com.wanmei.ff", "WebViewWrapper：Can't find webview " + name);
                } else if (null != dialog) {
                    dialog.hide(animated, style, duration);
                }
            }
        });
    }

    /**
     * 初始化 窗口对象
     *
     * @param name   webview 唯一标示
     * @param top    网页顶部空出的空隙
     * @param left   网页左部空出的空隙
     * @param bottom 网页底部空出的空隙
     * @param right  网页右部空出的空隙
     */
    public static void init(String name, int top, int left, int bottom, int right) {
        // A second init keeps the existing object, so an earlier URL survives while the name and
        // insets are overwritten.
        if (null == dialogData) {
            dialogData = new WebViewData();
        }
        dialogData.name = name;
        changeInsets(name, top, left, bottom, right);
    }

    /**
     * @param name webview 唯一标示
     * @param url  web view url
     */
    public static void load(String name, String url) {
        if (null == dialogData) {
            Log.e("com.wanmei.ff", "WebViewWrapper：Please call init before load");
        } else if (!dialogData.name.equals(name)) {
            Log.e("com.wanmei.ff", "WebViewWrapper：Can't find webview " + name);
        } else {
            // Only stores the URL on the shared data; this method does not touch the dialog.
            dialogData.url = url;
        }
    }

    /**
     * 显示 WebView
     *
     * @param name        webview 唯一标示
     * @param animation   显示准备动画
     * @param display     显示动画的样式
     * @param displayTime 准备动画时间
     */
    public static void show(final String name, final boolean animation, final int display, final float displayTime) {
        MainActivity.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.w("com.wanmei.ff", "WebViewWrapper：Call web browser show " + name);
                if (null == dialogData) {
                    Log.e("com.wanmei.ff", "WebViewWrapper：Please call init before show");
                } else if (!dialogData.name.equals(name)) {
                    Log.e("com.wanmei.ff", "WebViewWrapper：Can't find webview " + name);
                } else {
                    if (null == dialog) {
                        Log.i("com.wanmei.ff", "WebViewWrapper：Create new dialog" + name);
                        dialog = new WebViewDialog();
                    } else {
                        Log.i("com.wanmei.ff", "WebViewWrapper：Reuse " + name);
                    }
                    // The dialog gets the same WebViewData instance, so later load or changeInsets
                    // calls change the object it holds.
                    dialog.dialogData = dialogData;
                    dialog.show(animation, display, displayTime);
                }
            }
        });
    }


}
