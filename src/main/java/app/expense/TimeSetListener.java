/*
 * Applies a picked hour and minute to the shared calendar and stores the result as the tab's start
 * time when startOrEnd is 0, or as its end time otherwise. It then refreshes both time labels.
 * When both times are set and the end is not before the start, it recomputes the duration fields
 * and the duration label.
 */
package app.expense;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.elnovel.invoice.ui_tab.item.NewTimeActivityTab;
import com.elnovel.invoicepro.a.R;

import java.math.BigDecimal;
import java.util.Calendar;

import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final NewTimeActivityTab tab;
    public final Calendar calendar;
    public final int startOrEnd;

    public TimeSetListener(NewTimeActivityTab tab, Calendar calendar, int startOrEnd) {
        this.tab = tab;
        this.calendar = calendar;
        this.startOrEnd = startOrEnd;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Only hour and minute change; the date, seconds and milliseconds already in the calendar
        // are kept in the stored value.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        if (startOrEnd == 0)
            tab.startMillis = calendar.getTimeInMillis();
        else
            tab.endMillis = calendar.getTimeInMillis();
        // 开始和结束不在同一年时显示带年份的时间
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(tab.startMillis);
        int startYear = startCalendar.get(Calendar.YEAR);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(tab.endMillis);
        if (startYear != endCalendar.get(Calendar.YEAR) && tab.startMillis != 0 && tab.endMillis != 0) {
            // A value of 0 means the time is not set yet, so its label is left as it is.
            if (tab.startMillis > 0)
                tab.startTimeTv.setText(AppUtils.formatDateTime(tab.startMillis));
            if (tab.endMillis > 0)
                tab.endTimeTv.setText(AppUtils.formatDateTime(tab.endMillis));
        } else {
            if (tab.startMillis > 0)
                tab.startTimeTv.setText(AppUtils.formatDateTime(tab.startMillis));
            if (tab.endMillis > 0)
                tab.endTimeTv.setText(AppUtils.formatDateTime(tab.endMillis));
        }
        // If the start is unset or the end is earlier, duration, hours and minutes keep their
        // previous values and the label is not updated.
        if (tab.startMillis > 0 && tab.endMillis >= tab.startMillis) {
            long diff = tab.endMillis - tab.startMillis;
            // Example: 09:00 to 11:45 gives diff 9,900,000 ms, so hours = 2.
            int hours = (int) (diff / (1000 * 60 * 60));
            // The leftover 2,700,000 ms, which is under one hour and fits in an int, divided by
            // 60,000 gives 45 minutes; any seconds are dropped.
            int diffMinutes = (int) (diff - (1000 * 60 * 60L * hours)) / (60 * 1000);
            // duration adds hours to the value divideWithScale derives from 60 and the minute
            // count.
            tab.duration = CommonUtils.divideWithScale(60, new BigDecimal(diffMinutes), 2, 4).doubleValue() + hours;
            // 显示时长，分钟为0时不显示分钟
            if (diffMinutes > 0) {
                tab.durationTv.setText(hours + tab.getResources().getString(R.string.type_hour) + " " + diffMinutes + tab.getResources().getString(R.string.type_minute));
            } else {
                tab.durationTv.setText(hours + tab.getResources().getString(R.string.type_hour));
            }
            tab.hours = hours;
            tab.minutes = diffMinutes;
        }
    }
}
