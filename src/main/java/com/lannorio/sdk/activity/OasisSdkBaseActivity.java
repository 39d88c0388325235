package com.lannorio.sdk.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Base of the SDK screens: a wait screen over the content and the toolbar (the action bar) with
 * a back button and an optional menu icon.
 */
public class OasisSdkBaseActivity extends AppCompatActivity {
    private View waitScreen;
    private View.OnClickListener backListener;
    private int menuIcon;
    private View.OnClickListener menuListener;

    /** Shows or hides a spinner that covers the screen and takes its touches. */
    public void setWaitScreen(boolean show) {
        if (waitScreen == null) {
            FrameLayout cover = new FrameLayout(this);
            cover.setClickable(true);
            cover.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ((ViewGroup) findViewById(android.R.id.content)).addView(cover, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            waitScreen = cover;
        }
        waitScreen.setVisibility(show ? View.VISIBLE : View.GONE);
        waitScreen.bringToFront();
    }

    /** The back button finishes the screen; a menu icon of 0 means none. */
    public void initializeToolbar(int backIcon, int menuIcon, View.OnClickListener menuListener) {
        initializeToolbar(null, backIcon, menuIcon, menuListener);
    }

    /** The back button runs backListener, or finishes the screen when it is null. */
    public void initializeToolbar(View.OnClickListener backListener, int backIcon, int menuIcon,
                                  View.OnClickListener menuListener) {
        this.backListener = backListener;
        this.menuIcon = menuIcon;
        this.menuListener = menuListener;
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (backIcon != 0) {
                bar.setHomeAsUpIndicator(backIcon);
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuIcon != 0) {
            menu.add(Menu.NONE, 1, Menu.NONE, "").setIcon(menuIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (backListener != null) {
                backListener.onClick(null);
            } else {
                finish();
            }
            return true;
        }
        if (item.getItemId() == 1 && menuListener != null) {
            menuListener.onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A new wait screen over a content view set anew, shown. */
    public void resetWaitScreen() {
        waitScreen = null;
        setWaitScreen(true);
    }

    public boolean isPageClose() {
        return isFinishing() || isDestroyed();
    }
}
