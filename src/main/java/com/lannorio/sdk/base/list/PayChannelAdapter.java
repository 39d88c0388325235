/*
 * Lists an offer's pay ways as text rows and routes a tap by the hosting activity's type: the shop
 * gets the chosen detail, while the top-up centre records the row position and switches its grid.
 * In any other activity a tap does nothing.
 */
package com.lannorio.sdk.base.list;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lannorio.sdk.activity.OasisSdkPayActivity;
import com.lannorio.sdk.activity.OasisSdkPayGameShopActivity;
import com.lannorio.sdk.base.entity.PayInfoDetail;

import java.util.List;

/**
 * The pay ways of an offer, one row each (pay way, price). A choice goes to the shop's
 * onPayChannelClick, or in the top-up centre's channel strip switches its grid to that pay way.
 */
public class PayChannelAdapter extends TextRowAdapter {
    private final Activity activity;
    private final List<PayInfoDetail> channels;

    public PayChannelAdapter(Activity activity, List<PayInfoDetail> channels) {
        super(activity);
        this.activity = activity;
        this.channels = channels;
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final PayInfoDetail detail = channels.get(position);
        ((TextView) holder.itemView).setText(detail.pay_way + "  " + detail.amount + " " + detail.currency);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity instanceof OasisSdkPayGameShopActivity) {
                    ((OasisSdkPayGameShopActivity) activity).onPayChannelClick(view, detail);
                } else if (activity instanceof OasisSdkPayActivity) {
                    OasisSdkPayActivity centre = (OasisSdkPayActivity) activity;
                    // An empty package_type marks a coin offer, whose position goes to
                    // channelPosition; any other value marks a prop and goes to propPosition.
                    if (TextUtils.isEmpty(detail.package_type)) {
                        centre.channelPosition = position;
                    } else {
                        centre.propPosition = position;
                    }
                    // The position is recorded first, so the centre's fields are current when
                    // switchChannel runs.
                    centre.switchChannel(detail);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }
}
