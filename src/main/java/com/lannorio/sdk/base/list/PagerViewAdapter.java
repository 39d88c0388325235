/*
 * Feeds a ViewPager from fixed lists of page views and titles, adding a page's view to the
 * container when it is shown and removing it when it is dropped. The page count comes from
 * pageTitles, so pageViews needs at least as many entries.
 */
package com.lannorio.sdk.base.list;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PagerViewAdapter extends PagerAdapter {

    private List<View> pageViews;
    private List<String> pageTitles;

    public PagerViewAdapter(List<View> pageViews, List<String> pageTitles) {
        this.pageViews = pageViews;
        this.pageTitles = pageTitles;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageViews.get(position));
    }

    @Override
    public int getCount() {
        return pageTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews.get(position));
        // The view itself serves as the page key, which isViewFromObject matches by identity.
        return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
