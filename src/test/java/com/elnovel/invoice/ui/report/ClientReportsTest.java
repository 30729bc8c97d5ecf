/*
 * Builds ReportKit's data (Ada's $120 invoice with $50 paid and Bob's $80 invoice, both this
 * month) and drives the phone's client statement and client aging screens. The screens are read
 * through ReportKit.texts, which joins the visible text views with " | ". clientAging moves the
 * invoice dates so the two debts land in different aging buckets. It then checks the table, the
 * drill-down intent, and the Excel, PDF and print outputs. The last test pays an invoice from the
 * aging list's detail screen and checks that the list still reloads after its screen has stopped.
 */
package com.elnovel.invoice.ui.report;

import static com.elnovel.invoice.ui.report.ReportKit.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.elnovel.invoice.MainSetup;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoicepro.a.R;

import app.report.InvoiceListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The client statement and client aging (with its drill-down, Excel, PDF and print) on the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ClientReportsTest {

    @Test
    public void clientStatement() {
        // Only the data the constructor seeds is needed, not the instance.
        new ReportKit(false);
        ClientStatementAcivity clients = Robolectric.buildActivity(ClientStatementAcivity.class).setup().get();
        ListView list = clients.findViewById(R.id.listView);
        // The list fills after setup returns, so the test settles until it has rows before reading
        // it.
        MainSetup.settle(() -> list.getCount() > 0);
        // Clients come grouped under letter headers, "A" before Ada and "B" before Bob.
        assertTrue(texts(list), texts(list).startsWith("A | Ada Client | B | Bob Buyer | "));
        // Position 1 is Ada's row, because position 0 holds the "A" header.
        shadowOf(list).performItemClick(1);
        ReportDataActivity a = Robolectric.buildActivity(ReportDataActivity.class, shadowOf(clients).getNextStartedActivity()).setup().get();
        // Waits until the summary reads like "label: …digit…", meaning the totals have loaded.
        MainSetup.settle(() -> a.summaryText.getText().toString().matches(".*: .*\\d.*"));
        assertEquals("Ada Client", a.titleText.getText().toString());
        assertEquals("Total: $120.0", a.summaryText.getText().toString());
        String table = texts(a.dataHelper.getView());
        // Invoice #1: $120 total (2 x $60), $50 paid, $70 owed.
        assertTrue(table, table.contains("1 | $120.0 | $50.0 | $70.0 | $0.0 | - | $120.00 | $50.00 | $70.00 | $0.00"));
        // The statement holds only the tapped client, so nothing of Bob's $80 invoice may appear.
        assertTrue(table, !table.contains("Bob") && !table.contains("$80"));
    }

    @Test
    public void clientAging() throws Exception {
        ReportKit k = new ReportKit(false);
        // One day is 86,400,000 ms.
        long day = 24 * 3600_000L, now = System.currentTimeMillis();
        // Ada's invoice fell due 45 days ago; Bob's falls due today.
        k.s.db.database.execSQL("update Invoice set data_date0 = ?, data_date1 = ? where data_id = ?", new Object[]{now - 50 * day, now - 45 * day, k.inv1});
        // Bob's invoice falls due now, so its $80 sits in Current. Ada's is 45 days overdue, so
        // her $70 owed lands in the bucket after 1-30 days.
        k.s.db.database.execSQL("update Invoice set data_date0 = ?, data_date1 = ? where data_id = ?", new Object[]{now - day, now, k.inv2});
        ClientAgingActivity aging = Robolectric.buildActivity(ClientAgingActivity.class).setup().get();
        MainSetup.settle(() -> aging.leftColumn.getChildCount() > 0);
        String table = texts(aging);
        assertTrue(table, table.startsWith("Client | Bob Buyer | Ada Client | Total | Current | 1-30 days"));
        // The totals row adds the two rows: 80 + 70 = 150, of which $80 is current and $70 is in
        // the later bucket.
        assertTrue(table, table.contains("$80.0 | $80.0 | $0.0 | $0.0 | $0.0 | $0.0 | $70.0 | $0.0 | $0.0 | $70.0 | $0.0 | $0.0 | $150.0 | $80.0 | $0.0 | $70.0 | $0.0 | $0.0"));
        aging.leftColumn.getChildAt(1).performClick();
        Intent open = shadowOf(aging).getNextStartedActivity();
        // The clicked row must open Ada's invoices, passed as the clientID extra.
        assertEquals(k.ada, open.getStringExtra("clientID"));
        ClientAgingDataActivity invoices = Robolectric.buildActivity(ClientAgingDataActivity.class, open).setup().get();
        MainSetup.settle(() -> texts(invoices).contains("#1"));
        assertTrue(texts(invoices), texts(invoices).contains("#1: Ada Client | $120.00 | "));

        shadowOf(aging).clickMenuItem(R.id.excel);
        // The share goes out through a chooser, so the real intent is read from EXTRA_INTENT.
        Intent share = shadowOf(aging).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", share.getType());
        String xls = aging.appDir + "/Files/invoice_excel.xls";
        // jxl rows are 0-based; the client rows start at row 2 in the same order as on screen, and
        // the totals row follows them.
        assertEquals("Bob Buyer | $80.0 | $80.0 | $0.0 | $0.0 | $0.0 | $0.0 | ", ReportKit.xlsRow(xls, 2));
        assertEquals("Ada Client | $70.0 | $0.0 | $0.0 | $70.0 | $0.0 | $0.0 | ", ReportKit.xlsRow(xls, 3));
        assertEquals("Total | $150.0 | $80.0 | $0.0 | $70.0 | $0.0 | $0.0 | ", ReportKit.xlsRow(xls, 4));
        shadowOf(aging).clickMenuItem(R.id.pdf);
        ReportPdfExportActivity pdf = Robolectric.buildActivity(ReportPdfExportActivity.class,
                shadowOf(aging).getNextStartedActivity()).setup().get();
        MainSetup.settle(() -> pdf.filePath != null);
        String text = ReportKit.pdfText(pdf.filePath);
        // The PDF export prints amounts with two decimals, while the print output checked below
        // keeps the screen's one-decimal form.
        assertTrue(text, text.contains("Bob Buyer$80.00$80.00$0.00$0.00$0.00$0.00") && text.contains("Ada Client$70.00$0.00$0.00$70.00$0.00$0.00")
                && text.contains("Total $150.00 $80.00 $0.00 $70.00 $0.00 $0.00"));
        shadowOf(aging).clickMenuItem(R.id.print);
        MainSetup.settle(() -> aging.pdfPath != null);
        String printed = ReportKit.pdfText(aging.pdfPath);
        assertTrue(printed, printed.contains("Bob Buyer$80.0$80.0$0.0$0.0$0.0$0.0") && printed.contains("Ada Client$70.0$0.0$0.0$70.0$0.0$0.0"));
    }

    /** The user pays an invoice opened from a client's aging list and leaves before the list has reloaded. */
    @Test
    public void clientAgingReloadsAfterLeaving() {
        ReportKit k = new ReportKit(false);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ClientAgingDataActivity.class)
                .putExtra("clientID", k.ada).putExtra("clientName", "Ada Client");
        // The controller is kept so the screen can be paused and stopped after the result arrives.
        ActivityController<ClientAgingDataActivity> screen = Robolectric.buildActivity(ClientAgingDataActivity.class, open).setup();
        ClientAgingDataActivity invoices = screen.get();
        MainSetup.settle(() -> texts(invoices).contains("#1"));
        // The bucket fragment at index 0 lists all of Ada's invoices.
        InvoiceListFragment all = (InvoiceListFragment) invoices.bucketFragments.get(0);
        shadowOf(all.listView).performItemClick(0);
        // The detail is started for a result, which is what lets the list reload when the user
        // comes back.
        Intent shown = shadowOf(invoices).getNextStartedActivityForResult().intent;
        InvoiceDetailActivity detail = Robolectric.buildActivity(InvoiceDetailActivity.class, shown).setup().get();
        // Waits until the detail screen has its PDF before tapping paid.
        MainSetup.settle(() -> detail.pdfPath != null);
        detail.findViewById(R.id.paid_bt).performClick();
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Delivers the detail's result and then stops the list screen at once, so the reload must
        // still finish while the screen is no longer in front.
        shadowOf(invoices).receiveResult(shown, Activity.RESULT_OK, null);
        screen.pause().stop();
        // Once the invoice is paid, the client's list has nothing left to show.
        MainSetup.settle(() -> all.noDataLayout.isShown());
        assertTrue(all.noDataLayout.isShown());
    }
}
