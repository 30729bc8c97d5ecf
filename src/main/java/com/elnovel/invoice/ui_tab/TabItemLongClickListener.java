/*
 * Long-pressing a menu row of type 0 switches `MainActivityTab` into reorder mode: it shows a
 * "done" label, disables further long clicks, shows reorder controls in the adapter and turns on
 * dragging.
 */
package com.elnovel.invoice.ui_tab;

import android.view.View;
import android.widget.AdapterView;

import com.elnovel.invoicepro.a.R;

public final class TabItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final MainActivityTab owner;

    public TabItemLongClickListener(MainActivityTab owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows of any other type return false, so the long press is not consumed.
        if (owner.menuItems.get(position).type == 0) {
            owner.editing = true;
            owner.editLabel.setVisibility(View.VISIBLE);
            owner.editLabel.setText(owner.getResources().getString(R.string.done));
            // Long clicks are turned off while reordering, so a second long press cannot restart
            // this setup.
            owner.listView.setLongClickable(false);
            owner.menuAdapter.showReorder = true;
            owner.menuAdapter.notifyDataSetChanged();
            owner.dragController.dragEnabled = true;
            return true;
        } else {
            return false;
        }
    }
}
