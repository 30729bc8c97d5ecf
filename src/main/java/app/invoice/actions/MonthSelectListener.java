/*
 * Stores the chosen month index in tab.pickerOffset and re-renders the dialog title from the
 * Calendar it shares with YearSelectListener and MonthConfirmClickListener.
 */
package app.invoice.actions;

import android.widget.TextView;

import app.util.AppUtils;
import app.wheel.WheelSelectListener;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;

import java.util.Calendar;

/**
 * Month wheel listener inside the {@link MonthPickerClickListener} dialog.
 * Updates {@link ReminderActivityTab#pickerOffset} and refreshes the title.
 */
public final class MonthSelectListener implements WheelSelectListener {

    private final ReminderActivityTab tab;
    private final Calendar calendar;
    private final TextView titleView;

    public MonthSelectListener(ReminderActivityTab tab, Calendar calendar, TextView titleView) {
        this.tab = tab;
        this.calendar = calendar;
        this.titleView = titleView;
    }

    @Override
    public void onItemSelected(int index) {
        tab.pickerOffset = index;
        // The year is reapplied from tab.pickerIndex so the title follows the last year-wheel
        // choice; for example, pickerIndex 2030 with index 0 gives Calendar month 0, January, of
        // 2030.
        calendar.set(Calendar.YEAR, tab.pickerIndex);
        calendar.set(Calendar.MONTH, tab.pickerOffset);
        titleView.setText(AppUtils.formatMonthYear(calendar.getTimeInMillis()));
    }
}
