package app.invoice.actions;

import android.app.Dialog;
import android.util.Log;

import app.callback.ValueChangeListener;
import app.util.AppUtils;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;

import java.util.Calendar;
import java.util.Date;

/**
 * Handles a date picked in the calendar dialog of ReminderActivityTab.
 * Merges the picked date with the hour and minute from the wheels, updates
 * {@code remindTime}, refreshes the first label of the date adapter and
 * closes the dialog.
 */
public final class ReminderDateSetListener implements ValueChangeListener {

    private final ReminderActivityTab tab;
    private final Dialog dialog;

    public ReminderDateSetListener(ReminderActivityTab tab, Dialog dialog) {
        this.tab = tab;
        this.dialog = dialog;
    }

    /**
     * month must be zero-based, as Calendar.MONTH expects (0 = January). Only year, month, day,
     * hour and minute are overwritten, so seconds and milliseconds carry over from the previous
     * remindTime.
     */
    @Override
    public void onValueChanged(int year, int month, int day) {
        // The wheel item index is used directly as the value, so item 0 is hour 0 or minute 0.
        int hour = tab.hourWheel.getCurrentItem();
        int minute = tab.minuteWheel.getCurrentItem();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(tab.remindTime);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        tab.remindTime = calendar.getTimeInMillis();
        Log.e("remind data tesst>>", new Date(tab.remindTime) + " ");
        String dateLabel = AppUtils.formatWeekdayDate(tab.remindTime);
        // Slot 0 is the custom-date entry. Relabelling and selecting it makes the picked date the
        // active choice.
        tab.dateOptions.set(0, dateLabel);
        tab.dateAdapter.selectedIndex = 0;
        tab.dateAdapter.setLabels(tab.dateOptions);
        tab.dateAdapter.notifyDataSetChanged();
        tab.updateTimeColors(tab.remindTime);
        dialog.dismiss();
    }
}
