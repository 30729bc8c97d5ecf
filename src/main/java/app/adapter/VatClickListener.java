/*
 * Click handler for a row's tax value that passes the row's position to the adapter's TabListener,
 * if one is set.
 */
package app.adapter;

import android.view.View;

import app.callback.TabListener;

/**
 * Handles clicks on the VAT value of an item row.
 */
public final class VatClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        TabListener listener = adapter.listener;
        if (listener != null) {
            // Reads holder.position at click time, so it reports the position the holder was last
            // bound to.
            listener.onTaxClicked(holder.position);
        }
    }

    public VatClickListener (ItemConfigAdapter adapter, ItemConfigAdapter.ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    public final ItemConfigAdapter adapter;
    public final ItemConfigAdapter.ItemViewHolder holder;
}
