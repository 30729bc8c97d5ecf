/*
 * Opens each report screen on a phone through ReportKit.open with a report index, then checks the
 * summary total and the table text returned by texts. Indices 0 to 3 are the sales reports and the
 * journal; 6 to 10 are the category, expense, time, payment and net earnings reports. Each test
 * builds the same data set and changes it with direct SQL or DAO calls where the case needs it. It
 * then compares exact strings, so a change in number format, column order or totals row fails
 * here.
 */
package com.elnovel.invoice.ui.report;

import static com.elnovel.invoice.ui.report.ReportKit.open;
import static com.elnovel.invoice.ui.report.ReportKit.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sales, journal, expense and net earnings reports on the phone: each report's total and its table's rows on one data set. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SalesReportsTest {

    private static String table(ReportDataActivity a) {
        return texts(a.dataHelper.getView());
    }

    @Test
    public void salesReports() {
        ReportKit k = new ReportKit(false);
        ReportDataActivity month = open(0);
        assertEquals("Total: $200.0", month.summaryText.getText().toString());
        // One row a month of the fiscal year (from 1 January by default); this month's holds the sales.
        assertTrue(table(month), table(month).contains(app.util.AppUtils.formatMonthYear(ReportKit.day(1, 0, 0)) + " | "));
        // Rows show one decimal while the totals row at the end shows two, as the next assertion
        // on the same figures expects.
        assertTrue(table(month), table(month).contains("$200.0 | $50.0 | $150.0 | $0.0 | "));
        assertTrue(table(month), table(month).endsWith("$200.00 | $50.00 | $150.00 | $0.00 | "));
        ReportDataActivity client = open(1);
        assertEquals("Total: $200.0", client.summaryText.getText().toString());
        assertTrue(table(client), table(client).startsWith("Client | Ada Client | Bob Buyer | Sales | Percentage"));
        // Shares are 120 / 200 = 60% for Ada and 80 / 200 = 40% for Bob. Ada's $120 less the $50
        // she has paid leaves $70, and the totals row reads $200.00, 100%, $50.00 and $150.00.
        assertTrue(table(client), table(client).contains("$120.0 | 60.00% | $50.0 | $70.0 | $0.0 | $80.0 | 40.00% | $0.0 | $80.0 | $0.0 | $200.00 | 100% | $50.00 | $150.00"));
        ReportDataActivity item = open(2);
        assertTrue(table(item), table(item).startsWith("Item | Garden design | Tree pruning |"));
        // Garden design is 2.0 units at $60.0 ($120) and Tree pruning is 1.0 unit at $80.0. The
        // totals row averages 200 / 3 = $66.67 per unit.
        assertTrue(table(item), table(item).contains("$120.0 | 60.00% |  | 2.0 | $60.0 | $0.0 | $80.0 | 40.00% |  | 1.0 | $80.0 | $0.0 | $200.00 | 100% | - | 3.0 | $66.67"));
        ReportDataActivity journal = open(3);
        // Journal rows list invoice 2 (Bob) before invoice 1 (Ada).
        assertTrue(table(journal), table(journal).contains("2 | Bob Buyer | $80.0 | $0.0 | $80.0 | $0.0 | 1 | Ada Client | $120.0 | $50.0 | $70.0 | $0.0 | - | - | $200.00 | $50.00 | $150.00"));
    }

    @Test
    public void expenseTimePaymentAndEarningsReports() {
        ReportKit k = new ReportKit(false);
        // The item cost is changed in the database before any report is opened, so every screen
        // opened below reads the new value.
        k.s.db.database.execSQL("update Item set item_cost = 20 where item_name = 'Garden design'");
        ReportDataActivity category = open(6);
        // Two travel expenses, Taxi at $30.0 and Train at $12.5, add up to $42.5.
        assertEquals("Total: $42.5", category.summaryText.getText().toString());
        assertTrue(table(category), table(category).startsWith("Category | Travel | Qty | Total amount | Tax | 2 | $42.5 | $0.0 | 2 | $42.50"));
        ReportDataActivity expenses = open(7);
        assertTrue(table(expenses), table(expenses).contains("Taxi | Travel | $30.0 | $0.0 | Taxi | Train | Travel | $12.5 | $0.0 | Train | - | - | $42.50"));
        ReportDataActivity time = open(8);
        // Planting runs from 09:00 to 10:30. The summary shows this as 1h30m, and the table shows
        // it as 1h 30m.
        assertEquals("Total: 1h30m", time.summaryText.getText().toString());
        assertTrue(table(time), table(time).contains("Ada Client | 09:00 | 10:30 | 1h 30m | Planting | - | - | - | 1h 30m"));
        ReportDataActivity payments = open(9);
        assertEquals("Total: $50.0", payments.summaryText.getText().toString());
        assertTrue(table(payments), table(payments).contains("Ada Client | 1 | ") && table(payments).contains(" | $50.0 | Cheque | - | - | - | $50.00"));
        ReportDataActivity earnings = open(10);
        // $200 of sales less the $40 cost of the two Garden design lines.
        assertEquals("Total: $160.0", earnings.summaryText.getText().toString());
        assertTrue(table(earnings), table(earnings).contains("$200.00 | $40.00 | $0.00 | $0.00 | $160.00 | $200.00 | $40.00"));
    }

    /** A line's tax rate: the reports work out its tax from the line; net earnings leave it out. */
    @Test
    public void taxOfALine() {
        ReportKit k = new ReportKit(false);
        // Tree pruning is the $80 line on Bob's invoice. With a 10% rate, inv2's stored total is
        // set to 88 = 80 + 8 so that it agrees with the line.
        k.s.db.database.execSQL("update Item set item_tax_rate = 10 where item_name = 'Tree pruning'");
        k.s.db.updateMergedTotal(k.inv2, 88, 88);
        ReportDataActivity client = open(1);
        assertEquals("Total: $208.0", client.summaryText.getText().toString());
        // Bob's share becomes 88 / 208 = 42.31%, and the totals row gains an $8.00 tax cell.
        assertTrue(table(client), table(client).contains("$88.0 | 42.31% | $0.0 | $88.0 | $8.0 | $208.00 | 100% | $50.00 | $158.00 | $8.00"));
        ReportDataActivity item = open(2);
        // The average per unit rises to 208 / 3 = $69.33.
        assertTrue(table(item), table(item).contains("$88.0 | 42.31% |  | 1.0 | $88.0 | $8.0 | $208.00 | 100% | - | 3.0 | $69.33 | $8.00"));
        ReportDataActivity earnings = open(10);
        assertEquals("Total: $200.0", earnings.summaryText.getText().toString());
        // Net earnings take the $8 of tax out of $208 of sales, which leaves $200.
        assertTrue(table(earnings), table(earnings).contains("$208.00 | $0.00 | $0.00 | $8.00 | $200.00 | $208.00"));
    }

    /** Time entry journal chart: a day of 2h 45m gets a 4h axis, and its bar fits the chart. */
    @Test
    public void timeChartFitsTheLongestDay() {
        ReportKit k = new ReportKit(false);
        // Moving Planting's data_date1 to day(4, 11, 45) gives the 2h 45m day from the test's
        // description, and the chart must round its axis up to 4h.
        k.s.db.database.execSQL("update Item set data_date1 = ? where item_name = 'Planting'", new Object[]{ReportKit.day(4, 11, 45)});
        app.report.ReportChartFragment chart = open(8).chartFragment;
        assertEquals("4h", chart.yAxisBottomTv.getText().toString());
        // Every bar is checked, not only the longest one, and a failure message gives the bar's
        // value and its pixel height.
        for (int i = 0; i < chart.barContentLl.getChildCount(); i++) {
            app.invoice.preview.SelectableBar bar = (app.invoice.preview.SelectableBar) chart.barContentLl.getChildAt(i);
            assertTrue(bar.valueTv.getText() + " is " + bar.barView.getLayoutParams().height + " px",
                    bar.barView.getLayoutParams().height <= chart.barMaxHeight);
        }
    }
}
