/*
 * Reports each finished edit of a text field to the owning adapter's listener as
 * onQuantityChanged, passing the holder's position and the field's full text.
 */
package app.adapter;

import android.text.Editable;
import android.text.TextWatcher;

import app.callback.TabListener;

public final class CodeTextWatcher implements TextWatcher {
    public final ItemConfigAdapter owner;
    public final ItemConfigAdapter.ItemViewHolder item;

    public CodeTextWatcher(ItemConfigAdapter owner, ItemConfigAdapter.ItemViewHolder item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void beforeTextChanged( CharSequence s, int start, int before, int after ) {
    }

    @Override
    public final void onTextChanged( CharSequence s, int start, int before, int after ) {
    }

    @Override
    public final void afterTextChanged( Editable s ) {
        String string = s.toString();
        TabListener listener = owner.listener;
        if ( listener != null ) {
            // Listener and position are read when the edit lands, not when the watcher is made. A
            // rebound holder therefore reports its current position, and a null listener drops the
            // edit.
            listener.onQuantityChanged( item.position, string );
        }
    }
}
