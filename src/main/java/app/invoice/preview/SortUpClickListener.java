/*
 * Forwards a click on a TopColumnCell's up arrow to the cell's sortRuleListener, passing no
 * direction, and ignores the click while none is set.
 */
package app.invoice.preview;

import android.view.View;

public final class SortUpClickListener implements View.OnClickListener {

    public final TopColumnCell cell;

    public SortUpClickListener(TopColumnCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        if (cell.sortRuleListener != null) {
            cell.sortRuleListener.onSortRuleChange();
        }
    }


}
