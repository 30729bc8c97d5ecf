/*
 * Forwards a click to the owning adapter's listener as onDeleteItem with the holder's position.
 * Both are read at click time, so a rebound holder reports its latest position. With no listener
 * set, the click is dropped.
 */
package app.adapter;

import android.view.View;

import app.callback.TabListener;

public final class EditClickListener implements View.OnClickListener {
    public final ItemConfigAdapter.ItemViewHolder item;
    public final ItemConfigAdapter owner;

    public EditClickListener( ItemConfigAdapter owner, ItemConfigAdapter.ItemViewHolder item ){
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public void onClick( View v ) {
        TabListener listener = owner.listener;
        if ( listener != null ) {
            listener.onDeleteItem( item.position );
        }
    }
}
