/*
 * Shows coin offers as text rows. A tap either pays at once or opens a dialog of the offer's
 * channels, depending on the control info's charge display type. Subclasses change only the row
 * text through text().
 */
package com.lannorio.sdk.base.list;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lannorio.sdk.activity.OasisSdkPayActivity;
import com.lannorio.sdk.base.entity.PayInfoDetail;
import com.lannorio.sdk.base.utils.SessionState;

import java.util.List;

/**
 * The top-up centre's grid of coin offers (coins, bonus, price). Choosing one pays it on the
 * chosen channel in display type "1", else opens its channels.
 */
public class PayProductAdapter extends TextRowAdapter {
    protected final OasisSdkPayActivity activity;
    public List<PayInfoDetail> data;

    public PayProductAdapter(OasisSdkPayActivity activity, List<PayInfoDetail> data) {
        super(activity);
        this.activity = activity;
        this.data = data;
    }

    /** The row's text. */
    protected String text(PayInfoDetail offer) {
        // E.g. coins "100", discount "10", price 0.99 USD gives "100 + 10  0.99 USD"; an empty
        // discount leaves "100  0.99 USD".
        return offer.game_coins_show + (TextUtils.isEmpty(offer.price_discount) ? "" : " + " + offer.price_discount)
                + "  " + offer.amount + " " + offer.currency;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final PayInfoDetail offer = data.get(position);
        ((TextView) holder.itemView).setText(text(offer));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without control info the tap opens the channel dialog.
                if (SessionState.controlInfo != null && "1".equals(SessionState.controlInfo.getCharge_display_type())) {
                    activity.selectedPayInfo = offer;
                    activity.onClickToPay(view);
                } else {
                    // Coin offers (empty package_type) look up their channels in normalProductMap
                    // and props in propProductMap, keyed by the trimmed price_product_id.
                    activity.showChannelDialog((TextUtils.isEmpty(offer.package_type) ? activity.normalProductMap
                            : activity.propProductMap).get(activity.trimProductId(offer.price_product_id)));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // data is public and may be replaced or null; null shows no rows.
        return data == null ? 0 : data.size();
    }
}
