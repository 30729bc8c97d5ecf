/*
 * Handles the Done button of the month/day wheel dialog: it commits the pending month and day to
 * TaxFragment, builds monthDayRange and shows the date as month name plus day.
 */
package app.settings;

import android.content.DialogInterface;
import android.widget.TextView;

import java.util.List;

import app.outline.TextAndExportUtils;

public final class MonthDayConfirmListener implements DialogInterface.OnClickListener {
    public final TaxFragment fragment;
    public final List months;

    @Override
    public final void onClick(DialogInterface di, int i) {
        TaxFragment fragment = this.fragment;
        fragment.selectedMonth = fragment.pendingMonth;
        fragment.selectedDay = fragment.pendingDay;
        // Unpadded month-day text: month 3 and day 5 give "3-5", which onDestroy saves with the
        // tax settings.
        fragment.monthDayRange = this.fragment.selectedMonth + "-" + this.fragment.selectedDay;
        TextView startYearView = this.fragment.startYearText;
        // The months list is zero-based, so selectedMonth 3 reads index 2.
        TextAndExportUtils.setIntText(new StringBuilder().append((String) months.get(this.fragment.selectedMonth - 1)).append(" "),
                this.fragment.selectedDay, startYearView);
    }

    public MonthDayConfirmListener(TaxFragment fragment, List list) {
        this.fragment = fragment;
        this.months = list;
    }
}
