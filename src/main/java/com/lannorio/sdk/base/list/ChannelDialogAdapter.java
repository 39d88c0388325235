/*
 * Lists the pay channels of one offer as text rows, for example "card  4.99 USD", and pays with
 * the tapped one through the owning top-up activity.
 */
package com.lannorio.sdk.base.list;

import android.view.View;
import android.widget.TextView;

import com.lannorio.sdk.activity.OasisSdkPayActivity;
import com.lannorio.sdk.base.entity.PayInfoDetail;

import java.util.List;

/**
 * The channels of one offer in the top-up centre's dialog; choosing one pays with it.
 */
public class ChannelDialogAdapter extends TextRowAdapter {
    private final OasisSdkPayActivity activity;
    private final List<PayInfoDetail> channels;

    public ChannelDialogAdapter(OasisSdkPayActivity activity, List<PayInfoDetail> channels) {
        super(activity);
        this.activity = activity;
        this.channels = channels;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final PayInfoDetail channel = channels.get(position);
        ((TextView) holder.itemView).setText(channel.pay_way + "  " + channel.amount + " " + channel.currency);
        // The listener is set on every bind, so a recycled row always pays the channel it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored on the activity first because onClickToPay receives only the view.
                activity.selectedPayInfo = channel;
                activity.onClickToPay(view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }
}
