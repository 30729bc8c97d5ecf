/*
 * Applies a date picked in a dialog to the activity's reminder time, combining it with the hour
 * and minute wheels. It then writes the result into the first reminder option, selects that
 * option, recolors the time display and closes the dialog.
 */
package app.invoice.ui;

import android.app.Dialog;
import android.util.Log;

import com.elnovel.invoice.ui.invoice.ReminderActivity;

import app.callback.ValueChangeListener;
import app.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

public final class ReminderDateSetListener implements ValueChangeListener {
    public final ReminderActivity activity;
    public final Dialog dialog;

    public ReminderDateSetListener(ReminderActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onValueChanged(int year, int month, int dayOfMonth) {
        // Wheel item indexes are written straight into HOUR_OF_DAY and MINUTE.
        int h = activity.hourWheel.getCurrentItem();
        int min = activity.minuteWheel.getCurrentItem();
        Calendar c = Calendar.getInstance();
        // Starting from the previous reminder keeps its seconds and milliseconds; only the date,
        // hour and minute are replaced.
        c.setTimeInMillis(activity.selectedRemind);
        c.set(Calendar.YEAR, year);
        // month goes straight into Calendar.MONTH, so it is zero-based.
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, min);
        activity.selectedRemind = c.getTimeInMillis();
        Log.e("remind data tesst>>",new Date(activity.selectedRemind) +" ");

        String desc = AppUtils.formatWeekdayDate(activity.selectedRemind);
        // Slot 0 is overwritten with the formatted date and selected, replacing whatever label
        // that slot held.
        activity.remindOptions.set(0, desc);
        activity. dateAdapter.selectedIndex = 0;
        activity. dateAdapter.setLabels(activity.remindOptions);
        activity. dateAdapter.notifyDataSetChanged();
        activity. updateTimeColors(activity.selectedRemind);
        dialog.dismiss();
    }
}
