/*
 * Forwards a click on a SelectableBar's title to that bar's onSelectListener, and ignores it while
 * no listener is set.
 */
package app.invoice.preview;

import android.view.View;

public final class SelectClickListener implements View.OnClickListener {

    public final SelectableBar bar;

    public SelectClickListener(SelectableBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View v) {
        if (bar.onSelectListener != null) {
            bar.onSelectListener.onSelect();
        }
    }

}
