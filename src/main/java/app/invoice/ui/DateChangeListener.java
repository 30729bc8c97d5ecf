/*
 * Handles a tap in the reminder date list, with state kept on ReminderActivity. pendingIndex and
 * lastIndex hold the calendar's year and zero-based month. The year and month wheel listeners
 * overwrite them, and CancelMonthPickerClickListener rebuilds the pager adapter from them. The
 * calendar dialog also stores hintText, pager and picker on the activity so that those listeners
 * can reach the open dialog's views.
 */
package app.invoice.ui;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.adapter.CalendarPagerAdapter;
import app.adapter.ReminderDateAdapter.OnDateSelectListener;

import com.elnovel.invoice.ui.invoice.ReminderActivity;
import com.elnovel.invoicepro.a.R;

import java.util.Calendar;

/**
 * Choice in the reminder date list. Index 0 (custom date) opens the month calendar; any other index
 * moves the reminder to that day, keeping the time set on the hour and minute wheels.
 */
public final class DateChangeListener implements OnDateSelectListener {
    public final ReminderActivity activity;

    public DateChangeListener(ReminderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSelected(int index, long remindTime) {
        // Index 0 is the custom-date entry, so it gets the month calendar instead of a fixed day.
        if (index == 0) {
            // The calendar opens on the year and month of the current reminder.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(activity.selectedRemind);
            // These fields seed the month picker wheels and the adapter's base month, so they must
            // be set before the adapter is built below.
            activity.pendingIndex = calendar.get(Calendar.YEAR);
            activity.lastIndex = calendar.get(Calendar.MONTH);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.Theme_dialog_date_cal);
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_calendar, null);
            builder.setView(view);
            Dialog dialog = builder.create();
            dialog.show();
            // Kept on the activity rather than locally because CancelMonthPickerClickListener
            // later replaces the adapter and title text in this same dialog.
            activity.hintText = (TextView) view.findViewById(R.id.title_tv);
            activity.pager = (ViewPager) view.findViewById(R.id.viewPager);
            activity.hintText.setText(app.util.AppUtils.formatMonthYear(calendar.getTimeInMillis()));
            activity.picker = new CalendarPagerAdapter(activity);
            activity.picker.baseYear = activity.pendingIndex;
            activity.picker.baseMonth = activity.lastIndex;
            // The calendar marks the due date as its reference day.
            activity.picker.setToday(activity.dueDate);
            activity.pager.setAdapter(activity.picker);
            // CancelMonthPickerClickListener copies this listener onto each replacement adapter,
            // so day taps keep reaching ReminderDateSetListener after the month changes.
            activity.picker.listener = new ReminderDateSetListener(activity, dialog);
            activity.pager.addOnPageChangeListener(new MonthPageChangeListener(activity));
            // Page 2500 is the anchor month; each page shifts one month.
            activity.pager.setCurrentItem(2500);
            view.findViewById(R.id.cancel_iv).setOnClickListener(new DismissDialogClickListener(dialog));
            // Tapping the month title opens the month picker, whose wheels write pendingIndex and
            // lastIndex.
            activity.hintText.setOnClickListener(new MonthPickerClickListener(activity));
            Window window = dialog.getWindow();
            // Zero decor padding with MATCH_PARENT width and bottom gravity makes the dialog a
            // full-width panel along the bottom edge.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        } else {
            // A repeated tap on the already selected preset returns early, so the reminder time
            // and the list are not recomputed.
            if (activity.selectedIndex == index) {
                return;
            }
            activity.selectedIndex = index;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(remindTime);
            // remindTime supplies the day, and the wheel item indexes are used directly as the
            // hour and minute. With wheels at 14 and 30, the reminder becomes 14:30 on that day.
            // Seconds and milliseconds stay as they were in remindTime.
            calendar.set(Calendar.HOUR_OF_DAY, activity.hourWheel.getCurrentItem());
            calendar.set(Calendar.MINUTE, activity.minuteWheel.getCurrentItem());
            activity.selectedRemind = calendar.getTimeInMillis();
            activity.updateTimeColors(activity.selectedRemind);
            // The adapter keeps its own copy of the index, so it is updated before
            // notifyDataSetChanged redraws the list.
            activity.dateAdapter.selectedIndex = index;
            activity.dateAdapter.notifyDataSetChanged();
        }
    }
}
