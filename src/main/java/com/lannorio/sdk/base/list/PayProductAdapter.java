package com.lannorio.sdk.base.list;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannorio.sdk.activity.OasisSdkPayActivity;
import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.utils.SessionState2;

import java.util.List;

/**
 * The top-up centre's grid of coin offers (coins, bonus, price). Choosing one pays it on the
 * chosen channel in display type "1", else opens its channels.
 */
public class PayProductAdapter extends RecyclerView.Adapter<PayProductAdapter.Holder> {
    protected final OasisSdkPayActivity activity;
    public List<PayInfoDetail> data;

    public PayProductAdapter(OasisSdkPayActivity activity, List<PayInfoDetail> data) {
        this.activity = activity;
        this.data = data;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    /** The row's text. */
    protected String text(PayInfoDetail offer) {
        return offer.game_coins_show + (TextUtils.isEmpty(offer.price_discount) ? "" : " + " + offer.price_discount)
                + "  " + offer.amount + " " + offer.currency;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(activity);
        row.setPadding(32, 32, 32, 32);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final PayInfoDetail offer = data.get(position);
        ((TextView) holder.itemView).setText(text(offer));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SessionState2.controlInfo != null && "1".equals(SessionState2.controlInfo.getCharge_display_type())) {
                    activity.selectedPayInfo = offer;
                    activity.onClickToPay(view);
                } else {
                    activity.showChannelDialog((TextUtils.isEmpty(offer.package_type) ? activity.normalProductMap
                            : activity.propProductMap).get(activity.trimProductId(offer.price_product_id)));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
