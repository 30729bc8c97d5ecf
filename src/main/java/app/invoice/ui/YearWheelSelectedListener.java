/*
 * Turns the year wheel's position into a calendar year in ReminderActivity.pendingIndex. The
 * picker title is then redrawn with that year and the month held in lastIndex.
 */
package app.invoice.ui;

import android.widget.TextView;

import com.elnovel.invoice.ui.invoice.ReminderActivity;

import app.util.AppUtils;
import app.wheel.WheelSelectListener;

import java.util.Calendar;

/**
 * Year wheel of the month picker. Item 100 is baseYear, the year the list was built around.
 */
public final class YearWheelSelectedListener implements WheelSelectListener {
    public final ReminderActivity activity;
    public final int baseYear;
    public final Calendar calendar;
    public final TextView titleView;

    public YearWheelSelectedListener(ReminderActivity activity, int baseYear, Calendar calendar, TextView titleView) {
        this.activity = activity;
        this.baseYear = baseYear;
        this.calendar = calendar;
        this.titleView = titleView;
    }

    @Override
    public void onItemSelected(int index) {
        // The year is an offset from item 100. With baseYear 2024, item 100 gives 2024, item 98
        // gives 2022 and item 103 gives 2027.
        activity.pendingIndex = baseYear + (index - 100);
        calendar.set(Calendar.YEAR, activity.pendingIndex);
        calendar.set(Calendar.MONTH, activity.lastIndex);
        titleView.setText(AppUtils.formatMonthYear(calendar.getTimeInMillis()));
    }
}
