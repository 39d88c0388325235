/*
 * Reuses PayProductAdapter's tap handling for prop offers, changing only the row text and giving
 * each row a minimum width.
 */
package com.lannorio.sdk.base.list;

import android.view.ViewGroup;

import com.lannorio.sdk.activity.OasisSdkPayActivity;
import com.lannorio.sdk.base.entity.PayInfoDetail;

import java.util.List;

/**
 * The top-up centre's grid of prop offers (description, price), each itemWidth pixels wide.
 */
public class PropProductAdapter extends PayProductAdapter {
    private final int itemWidth;

    public PropProductAdapter(OasisSdkPayActivity activity, List<PayInfoDetail> data, int itemWidth, Object options) {
        super(activity, data);
        this.itemWidth = itemWidth;
    }

    @Override
    protected String text(PayInfoDetail offer) {
        // E.g. "Gem pack  4.99 USD": props show their description instead of coin counts.
        return offer.fb_description + "  " + offer.amount + " " + offer.currency;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder = super.onCreateViewHolder(parent, viewType);
        // This is a minimum, so a longer text can still make the row wider than itemWidth.
        holder.itemView.setMinimumWidth(itemWidth);
        return holder;
    }
}
