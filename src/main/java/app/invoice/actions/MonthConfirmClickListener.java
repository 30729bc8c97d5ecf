/*
 * Applies the year and month that the picker wheels left in tab.pickerIndex and tab.pickerOffset:
 * a new calendar adapter is anchored to them and set on the pager, the header shows the month held
 * by the shared Calendar, and the dialog closes. MonthPickerClickListener wires it to the dialog's
 * close icon.
 */
package app.invoice.actions;

import android.app.Dialog;
import android.view.View;

import app.adapter.CalendarPagerAdapter;
import app.util.AppUtils;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;

import java.util.Calendar;

/**
 * Confirms month selection in the month-picker dialog. Rebuilds the
 * {@link app.adapter.CalendarPagerAdapter} with the selected year/month
 * anchor, updates the status text, and dismisses the dialog.
 */
public final class MonthConfirmClickListener implements View.OnClickListener {

    private final ReminderActivityTab tab;
    private final Calendar calendar;
    private final Dialog dialog;

    public MonthConfirmClickListener(ReminderActivityTab tab, Calendar calendar, Dialog dialog) {
        this.tab = tab;
        this.calendar = calendar;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Each null check skips its step when the calendar dialog has not yet set pager or
        // statusText.
        if (tab.pager != null) {
            tab.helper = new CalendarPagerAdapter(tab);
            tab.helper.baseYear = tab.pickerIndex;
            tab.helper.baseMonth = tab.pickerOffset;
            tab.pager.setAdapter(tab.helper);
            // Page 2500 is the anchor that ReminderPageChangeListener treats as the base month, so
            // selecting it shows the newly chosen month.
            tab.pager.setCurrentItem(2500);
        }
        if (tab.statusText != null) {
            tab.statusText.setText(AppUtils.formatMonthYear(calendar.getTimeInMillis()));
        }
        dialog.dismiss();
    }
}
