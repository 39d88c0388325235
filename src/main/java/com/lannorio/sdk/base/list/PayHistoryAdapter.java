/*
 * Shows the user's orders as text rows through PagedAdapter and asks the history activity for the
 * next page when loadMore is called.
 */
package com.lannorio.sdk.base.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorio.sdk.activity.OasisSdkPayHistoryActivity;
import com.lannorio.sdk.base.entity.PayInfoDetail;

import java.util.List;

/**
 * The user's orders, one row each (order, offer, price); reaching the last row loads the next page.
 */
public class PayHistoryAdapter extends PagedAdapter<PayInfoDetail> {
    /** The page last asked for, so a row bound again does not ask twice. */
    private int requestedPage;

    public PayHistoryAdapter(OasisSdkPayHistoryActivity activity, List<PayInfoDetail> data, int pages, LinearLayout footerView) {
        super(activity, data, pages, footerView);
    }

    @Override
    public View getItemView(int i, View contentView, ViewGroup viewGroup) {
        // A recycled TextView is reused; anything else, or null, gets a new row.
        TextView row = contentView instanceof TextView ? (TextView) contentView : new TextView(activity);
        PayInfoDetail order = data.get(i);
        // E.g. order 1001, offer "100 coins", 0.99 USD gives "1001  100 coins  0.99 USD".
        row.setText(order.orderId + "  " + order.fb_description + "  " + order.amount + " " + order.currency);
        return row;
    }

    @Override
    public void loadMore() {
        // Only a change of currentPage sends a request, so loadMore called again for the same page
        // does not call loadHistory twice.
        if (requestedPage != currentPage) {
            requestedPage = currentPage;
            ((OasisSdkPayHistoryActivity) activity).loadHistory();
        }
    }
}
