/*
 * Handles a tap on one date bar in a report chart. It clears the selection on every bar in the
 * list and selects the tapped one. It then refilters the parent's data for that bar's date by the
 * parent's data type and shows the date as the title.
 */
package app.report;

import app.invoice.preview.SelectableBar;
import app.util.AppUtils;

import java.util.ArrayList;

public final class DateSelectListener implements SelectableBar.OnSelectListener {
    public final ReportChartFragment parent;
    public final ArrayList items;
    public final SelectableBar item;
    public final long dateMillis;

    public DateSelectListener(ReportChartFragment parent, ArrayList items,
                              SelectableBar item, long dateMillis) {
        this.parent = parent;
        this.items = items;
        this.item = item;
        this.dateMillis = dateMillis;
    }

    @Override
    public final void onSelect() {
        for (Object bar : items) {
            ((SelectableBar) bar).setSelect(false);
        }
        item.setSelect(true);
        // Types 3 and 4 filter invoices for that day, 7 filters expenses, and 8 filters by range;
        // any other type leaves the data as is but still updates the title.
        switch (parent.dataType) {
            case 3:
            case 4:
                parent.filterInvoicesByDay(dateMillis);
                break;
            case 7:
                parent.filterExpensesByDay(dateMillis);
                break;
            case 8:
                parent.filterByRange(dateMillis);
                break;
        }
        parent.titleTv.setText(AppUtils.formatWeekdayDate(dateMillis));
    }
}
