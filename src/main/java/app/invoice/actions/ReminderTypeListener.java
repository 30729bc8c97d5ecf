/*
 * Reacts to a tap in the reminder date list. Index 0 opens a paged month calendar seeded from
 * tab.remindTime: a picked day goes to ReminderDateSetListener, a swipe goes to
 * ReminderPageChangeListener and a header tap goes to MonthPickerClickListener. These share the
 * tab's pickerIndex, pickerOffset, pager, statusText and helper fields. Any other index sets
 * tab.remindTime straight from that row's time.
 */
package app.invoice.actions;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.adapter.CalendarPagerAdapter;
import app.adapter.ReminderDateAdapter.OnDateSelectListener;
import app.util.AppUtils;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;
import com.elnovel.invoicepro.a.R;

import java.util.Calendar;

/**
 * Handles selection in the reminder date list. For the first option
 * (index 0), opens a CalendarPagerAdapter-based picker dialog;
 * for other indices, sets the reminder time to 9 AM on the selected day
 * and updates the date adapter selection.
 */
public final class ReminderTypeListener implements OnDateSelectListener {

    private final ReminderActivityTab tab;

    public ReminderTypeListener(ReminderActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void onDateSelected(int index, long remindTime1) {
        // Index 0 has no early return, so tapping the custom row reopens the calendar even when it
        // is already selected.
        if (index == 0) {
            tab.selectedDateIndex = index;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(tab.remindTime);
            // The year and the zero-based Calendar month of the current reminder; the pager header
            // and the picker listeners compute from these two fields.
            tab.pickerIndex = calendar.get(Calendar.YEAR);
            tab.pickerOffset = calendar.get(Calendar.MONTH);
            // tab.dueDate, not the current time, is what the adapter's setToday receives.
            final long milliseconds = tab.dueDate;
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(tab, R.style.Theme_dialog_date_cal);
            final View promptView = LayoutInflater.from(tab).inflate(R.layout.layout_calendar, null);
            builder.setView(promptView);
            final Dialog dialog = builder.create();
            dialog.show();
            final View cancel_iv = (ImageView) promptView.findViewById(R.id.cancel_iv);
            tab.statusText = (TextView) promptView.findViewById(R.id.title_tv);
            tab.pager = (ViewPager) promptView.findViewById(R.id.viewPager);
            Calendar remind_calendar = Calendar.getInstance();
            remind_calendar.set(Calendar.DAY_OF_MONTH, 1);
            remind_calendar.set(Calendar.YEAR, tab.pickerIndex);
            remind_calendar.set(Calendar.MONTH, tab.pickerOffset);
            tab.statusText.setText(AppUtils.formatMonthYear(remind_calendar.getTimeInMillis()));
            tab.helper = new CalendarPagerAdapter(tab);
            tab.helper.baseYear = tab.pickerIndex;
            tab.helper.baseMonth = tab.pickerOffset;
            tab.helper.setToday(milliseconds);
            tab.pager.setAdapter(tab.helper);
            // A picked day sets remindTime using the wheels' hour and minute, then closes this
            // dialog.
            tab.helper.listener = new ReminderDateSetListener(tab, dialog);
            tab.pager.addOnPageChangeListener(new ReminderPageChangeListener(tab));
            // Page 2500 is the anchor for baseYear and baseMonth; ReminderPageChangeListener adds
            // position - 2500 months, so page 2501 shows the following month.
            tab.pager.setCurrentItem(2500);
            cancel_iv.setOnClickListener(new DismissClickListener(dialog));
            tab.statusText.setOnClickListener(new MonthPickerClickListener(tab));
            Window window = dialog.getWindow();
            View layout = window.getDecorView();
            layout.setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER | Gravity.BOTTOM;
            params.width = tab.dialogWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        } else {
            // A repeated tap on the already selected preset row returns early, leaving remindTime
            // unchanged.
            if (tab.selectedDateIndex == index)
                return;
            tab.selectedDateIndex = index;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(remindTime1);
            // Only the hour is forced to 9; minutes and seconds keep their values from
            // remindTime1, so 14:30 becomes 09:30.
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            tab.remindTime = calendar.getTimeInMillis();
            // Labels stay the same here; only the highlighted row moves.
            tab.dateAdapter.selectedIndex = index;
            tab.dateAdapter.notifyDataSetChanged();
        }
    }
}
