package app.invoice.actions;

import android.widget.TextView;

import app.util.AppUtils;
import app.wheel.WheelSelectListener;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;

import java.util.Calendar;

/**
 * Year-section wheel listener inside the {@link MonthPickerClickListener} dialog.
 * Computes the actual year from {@code baseYear + (index - 100)} and updates
 * {@link ReminderActivityTab#pickerIndex} before refreshing the calendar title.
 */
public final class YearSelectListener implements WheelSelectListener {

    private final ReminderActivityTab tab;
    private final int baseYear;
    private final Calendar calendar;
    private final TextView titleView;

    public YearSelectListener(ReminderActivityTab tab, int baseYear,
                              Calendar calendar, TextView titleView) {
        this.tab = tab;
        this.baseYear = baseYear;
        this.calendar = calendar;
        this.titleView = titleView;
    }

    /**
     * Item 100 maps to baseYear, item 0 to baseYear - 100 and item 199 to baseYear + 99. baseYear
     * must be the year the list was built around. The month is reapplied so the shared calendar
     * matches both wheels.
     */
    @Override
    public void onItemSelected(int index) {
        tab.pickerIndex = baseYear + (index - 100);
        calendar.set(Calendar.YEAR, tab.pickerIndex);
        calendar.set(Calendar.MONTH, tab.pickerOffset);
        titleView.setText(AppUtils.formatMonthYear(calendar.getTimeInMillis()));
    }
}
