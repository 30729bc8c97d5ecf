/*
 * Forwards a click on a SelectableBar's bar view to that bar's onSelectListener, doing nothing
 * while no listener is set.
 */
package app.invoice.preview;

import android.view.View;

public final class BarClickListener implements View.OnClickListener {

    public final SelectableBar bar;

    public BarClickListener(SelectableBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        if (bar.onSelectListener != null) {
            bar.onSelectListener.onSelect();
        }
    }

}
