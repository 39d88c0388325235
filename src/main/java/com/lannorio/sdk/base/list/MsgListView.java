/*
 * Turns a ListView into a pull-to-refresh list whose header row sits hidden above the first item
 * until the user drags down from the top. init inflates and measures the header, hides it with a
 * negative top padding equal to its height, and registers the list as its own scroll listener so
 * onScroll keeps firstVisibleItem current. onTouchEvent moves a state field through DONE, NORMAL
 * (pull to refresh), PRESSED (release to refresh) and REFRESHING, and shifts the header padding
 * with the finger. updateViewByState redraws the header for each state; a release in PRESSED
 * notifies the OnRefreshListener, and the header then stays open until finishRefreshing is called.
 */
package com.lannorio.sdk.base.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannorio.sdk.base.utils.SdkUtils;

import java.util.Date;

public class MsgListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Receives onRefresh when a pull is released past the header height; when null, such a release
     * still enters REFRESHING but nothing is notified.
     */
    public OnRefreshListener refreshListener;
    private LayoutInflater inflater;
    private LinearLayout headView;
    private TextView tipsTextView;
    private TextView lastUpdatedTextView;
    private ImageView arrowImageView;
    private ProgressBar progressBar;

    private RotateAnimation rotateUpAnimation;
    private RotateAnimation rotateDownAnimation;

    /**
     * Measured once in init; headHeight is both the hidden offset of the header and the drag
     * distance that arms a refresh.
     */
    private int headWidth;
    private int headHeight;
    /**
     * Copied from onScroll; a touch only starts a pull when this is 0, i.e. the first row is at
     * the top.
     */
    private int firstVisibleItem;

    /**
     * Y of the touch where the current pull began; meaningful only while isPullRecorded is true,
     * which ACTION_UP clears.
     */
    private int startY;
    private boolean isPullRecorded;

    private final static int NORMAL = 1;// 下拉刷新状态
    private final static int PRESSED = 0;// 松开刷新状态
    private final static int REFRESHING = 2;
    private final static int DONE = 3;

    /**
     * Set on entering PRESSED so that a later drop back to NORMAL rotates the arrow back down
     * instead of just showing it.
     */
    private boolean needReverse;
    /**
     * Starts at DONE, matching the header that init hides.
     */
    private int state = DONE;

    public MsgListView(Context context) {
        super(context);
        init(context);
    }

    public MsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Callers set state first and then call this. DONE and REFRESHING also set the header padding;
     * NORMAL and PRESSED leave padding to onTouchEvent, which follows the finger.
     */
    private void updateViewByState() {
        switch (state) {
            case NORMAL:
                progressBar.setVisibility(View.GONE);//菊花隐藏
                tipsTextView.setVisibility(View.VISIBLE);//刷新文字显示
                lastUpdatedTextView.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.VISIBLE);
                if (needReverse) {
                    needReverse = false;
                    arrowImageView.clearAnimation();
                    // Turns the arrow from -180 back to 0 degrees, undoing the rotation PRESSED
                    // started.
                    arrowImageView.startAnimation(rotateDownAnimation);
                    tipsTextView.setText("下拉刷新");

                } else {
                    tipsTextView.setText("下拉刷新");
                }
                Log.v("abc", "当前状态，下拉刷新");
                break;

            case PRESSED:
                arrowImageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tipsTextView.setVisibility(View.VISIBLE);
                lastUpdatedTextView.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                // Flips the arrow to point up; fillAfter keeps it turned once the 250 ms animation
                // ends.
                arrowImageView.startAnimation(rotateUpAnimation);
                tipsTextView.setText("松开刷新");
                Log.v("abc", "当前状态，松开刷新");
                break;

            case REFRESHING:
                // Shows the whole header with 20 pixels above and below while refreshing, however
                // far it was dragged.
                headView.setPadding(0, 20, 0, 20);
                headView.invalidate();

                progressBar.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.GONE);
                tipsTextView.setText("正在刷新...");
                lastUpdatedTextView.setVisibility(View.VISIBLE);

                Log.v("abc", "当前状态,正在刷新...");
                break;
            case DONE:
                // A top padding of minus the header height pushes the header fully out of view;
                // headHeight 100 gives padding -100.
                headView.setPadding(0, -1 * headHeight, 0, 0);
                headView.invalidate();

                progressBar.setVisibility(View.GONE);
                arrowImageView.clearAnimation();
                tipsTextView.setText("下拉刷新");
                lastUpdatedTextView.setVisibility(View.VISIBLE);

                Log.v("abc", "当前状态，done");
                break;
        }
    }

    /**
     * Measures the header before it is attached, so its height is known in init. The width spec
     * comes from an empty parent spec, so only a fixed layout width constrains it; a positive
     * fixed height is used exactly, and any other height lets the child choose.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }

        child.measure(childWidthSpec, childHeightSpec);
    }

    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        // Layout and view ids are looked up by name at run time through SdkUtils.getResId, so the
        // header layout has to contain all four ids used below.
        headView = (LinearLayout) inflater.inflate(SdkUtils.getResId("layout", "oasisgames_sdk_common_listview_head"),null);

        arrowImageView = headView.findViewById(SdkUtils.getResId("id","oasisgames_sdk_common_listview_head_arrowImageView"));
        arrowImageView.setMinimumWidth(50);
        arrowImageView.setMinimumHeight(50);
        progressBar = headView.findViewById(SdkUtils.getResId("id","oasisgames_sdk_common_listview_head_progressBar"));
        tipsTextView = headView.findViewById(SdkUtils.getResId("id","oasisgames_sdk_common_listview_head_tipsTextView"));
        lastUpdatedTextView = headView.findViewById(SdkUtils.getResId("id","oasisgames_sdk_common_listview_head_lastUpdatedTextView"));

        measureView(headView);
        // Must follow measureView; without it the measured height would be 0 and the header would
        // not be hidden.
        headHeight = headView.getMeasuredHeight();
        headWidth = headView.getMeasuredWidth();

        headView.setPadding(0, -1 * headHeight, 0, 0);
        headView.invalidate();

        Log.v("size", "width:" + headWidth + " height:" + headHeight);

        addHeaderView(headView);
        // The list listens to its own scrolling only to track firstVisibleItem for onTouchEvent.
        setOnScrollListener(this);

        // Turns the arrow 180 degrees about its centre in 250 ms at a constant rate.
        rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setInterpolator(new LinearInterpolator());
        rotateUpAnimation.setDuration(250);
        rotateUpAnimation.setFillAfter(true);

        rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setInterpolator(new LinearInterpolator());
        rotateDownAnimation.setDuration(250);
        rotateDownAnimation.setFillAfter(true);

    }

    /**
     * 通知监听器刷新数据；
     */
    private void onRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * 切换到正在刷新状态；
     */
    public void startRefreshing() {
        // Opens the header in its refreshing look and stamps the update time, but does not call
        // the listener.
        state = REFRESHING;
        lastUpdatedTextView.setText("最近更新:" + new Date().toString());
        updateViewByState();
    }

    /**
     * 刷新完成后调用，收起头部；
     */
    public void finishRefreshing() {
        // Collapses the header; after a pulled refresh this is the only way out of REFRESHING,
        // since onTouchEvent skips moves and releases in that state.
        state = DONE;
        lastUpdatedTextView.setText("最近更新:" + new Date().toString());
        updateViewByState();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    /*
        比较手指的经过的距离，大于headerHeight就显示松开刷新，否则 下拉刷新
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        int currentY;

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // A pull starts on the down only if the list is already at its top; otherwise the
                // first move made at the top records startY.
                if (firstVisibleItem == 0 && !isPullRecorded) {
                    startY = (int) ev.getY();
                    isPullRecorded = true;
                    Log.v("abc", "在down时候记录当前位置‘");
                }
                break;

            case MotionEvent.ACTION_MOVE:
                currentY = (int) ev.getY();

                if (!isPullRecorded && firstVisibleItem == 0) {
                    Log.v("abc", "在move时候记录下位置");
                    isPullRecorded = true;
                    startY = currentY;
                }

                // The checks below run in order on one event, so a drag from DONE becomes NORMAL
                // in this event but can reach PRESSED only on a later move.
                if (state != REFRESHING && isPullRecorded) {

                    // 可以松开刷新了
                    if (state == PRESSED) {
                        // Dragging back under the header height returns to NORMAL; going back to
                        // or above the start point gives DONE. With headHeight 100, a distance of
                        // 40 gives NORMAL and -5 gives DONE.
                        if ((currentY - startY < headHeight) && (currentY - startY > 0)) {
                            state = NORMAL;
                            updateViewByState();
                            Log.v("abc", "由松开刷新状态转变到下拉刷新状态");
                        }  else if (currentY - startY <= 0) {
                            state = DONE;
                            updateViewByState();
                            Log.v("abc", "由松开刷新状态转变到done状态");
                        }
                    }

                    // The distance is currentY - startY; with headHeight 100, a drag of 100 pixels
                    // or more arms the refresh.
                    if (state == NORMAL) {
                        // 拉到终点还没松开
                        if (currentY - startY >= headHeight) {
                            state = PRESSED;
                            needReverse = true;
                            updateViewByState();
                            Log.v("abc", "由done或者下拉刷新状态转变到松开刷新");
                        }  else if (currentY - startY <= 0) {
                            state = DONE;
                            updateViewByState();
                            Log.v("abc", "由DOne或者下拉刷新状态转变到done状态");
                        }
                    }

                    // 重新下拉时回到下拉刷新状态
                    if (state == DONE) {
                        // Any downward distance from the start reopens a pull.
                        if (currentY - startY > 0) {
                            state = NORMAL;
                            updateViewByState();
                        }
                    }

                    if (state == NORMAL) {
                        // The header top follows the finger: with headHeight 100 and a 60 pixel
                        // drag, padding is -40, so 60 pixels of header show.
                        headView.setPadding(0, -1 * headHeight + (currentY - startY), 0, 0);
                        headView.invalidate();
                    }

                    if (state == PRESSED) {
                        // Same value as in NORMAL; a 130 pixel drag with headHeight 100 gives
                        // padding 30, showing the full header with 30 pixels of space above it.
                        headView.setPadding(0, currentY - startY - headHeight, 0, 0);
                        headView.invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing before the header height is reached collapses it; releasing in PRESSED
                // shows the progress bar and notifies the listener.
                if (state != REFRESHING) {
                    if (state == DONE) {
                    }
                    if (state == NORMAL) {
                        state = DONE;
                        updateViewByState();
                        Log.v("abc", "由下拉刷新状态，到done状态");
                    }
                    if (state == PRESSED) {
                        state = REFRESHING;
                        updateViewByState();
                        onRefresh();
                        Log.v("abc", "由松开刷新状态，到done状态");
                    }
                }

                // Clears the pull so the next gesture records a fresh startY.
                isPullRecorded = false;
                needReverse = false;

                break;
        }

        // The base ListView still gets every event, so the list keeps scrolling while the header
        // is pulled.
        return super.onTouchEvent(ev);
    }


    /**
     * 刷新listview的接口
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Replaces any earlier listener; null turns notification off.
     */
    public void setonRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }
}
