/*
 * Stores the day wheel's selection in TaxFragment.pendingDay, turning the zero-based index into a
 * day number (index 0 gives day 1), until the dialog's Done button commits it.
 */
package app.settings;

import app.wheel.WheelSelectListener;

public final class DayWheelSelectListener implements WheelSelectListener {
    public final TaxFragment fragment;

    @Override
    public final void onItemSelected(int i) {
        fragment.pendingDay = i + 1;
    }

    public DayWheelSelectListener(TaxFragment fragment) {
        this.fragment = fragment;
    }
}
