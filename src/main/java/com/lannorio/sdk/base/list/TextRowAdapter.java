/*
 * Base of the SDK's simple lists: it creates each row as a bare padded TextView, and subclasses
 * cast itemView to TextView when binding.
 */
package com.lannorio.sdk.base.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A list of plain text rows; each subclass binds a row's text and its tap.
 */
abstract class TextRowAdapter extends RecyclerView.Adapter<TextRowAdapter.Holder> {
    private final Context context;

    TextRowAdapter(Context context) {
        this.context = context;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // Padding is in pixels, not dp, so rows look tighter on dense screens.
        row.setPadding(32, 32, 32, 32);
        return new Holder(row);
    }
}
