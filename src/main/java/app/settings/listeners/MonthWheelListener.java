/*
 * When the month wheel moves, rebuilds the day wheel with that month's day count and clamps
 * TaxActivity's pending day to fit. It then stores the pending month as a 1-based value.
 */
package app.settings.listeners;

import app.wheel.WheelSelectListener;
import com.elnovel.invoice.ui.settings.TaxActivity;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public final class MonthWheelListener implements WheelSelectListener {
    public final TaxActivity activity;
    public final WheelView wheelView;

    public MonthWheelListener(TaxActivity activity, WheelView wheelView) {
        this.activity = activity;
        this.wheelView = wheelView;
    }

    @Override
    public final void onItemSelected(int month) {
        int thisMonth;
        // February always offers 28 days
        if (month == 1) {
            thisMonth = 28;
        } else {
            // The day is set to 1 before the month, so a current day such as 31 cannot roll the
            // calendar into the next month.
            Calendar cal = Calendar.getInstance();
            // April gives 30 and the rest follow the current year.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, month);
            thisMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < thisMonth; i++) {
            items.add(String.valueOf(i + 1));
        }
        wheelView.setAdapter(new app.wheel.ArrayWheelAdapter(items, 6));
        // Example: day 31 followed by April gives 30 entries, so startDayTemp drops to 30 and the
        // wheel shows index 29.
        if (activity.startDayTemp > thisMonth)
            activity.startDayTemp = thisMonth;
        wheelView.setCurrentItem(activity.startDayTemp - 1);
        activity.startMonthTemp = month + 1;
    }
}
