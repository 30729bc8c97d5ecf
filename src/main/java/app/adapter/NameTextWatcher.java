/*
 * Reports each finished edit of a text field to the owning adapter's listener as
 * onDescriptionChanged, passing the holder's position and the field's full text.
 */
package app.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import app.callback.TabListener;

public final class NameTextWatcher implements TextWatcher {
    public final ItemConfigAdapter owner;
    public final int pos;
    public final ItemConfigAdapter.ItemViewHolder item;

    public NameTextWatcher( ItemConfigAdapter owner, int holderPos, ItemConfigAdapter.ItemViewHolder item ) {
        this.owner = owner;
        this.pos   = holderPos;
        this.item  = item;
    }

    @Override
    public final void beforeTextChanged( CharSequence s, int start, int before, int after ) {
    }

    @Override
    public final void onTextChanged( CharSequence s, int start, int before, int after ) {
    }

    @Override
    public final void afterTextChanged( Editable s ) {
        // pos is fixed at construction and appears only in this log line. The listener gets
        // item.position, read when the edit lands, so a rebound holder reports its current row. A
        // null listener drops the edit.
        Log.e("name chaneg", pos + "   " + s.toString() );
        String description = s.toString();
        TabListener listener = owner.listener;
        if ( listener != null ) {
            listener.onDescriptionChanged( item.position, description );
        }
    }
}
