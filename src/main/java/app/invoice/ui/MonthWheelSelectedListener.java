/*
 * Stores the picked month in ReminderActivity.lastIndex and retitles the month picker from the
 * shared calendar.
 */
package app.invoice.ui;

import android.widget.TextView;

import com.elnovel.invoice.ui.invoice.ReminderActivity;

import app.util.AppUtils;
import app.wheel.WheelSelectListener;

import java.util.Calendar;

/**
 * Month wheel of the month picker: keeps the chosen month (zero-based) and refreshes the title.
 */
public final class MonthWheelSelectedListener implements WheelSelectListener {
    public final ReminderActivity activity;
    public final Calendar calendar;
    public final TextView titleView;

    public MonthWheelSelectedListener(ReminderActivity activity, Calendar calendar, TextView titleView) {
        this.activity = activity;
        this.calendar = calendar;
        this.titleView = titleView;
    }

    @Override
    public void onItemSelected(int index) {
        activity.lastIndex = index;
        // The year is reapplied from pendingIndex so the title pairs the new month with the year
        // wheel's current pick. For example, year 2024 with index 0 titles January of 2024.
        calendar.set(Calendar.YEAR, activity.pendingIndex);
        calendar.set(Calendar.MONTH, activity.lastIndex);
        titleView.setText(AppUtils.formatMonthYear(calendar.getTimeInMillis()));
    }
}
