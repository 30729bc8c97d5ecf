/*
 * Robolectric tests of the tablet main screen's report panes, run at a landscape xlarge tablet
 * configuration. Each test seeds data with a ReportKit, starts MainActivityTab, opens the reports
 * menu through reports() and clicks one of its rows. The chosen report then shows in the detail
 * frame, which detail() looks up each time it is needed. Because panes load asynchronously, every
 * step waits with settle on a condition before it reads the joined view text, an exported XLS row
 * or a PDF's text. Robolectric only records started activities, so the tests read them back from
 * the activity's shadow.
 */
package com.elnovel.invoice.ui_tab.report;

import static com.elnovel.invoice.MainSetup.settle;
import static com.elnovel.invoice.ui.report.ReportKit.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.report.CategoryExpenseFragment;
import app.report.ClientAgingReportFragment;
import app.report.ClientStatementFragment;
import app.report.ReportDataFragment;
import app.report.SalesReportFragment;

import com.elnovel.invoice.ui.report.ReportFragment;
import com.elnovel.invoice.ui.report.ReportKit;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoicepro.a.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tablet's report panes: client statement, client aging, drill-down. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ReportTabTest {

    /** The main screen with the drawer's "Reports" entry chosen. */
    private static ReportFragment reports(MainActivityTab a) {
        // The drawer's entries need the company list, so the test waits until a company has loaded
        // before it clicks the position of the "Reports" title.
        settle(() -> a.companies.size() > 0);
        shadowOf(a.subMenuList).performItemClick(a.menuTitles.indexOf(a.getString(R.string.reports)));
        // Main fragment 4 is the reports menu, as the cast below requires, and it counts as open
        // once it is no longer hidden.
        settle(() -> !a.mainFragments.get(4).isHidden());
        return (ReportFragment) a.mainFragments.get(4);
    }

    private static Fragment detail(MainActivityTab a) {
        // Returns whatever fragment now fills the detail frame, or null; callers poll it because
        // panes are replaced asynchronously.
        return a.getSupportFragmentManager().findFragmentById(R.id.detail_frame);
    }

    @Test
    public void statementAndAging() throws Exception {
        ReportKit k = new ReportKit(true);
        MainActivityTab a = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ReportFragment menu = reports(a);
        // Position 4 is the client statement report, whose client list is added under the
        // "mainChild" tag.
        shadowOf(menu.listView).performItemClick(4);
        settle(() -> false);
        ClientStatementFragment clients = (ClientStatementFragment) a.getSupportFragmentManager().findFragmentByTag("mainChild");
        // The joined text puts a letter heading before each client, so list position 1 is Ada's
        // row, as the clientID check below confirms.
        assertTrue(texts(clients.getView()), texts(clients.getView()).contains("A | Ada Client | B | Bob Buyer | "));
        shadowOf(clients.clientList).performItemClick(1);
        settle(() -> detail(a) instanceof ReportDataFragment);
        assertEquals(k.ada, detail(a).getArguments().getString("clientID"));
        assertEquals(4, detail(a).getArguments().getInt("dataType"));
        ReportDataFragment statement = (ReportDataFragment) detail(a);
        settle(() -> statement.report.summaryText.getText().toString().contains("$"));
        // Ada's single invoice totals $120; in its row, $120.0 less $50.0 leaves $70.0, the
        // balance that shows again in her aging row.
        assertEquals("Total: $120.0", statement.report.summaryText.getText().toString());
        assertTrue(texts(statement.report.dataHelper.getView()).contains("1 | $120.0 | $50.0 | $70.0 | $0.0 | - | $120.00"));

        // One day is 24 × 3,600,000 = 86,400,000 ms; due dates are written straight into the
        // Invoice table relative to now, so the aging buckets come out the same on any day the
        // test runs.
        long day = 24 * 3600_000L, now = System.currentTimeMillis();
        // Ada's invoice fell due 45 days ago; Bob's falls due today.
        k.s.db.database.execSQL("update Invoice set data_date0 = ?, data_date1 = ? where data_id = ?", new Object[]{now - 50 * day, now - 45 * day, k.inv1});
        // Bob's invoice is dated yesterday and falls due now, which puts his balance in the
        // Current bucket.
        k.s.db.database.execSQL("update Invoice set data_date0 = ?, data_date1 = ? where data_id = ?", new Object[]{now - day, now, k.inv2});
        shadowOf(menu.listView).performItemClick(5);
        // Position 5 is the client aging report; waiting for "$150.0" waits for the grand total,
        // $80 from Bob plus $70 from Ada.
        settle(() -> detail(a) instanceof ClientAgingReportFragment && texts(detail(a).getView()).contains("$150.0"));
        String aging = texts(detail(a).getView());
        assertTrue(aging, aging.contains("Bob Buyer | Ada Client | Total | Current | 1-30 days"));
        // Bob's row is $80 in total, all of it Current; Ada's is $70, all in the column after 1-30
        // days because her invoice is 45 days overdue; the totals row then reads $150, $80, $0,
        // $70.
        assertTrue(aging, aging.contains("$80.0 | $80.0 | $0.0 | $0.0 | $0.0 | $0.0 | $70.0 | $0.0 | $0.0 | $70.0 | $0.0 | $0.0 | $150.0 | $80.0 | $0.0 | $70.0 | $0.0 | $0.0"));

        // Its own toolbar menu: Excel (shared), PDF export, print.
        ClientAgingReportFragment pane = (ClientAgingReportFragment) detail(a);
        android.view.Menu menu2 = ((androidx.appcompat.widget.Toolbar) pane.getView().findViewById(R.id.toolbar)).getMenu();
        menu2.performIdentifierAction(R.id.excel, 0);
        // The Excel action starts a chooser, and the share intent itself travels as the chooser's
        // EXTRA_INTENT.
        android.content.Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", share.getType());
        String xls = pane.storagePath + "/Files/invoice_excel.xls";
        // Sheet rows 2 and 3 hold Bob and then Ada, in the same order as the pane.
        assertEquals("Bob Buyer | $80.0 | $80.0 | $0.0 | $0.0 | $0.0 | $0.0 | ", ReportKit.xlsRow(xls, 2));
        assertEquals("Ada Client | $70.0 | $0.0 | $0.0 | $70.0 | $0.0 | $0.0 | ", ReportKit.xlsRow(xls, 3));
        menu2.performIdentifierAction(R.id.pdf, 0);
        android.content.Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(5, pdf.getBundleExtra("data").getInt("dataType"));
        // The PDF action hands the export screen dataType 5 and two rows, one per client.
        assertEquals(2, ((java.util.List<?>) pdf.getBundleExtra("data").getSerializable("invoiceData")).size());
        menu2.performIdentifierAction(R.id.print, 0);
        // Printing writes its PDF asynchronously and sets pdfPath when done.
        settle(() -> pane.pdfPath != null);
        String printed = ReportKit.pdfText(pane.pdfPath);
        // In the extracted PDF text the cells of the client rows run together, while the totals
        // row keeps spaces between its cells.
        assertTrue(printed, printed.contains("Bob Buyer$80.0$80.0$0.0$0.0$0.0$0.0") && printed.contains("Ada Client$70.0$0.0$0.0$70.0$0.0$0.0")
                && printed.contains("Total $150.0 $80.0 $0.0 $70.0 $0.0 $0.0"));
    }

    @Test
    public void drillDownFromSalesByClientAndExpensesByCategory() {
        ReportKit k = new ReportKit(true);
        MainActivityTab a = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ReportFragment menu = reports(a);
        // Position 1 is sales by client, which has two report rows, one for each seeded client.
        shadowOf(menu.listView).performItemClick(1);
        settle(() -> detail(a) instanceof ReportDataFragment && ((ReportDataFragment) detail(a)).report.reportRows.size() == 2);
        // tab_2 switches the report to the view whose left column holds one clickable cell per
        // row; its first cell is Ada's.
        detail(a).getView().findViewById(R.id.tab_2).performClick();
        settle(() -> true);
        ((ReportDataFragment) detail(a)).report.dataHelper.leftColumnLayout.getChildAt(0).performClick();
        settle(() -> detail(a) instanceof SalesReportFragment && texts(detail(a).getView()).contains("#1"));
        String sales = texts(detail(a).getView());
        // The period title stands above the rows.
        assertTrue(sales, sales.matches("Sales by client \\| Ada Client \\| All \\| Unpaid \\| Paid \\| [^|]*\\(.* - .*\\) \\| #1: Ada Client \\| \\$120.00 \\| .*"));
        // The drill-down is filtered to Ada, so Bob's invoice must not appear.
        assertFalse(sales, sales.contains("Bob"));

        // Clears the detail panes so the next report does not open above the sales drill-down.
        a.removeDetailFragments();
        // Position 6 is expenses by category, which has a single row, Travel.
        shadowOf(menu.listView).performItemClick(6);
        settle(() -> detail(a) instanceof ReportDataFragment && ((ReportDataFragment) detail(a)).report.reportRows.size() == 1);
        detail(a).getView().findViewById(R.id.tab_2).performClick();
        settle(() -> true);
        ((ReportDataFragment) detail(a)).report.dataHelper.leftColumnLayout.getChildAt(0).performClick();
        settle(() -> detail(a) instanceof CategoryExpenseFragment && texts(detail(a).getView()).contains("Taxi"));
        String expenses = texts(detail(a).getView());
        // Both Travel expenses, Train at $12.50 and Taxi at $30.00, are listed under the category.
        assertTrue(expenses, expenses.matches("Expense by category \\| Travel \\| .*Train \\| Train \\| .* \\| \\$12.50 \\| Taxi \\| Taxi \\| .* \\| \\$30.00 \\| .*"));
    }

    /** Sales by month and expenses by category: the drill-down pane's back arrow shows the report under it again. */
    @Test
    public void drillDownPanesGoBackToTheirReport() {
        new ReportKit(true);
        MainActivityTab a = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ReportFragment menu = reports(a);
        // Position 0 is sales by month and position 6 is expenses by category; each goes through
        // the same drill-down and back.
        for (int type : new int[]{0, 6}) {
            shadowOf(menu.listView).performItemClick(type);
            settle(() -> detail(a) instanceof ReportDataFragment && ((ReportDataFragment) detail(a)).report.reportRows.size() > 0);
            ReportDataFragment report = (ReportDataFragment) detail(a);
            report.getView().findViewById(R.id.tab_2).performClick();
            settle(() -> true);
            // This text is taken before drilling down and compared after going back, to show the
            // report returns unchanged.
            String shown = texts(report.getView());
            // Sales by month has one left-column row per month, and Calendar.MONTH is zero-based,
            // so in March it returns 2 and the test clicks the third row, the current month's.
            report.report.dataHelper.leftColumnLayout.getChildAt(type == 0 ? Calendar.getInstance().get(Calendar.MONTH) : 0).performClick();
            // A different fragment in the detail frame means the drill-down pane has replaced the
            // report.
            settle(() -> detail(a) != report);
            Toolbar bar = detail(a).getView().findViewById(R.id.toolbar);
            // The category pane names itself in its bar, as the phone does.
            if (type == 6) assertEquals("Expense by category | Travel | ", texts(bar));
            View back = null;
            // The back arrow is the bar's visible ImageButton; if several are visible, the last
            // one wins.
            for (int i = 0; i < bar.getChildCount(); i++) {
                if (bar.getChildAt(i) instanceof ImageButton && bar.getChildAt(i).isShown()) back = bar.getChildAt(i);
            }
            assertTrue("no back arrow in the pane's bar", back != null);
            back.performClick();
            settle(() -> true);
            // assertSame requires the very same report instance to come back, not a rebuilt one.
            assertSame(report, detail(a));
            assertEquals(shown, texts(report.getView()));
        }
    }

    /** The sales by item pane's PDF export: its totals row fills every column, unit type left as "-". */
    @Test
    public void itemSalesPdfHasItsTotalsRow() throws Exception {
        new ReportKit(true);
        MainActivityTab a = Robolectric.buildActivity(MainActivityTab.class).setup().get();
        ReportFragment menu = reports(a);
        shadowOf(menu.listView).performItemClick(2);
        settle(() -> detail(a) instanceof ReportDataFragment && ((ReportDataFragment) detail(a)).report.reportRows.size() > 0);
        Toolbar bar = detail(a).getView().findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.pdf, 0);
        // Robolectric only records the export intent, so the test builds
        // ReportPdfExportActivityTab from it.
        ReportPdfExportActivityTab pdf = Robolectric.buildActivity(ReportPdfExportActivityTab.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        settle(() -> pdf.pdfPath != null);
        // Line breaks and the spaces around them collapse into single spaces, so a totals row
        // split over several lines reads as one.
        String text = ReportKit.pdfText(pdf.pdfPath).replaceAll("\\s*\n\\s*", " ");
        // The sales by item totals read $200.00 and 100%, "-" in the unit type column, then 3.00,
        // $140.00 and $0.00.
        assertTrue(text, text.contains("Total $200.00 100% - 3.00 $140.00 $0.00"));
    }
}
