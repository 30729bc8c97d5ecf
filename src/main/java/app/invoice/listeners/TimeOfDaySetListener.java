/*
 * Applies a picked time of day to the shared calendar and stores the result as the activity's
 * start or end timestamp. It then rewrites both time labels, including the year only when start
 * and end fall in different years. When the end is not before the start, it computes the duration
 * in hours and minutes, stores it in three forms and shows it in the duration label.
 */
package app.invoice.listeners;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.elnovel.invoice.ui.item.NewTimeActivity;
import com.elnovel.invoicepro.a.R;

import java.math.BigDecimal;
import java.util.Calendar;

import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

public final class TimeOfDaySetListener implements TimePickerDialog.OnTimeSetListener {

    public final NewTimeActivity activity;
    /**
     * Only hour and minute are set here, so the date, seconds and milliseconds already in this
     * calendar carry into the stored timestamp.
     */
    public final Calendar calendar;
    /**
     * 0 updates startDate; any other value updates endDate.
     */
    public final int isStart;

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        if (isStart == 0)
            activity.startDate = calendar.getTimeInMillis();
        else
            activity.endDate = calendar.getTimeInMillis();

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(activity.startDate);
        int startYear = startCalendar.get(Calendar.YEAR);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(activity.endDate);
        // Show the year only when start and end fall in different years
        if (startYear != endCalendar.get(Calendar.YEAR) && activity.startDate != 0L && activity.endDate != 0L) {
            // A timestamp of 0 or less counts as unset, and its label is left unchanged in either
            // format.
            if (activity.startDate > 0L) {
                activity.startTv.setText(AppUtils.formatDateTime(activity.startDate));
            }
            if (activity.endDate > 0L) {
                activity.endTv.setText(AppUtils.formatDateTime(activity.endDate));
            }
        } else {
            if (activity.startDate > 0L) {
                activity.startTv.setText(AppUtils.formatMonthDayTime(activity.startDate));
            }
            if (activity.endDate > 0L) {
                activity.endTv.setText(AppUtils.formatMonthDayTime(activity.endDate));
            }
        }

        long start = activity.startDate;
        if (start > 0L) {
            long end = activity.endDate;
            // The duration is computed only when the start is set and the end is not earlier;
            // otherwise the previous duration values remain.
            if (end >= start) {
                long diff = end - start;
                // Example: 9:15 to 11:45 is 9,000,000 ms. That is 2 hours, and the remaining
                // 1,800,000 ms is 30 minutes; durationDays becomes 30 / 60 = 0.50 plus 2, which is
                // 2.5.
                int hours = (int) (diff / 3600000L);
                int minutes = (int) (diff - 3600000L * hours) / 60000;
                activity.durationDays = CommonUtils.divideWithScale(60, new BigDecimal(minutes), 2, 4).doubleValue() + hours;
                // With zero minutes only the hour part is shown, such as "3" followed by the hour
                // unit string.
                if (minutes > 0) {
                    activity.durationTv.setText(hours + activity.getResources().getString(R.string.type_hour) + " "
                            + minutes + activity.getResources().getString(R.string.type_minute));
                } else {
                    activity.durationTv.setText(hours + activity.getResources().getString(R.string.type_hour));
                }
                activity.durationHours = hours;
                activity.durationMinutes = minutes;
            }
        }
    }

    public TimeOfDaySetListener(NewTimeActivity activity, Calendar calendar, int isStart) {
        this.activity = activity;
        this.calendar = calendar;
        this.isStart = isStart;
    }

}
