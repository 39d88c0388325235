/*
 * Adapter for a list that asks for more data when its last row is drawn. getView checks whether
 * the requested row is the last one: on the final page it puts a no-more view in the footer,
 * otherwise it calls the subclass's loadMore and puts a loading view there, and then getItemView
 * builds the row. currentPage is not advanced here, so loadMore and whatever updates these public
 * fields decide when the no-more footer appears.
 */
package com.lannorio.sdk.base.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.lannorio.sdk.base.utils.SdkUtils;

import java.util.List;

public abstract class PagedAdapter<T> extends BaseAdapter {


    /**
     * Shared with the subclass and callers; getCount reads its size on each call.
     */
    public List<T> data;
    public int pages = 1;
    public int currentPage = 1;

    protected Activity activity;
    protected LinearLayout footerView;
    protected int loadingViewId;
    protected int noMoreViewId;

    public PagedAdapter(Activity activity, List<T> data, int pages, LinearLayout footerView) {
        this.activity = activity;
        this.data = data;
        this.pages = pages;
        this.footerView = footerView;
    }

    public PagedAdapter(Activity activity, List<T> data, int pages, LinearLayout footerView, int loadingViewId, int noMoreViewId) {
        this.activity = activity;
        this.data = data;
        this.pages = pages;
        this.footerView = footerView;
        this.loadingViewId = loadingViewId;
        this.noMoreViewId = noMoreViewId;
    }

    public abstract View getItemView(int i, View contentView, ViewGroup viewGroup);
    public abstract void loadMore();

    @Override
    public int getCount() {
        // Null and empty data both count as 0 rows.
        return data != null && data.size()> 0 ? data.size() : 0;
    }

    @Override
    public T getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View contentView, ViewGroup viewGroup) {
        // Runs each time the last row is bound, so loadMore can be called again whenever that row
        // is redrawn. With pages 3, currentPage 1 and 20 items, binding position 19 calls
        // loadMore.
        if (data.size() - 1 == i)
            if ( pages == currentPage) {
                if (footerView != null) {
                    footerView.removeAllViews();
                    // An id of 0 leaves the footer empty.
                    if (noMoreViewId !=0)
                        footerView.addView(SdkUtils.inflateNoMoreView(activity, noMoreViewId),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                }
            } else {
                loadMore();
                if (footerView != null) {
                    footerView.removeAllViews();
                    if (loadingViewId!=0)
                        footerView.addView(SdkUtils.inflateLoadingView(activity, loadingViewId),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                }
            }

        return getItemView(i, contentView, viewGroup);
    }
}
