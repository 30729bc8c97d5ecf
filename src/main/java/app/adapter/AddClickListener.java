/*
 * Forwards a click to the owning adapter's listener as onUnitClicked with the holder's position.
 * Both are read at click time, so a rebound holder reports its latest position. With no listener
 * set, the click is dropped.
 */
package app.adapter;

import android.view.View;

import app.callback.TabListener;

public final class AddClickListener implements View.OnClickListener {
    public final ItemConfigAdapter.ItemViewHolder item;
    public final ItemConfigAdapter owner;

    public AddClickListener( ItemConfigAdapter owner, ItemConfigAdapter.ItemViewHolder item ) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public void onClick( View v ) {
        TabListener listener = owner.listener;
        if ( listener != null ){
            // item.position is read here rather than stored at construction, so a holder reused
            // for another row reports the row it now shows.
            listener.onUnitClicked( item.position );
        }
    }
}
