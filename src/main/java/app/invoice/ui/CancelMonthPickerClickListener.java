package app.invoice.ui;

import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui.invoice.ReminderActivity;

import app.adapter.CalendarPagerAdapter;
import app.util.AppUtils;

import java.util.Calendar;

/**
 * Closes the month picker and moves the calendar to the year and month picked on the wheels.
 */
public final class CancelMonthPickerClickListener implements View.OnClickListener {
    public final ReminderActivity activity;
    public final Calendar calendar;
    public final Dialog dialog;

    public CancelMonthPickerClickListener(ReminderActivity activity, Calendar calendar, Dialog dialog) {
        this.activity = activity;
        this.calendar = calendar;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // A new adapter anchored on the picked month; page 2500 is the anchor, as in
        // MonthPageChangeListener.
        if (activity.pager != null) {
            CalendarPagerAdapter adapter = new CalendarPagerAdapter(activity);
            adapter.baseYear = activity.pendingIndex;
            adapter.baseMonth = activity.lastIndex;
            adapter.setToday(activity.dueDate);
            if (activity.picker != null) {
                adapter.listener = activity.picker.listener;
            }
            activity.picker = adapter;
            activity.pager.setAdapter(adapter);
            activity.pager.setCurrentItem(2500);
        }
        if (activity.hintText != null) {
            activity.hintText.setText(AppUtils.formatMonthYear(calendar.getTimeInMillis()));
        }
        dialog.dismiss();
    }
}
