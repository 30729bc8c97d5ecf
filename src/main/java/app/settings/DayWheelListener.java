/*
 * Handles a month pick by refilling the given day wheel with that month's day numbers and
 * recording the choice on the tax fragment. The index i is zero-based as in Calendar, and
 * pendingMonth stores it one-based.
 */
package app.settings;

import app.wheel.WheelSelectListener;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public final class DayWheelListener implements WheelSelectListener {
    public final TaxFragment owner;
    public final WheelView wheel;

    public DayWheelListener(TaxFragment owner, WheelView wheel) {
        this.owner = owner;
        this.wheel = wheel;
    }

    @Override
    public final void onItemSelected(int i) {
        int monthDay;
        // February always offers 28 days
        if (i == 1) {
            monthDay = 28;
        } else {
            Calendar cal = Calendar.getInstance();
            // The day is set to 1 before the month, so that moving from the 31st into a 30-day
            // month cannot roll over into the next month.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, i);
            monthDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        ArrayList<String> dString = new ArrayList<>();

        for (int j = 0; j < monthDay; ++j) {
            dString.add(String.valueOf(j + 1));
        }

        app.wheel.ArrayWheelAdapter dAdapter = new app.wheel.ArrayWheelAdapter(dString, 6);
        this.wheel.setAdapter(dAdapter);
        // Keeps the chosen day valid: picking April (i = 3, 30 days) with pendingDay 31 lowers it
        // to 30, and the wheel then selects index 29.
        if (this.owner.pendingDay > monthDay) {
            this.owner.pendingDay = monthDay;
        }

        this.wheel.setCurrentItem(this.owner.pendingDay - 1);
        this.owner.pendingMonth = i + 1;
    }
}
