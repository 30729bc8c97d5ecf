/*
 * Reports each finished edit of a text field to the owning adapter's listener as onPriceChanged,
 * passing the holder's position and the field's full text.
 */
package app.adapter;

import android.text.Editable;
import android.text.TextWatcher;

import app.callback.TabListener;

public final class ValueTextWatcher implements TextWatcher {
    public final ItemConfigAdapter.ItemViewHolder item;
    public final ItemConfigAdapter owner;

    public ValueTextWatcher(ItemConfigAdapter owner, ItemConfigAdapter.ItemViewHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String string = editable.toString();
        TabListener listener = owner.listener;
        if ( listener != null ) {
            // Listener and position are read when the edit lands, so a rebound holder reports its
            // current row and a null listener drops the edit.
            listener.onPriceChanged(item.position, string);
        }
    }
}
