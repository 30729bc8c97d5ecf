/*
 * Drives the period pickers of ReportDataActivity screens on a phone-sized screen. A click on the
 * date text opens a dialog, wheels or tabs choose a period, and the positive button applies it.
 * The done helper clears the summary before waiting, so the wait ends only once the report has
 * reloaded and written a new one. Expected labels and quarters are computed from the current
 * calendar, so the checks hold in any month. The fiscal-year tests first store a tax-settings JSON
 * whose start is written as month-day.
 */
package com.elnovel.invoice.ui.report;

import static com.elnovel.invoice.ui.report.ReportKit.open;
import static com.elnovel.invoice.ui.report.ReportKit.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.contrarywind.view.WheelView;
import com.elnovel.invoice.MainSetup;
import com.elnovel.invoicepro.a.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The period pickers of the reports: month/year (journals), month/quarter/year (by client, item, category), tax year. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ReportPickersTest {

    /** The wheel comes to rest on the item. */
    private static void spin(WheelView wheel, int item) {
        wheel.setCurrentItem(item);
        wheel.settle();
    }

    private static void done(ReportDataActivity a) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without clearing first, the old summary would satisfy the wait at once, and the
        // assertions would read the report from before the change.
        a.summaryText.setText("");
        MainSetup.settle(() -> a.summaryText.getText().length() > 0);
    }

    @Test
    public void monthAndQuarterPickers() {
        new ReportKit(false);
        // Adding six months always lands on a different month: in March (2) it gives September
        // (8), and in October (9) it gives April ((9 + 6) % 12 = 3).
        int other = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
        ReportDataActivity journal = open(7);
        journal.dateText.performClick();
        spin(journal.dayWheel2, other);
        done(journal);
        Calendar c = Calendar.getInstance();
        // The expected label takes the time from day(1, 0, 0), moves it to the chosen month and
        // formats it the way the screen does.
        c.setTimeInMillis(ReportKit.day(1, 0, 0));
        c.set(Calendar.MONTH, other);
        assertEquals(app.util.AppUtils.formatMonthYear(c.getTimeInMillis()), journal.dateText.getText().toString());
        // Nothing in the data set falls in that other month, so the total is zero and the Taxi
        // expense row is absent.
        assertEquals("Total: $0.0", journal.summaryText.getText().toString());
        assertTrue(texts(journal.dataHelper.getView()), !texts(journal.dataHelper.getView()).contains("Taxi"));

        ReportDataActivity client = open(1);
        client.dateText.performClick();
        client.quarterTab.performClick();
        done(client);
        // Zero-based months divided by 3 give the quarter index, e.g. May (4) gives 4 / 3 + 1 =
        // Q2.
        int quarter = Calendar.getInstance().get(Calendar.MONTH) / 3 + 1;
        assertTrue(client.dateText.getText().toString(), client.dateText.getText().toString().startsWith("Q" + quarter + " "));
        assertEquals("Total: $200.0", client.summaryText.getText().toString());
        assertTrue(texts(client.dataHelper.getView()).startsWith("Client | Ada Client | Bob Buyer | "));
        // Q1 ends three months after its start: this month's invoices are in it only from January to March.
        client.dateText.performClick();
        spin(client.quarterWheel, 0);
        done(client);
        assertTrue(client.dateText.getText().toString(), client.dateText.getText().toString().startsWith("Q1 "));
        assertEquals(quarter == 1 ? "Total: $200.0" : "Total: $0.0", client.summaryText.getText().toString());
    }

    @Test
    public void fiscalYearFromTaxSettings() {
        ReportKit k = new ReportKit(false);
        // The fiscal year starts on the 1st of this month.
        k.s.db.saveTaxSettings(k.s.userId, "{\"start\":\"" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "-1\"}", 0);
        ReportDataActivity sales = open(0);
        String table = texts(sales.dataHelper.getView());
        assertTrue(table, table.startsWith("Date | " + app.util.AppUtils.formatMonthYear(ReportKit.day(1, 0, 0)) + " | "));
        assertTrue(table, table.contains("$200.0 | $50.0 | $150.0 | $0.0 | $0.0 "));
        sales.dateText.performClick();
        sales.quarterItem.performClick();
        done(sales);
        assertEquals(sales.getString(R.string.sales_by) + " " + sales.getString(R.string.quarter), sales.titleText.getText().toString());
        table = texts(sales.dataHelper.getView());
        // With quarter grouping, the header shows Q1 to Q4, each followed by a year, and the sales
        // row keeps the same figures as the monthly table.
        assertTrue(table, table.matches("Date \\| Q1 \\d+ \\| Q2 \\d+ \\| Q3 \\d+ \\| Q4 \\d+ \\| Sales .* \\$200.0 \\| \\$50.0 \\| \\$150.0 \\| \\$0.0 \\| \\$0.0 .*"));

        ReportDataActivity earnings = open(10);
        earnings.dateText.performClick();
        earnings.yearItem.performClick();
        done(earnings);
        assertEquals(earnings.getString(R.string.net_earnings_by_year), earnings.titleText.getText().toString());
        assertEquals("Total: $200.0", earnings.summaryText.getText().toString());
        assertEquals(1, earnings.reportRows.size());
    }

    /** The fiscal year starts after today (and after this month's data): the reports show the year that runs now. */
    @Test
    public void fiscalYearThatStartsLaterThisYear() {
        ReportKit k = new ReportKit(false);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        // The start is tomorrow, but never before the 5th. If tomorrow is day 1 to 4, including a
        // change of month or year, the start moves to the 5th of that month, which still lies
        // after today.
        if (start.get(Calendar.DAY_OF_MONTH) < 5) {
            start.set(Calendar.DAY_OF_MONTH, 5);
        }
        k.s.db.saveTaxSettings(k.s.userId, "{\"start\":\"" + (start.get(Calendar.MONTH) + 1) + "-" + start.get(Calendar.DAY_OF_MONTH) + "\"}", 0);
        // The fiscal year running now began a year before that start date, so this month's $200 of
        // sales still counts.
        assertEquals("Total: $200.0", open(0).summaryText.getText().toString());
    }
}
