/*
 * Lists countries by their country_code2, one text row each, and reports a tap to an optional
 * listener with that code and the row's position.
 */
package com.lannorio.sdk.base.list;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lannorio.sdk.base.entity.PayInfoList;

import java.util.List;

/**
 * The countries with pay info, one row each; a choice goes to the LocaleSelectListener.
 */
public class LocaleAdapter extends TextRowAdapter {
    public interface LocaleSelectListener {
        void onLocaleSelected(String countryCode, int position);
    }

    private final List<PayInfoList> countries;
    private LocaleSelectListener listener;

    public LocaleAdapter(Activity activity, List<PayInfoList> countries) {
        super(activity);
        this.countries = countries;
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void setOnLocaleSelectListener(LocaleSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final PayInfoList country = countries.get(position);
        ((TextView) holder.itemView).setText(country.country_code2);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, taps are ignored.
                if (listener != null) {
                    // position is the adapter index captured at bind time, so it matches the index
                    // in countries.
                    listener.onLocaleSelected(country.country_code2, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }
}
