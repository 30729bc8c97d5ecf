/*
 * Confirm handler for the start-date picker. It commits the pending month and day, rebuilds
 * taxNumber in month-day form, and shows the month label and day in startYearText.
 */
package app.settings.listeners;

import android.content.DialogInterface;
import android.widget.TextView;

import com.elnovel.invoice.ui.settings.TaxActivity;

import java.util.List;

public final class TaxRateConfirmListener implements DialogInterface.OnClickListener {
    public final TaxActivity activity;
    public final List items;

    public TaxRateConfirmListener(TaxActivity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startMonth = activity.startMonthTemp;
        activity.startDay = activity.startDayTemp;
        // Example: month 4 and day 15 give 4-15, the same form TaxDataLoader parses.
        activity.taxNumber = activity.startMonth + "-" + activity.startDay;
        TextView startYearText = activity.startYearText;
        // items is indexed by month minus one, so startMonth 1 reads items.get(0); the text is
        // that entry, a space, then the day.
        app.outline.TextAndExportUtils.setIntText(
                new StringBuilder().append((String) items.get(activity.startMonth - 1)).append(" "),
                activity.startDay, startYearText);
    }
}
