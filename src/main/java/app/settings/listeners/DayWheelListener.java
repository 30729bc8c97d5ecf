/*
 * Stores the picked day on TaxActivity as a 1-based startDayTemp, so wheel index 0 becomes day 1.
 */
package app.settings.listeners;

import app.wheel.WheelSelectListener;
import com.elnovel.invoice.ui.settings.TaxActivity;

public final class DayWheelListener implements WheelSelectListener {
    public final TaxActivity activity;

    public DayWheelListener(TaxActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(int day) {
        activity.startDayTemp = day + 1;
    }
}
