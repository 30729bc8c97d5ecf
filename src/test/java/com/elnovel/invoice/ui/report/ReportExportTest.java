/*
 * Exports reports built from ReportKit's data in three ways and checks the result of each. Excel
 * output is read back cell by cell with jxl, and PDF output is read back as page text. A
 * registered mail app receives the PDF export, and a print job is recorded by the PrintService
 * shadow. A folder that cannot be made must turn print into a no_file toast. The last test loops
 * over report types, splitting each expectation between the .xls rows and the PDF text.
 */
package com.elnovel.invoice.ui.report;

import static com.elnovel.invoice.ui.report.ReportKit.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.elnovel.invoice.MainSetup;
import com.elnovel.invoice.ui.invoice.InvoicePdfJobsTest.PrintService;
import com.elnovel.invoicepro.a.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Excel share, PDF by e-mail and print of a report (sales by client, expense journal). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ReportExportTest {

    @Test
    public void excelAndPdfByMail() throws Exception {
        new ReportKit(false);
        // Report type 1 is sales by client, as the sheet's header row shows.
        ReportDataActivity a = open(1);
        shadowOf(a).clickMenuItem(R.id.excel);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", share.getType());
        // The shared stream's URI must point at the invoice_excel.xls file.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("invoice_excel.xls"));
        String xls = a.basePath + "/Files/invoice_excel.xls";
        assertEquals("Client | Sales | Percentage | Paid amount | Owed amount | Tax | ", ReportKit.xlsRow(xls, 1));
        // The percentage is each client's share of sales: 120 / 200 = 60% and 80 / 200 = 40%. The
        // owed amounts add up to the total: 70 + 80 = 150.
        assertEquals("Ada Client | $120.0 | 60.0% | $50.0 | $70.0 | $0.0 | ", ReportKit.xlsRow(xls, 2));
        assertEquals("Bob Buyer | $80.0 | 40.0% | $0.0 | $80.0 | $0.0 | ", ReportKit.xlsRow(xls, 3));
        assertEquals("Total | $200.0 | 100% | $50.0 | $150.0 | $0.0 | ", ReportKit.xlsRow(xls, 4));

        // Registers a mail app that resolves ACTION_SEND for PDFs, so the export has a package to
        // target.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf"), mail);
        shadowOf(a).clickMenuItem(R.id.pdf);
        ReportPdfExportActivity pdf = Robolectric.buildActivity(ReportPdfExportActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        MainSetup.settle(() -> pdf.filePath != null);
        String text = ReportKit.pdfText(pdf.filePath);
        assertTrue(text, text.contains("Sales by client") && text.contains("Ada Client$120.0060.00%$50.00$70.00$0.00")
                && text.contains("Bob Buyer$80.0040.00%$0.00$80.00$0.00") && text.contains("Total $200.00 100% $50.00 $150.00 $0.00"));
        shadowOf(pdf).clickMenuItem(R.id.export);
        Intent send = shadowOf(pdf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent must be aimed at the registered mail app's package.
        assertEquals("com.example.mail", send.getPackage());
        assertEquals("application/pdf", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("invoice_print.pdf"));
    }

    @Test
    @Config(shadows = PrintService.class)
    public void printAndNoFile() throws Exception {
        new ReportKit(false);
        // The recorded jobs list outlives each test, so it is cleared first.
        PrintService.jobs.clear();
        // Type 7 is the expense journal.
        ReportDataActivity a = open(7);
        shadowOf(a).clickMenuItem(R.id.print);
        MainSetup.settle(() -> !PrintService.jobs.isEmpty());
        // The job handed to the print service must print the same file the activity wrote.
        assertEquals(a.pdfPath, ((app.adapter.InvoicePrintAdapter) PrintService.jobs.get(0)).filePath);
        String text = ReportKit.pdfText(a.pdfPath);
        assertTrue(text, text.contains("Expense journal") && text.contains("Taxi") && text.contains("Train")
                && text.contains("$30.00") && text.contains("$42.50"));
        // A successful print shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // No folder can be made for the file: nothing to print.
        File blocked = new File(a.getCacheDir(), "blocked");
        // A plain file is put where the base folder should be, so no folder can be created under
        // it.
        blocked.createNewFile();
        a.basePath = blocked.getPath();
        shadowOf(a).clickMenuItem(R.id.print);
        MainSetup.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the failed print, pdfPath must be null.
        assertNull(a.pdfPath);
        assertEquals(a.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
        // The failed print adds no job, so only the first job remains.
        assertEquals(1, PrintService.jobs.size());
    }

    /** Each report's .xls and PDF hold its rows and its totals row. */
    @Test
    public void everyReportsRowsInItsExcelAndPdf() throws Exception {
        ReportKit k = new ReportKit(false);
        // Gives Garden design a cost for the item report (type 2) to use.
        k.s.db.database.execSQL("update Item set item_cost = 20 where item_name = 'Garden design'");
        // Each entry is a report type followed by the strings expected in that report. Strings
        // containing " | " are .xls rows, and all others are PDF text.
        String[][] expected = {
                {"0", "Total | $200.0 | $50.0 | $150.0 | $0.0 | ", "Total $200.00 $50.00 $150.00 $0.00"},
                {"2", "Garden design | $120.0 | 60.0% |  | 2.0 | $60.0 | $0.0 | ", "Tree pruning | $80.0 | 40.0% |  | 1.0 | $80.0 | $0.0 | ",
                        "Total | $200.0 | 100% | - | 3.0 | $140.0 | $0.0 | ", "$120.00 60.00% 2.00 $60.00 $0.00", "$80.00 40.00% 1.00 $80.00 $0.00"},
                {"3", "| 2 | Bob Buyer | $80.0 | $0.0 | $80.0 | $0.0 | ", "| 1 | Ada Client | $120.0 | $50.0 | $70.0 | $0.0 | ",
                        "Total | - | - | $200.0 | $50.0 | $150.0 | $0.0 | ", "2 Bob Buyer$80.00$0.00$80.00$0.00", "1 Ada Client$120.00$50.00$70.00$0.00"},
                {"6", "Travel | 2 | $42.5 | $0.0 | ", "Total | 2 | $42.5 | $0.0 | ", "Travel 2.00 $42.50 $0.00"},
                {"7", "| Taxi | Travel | $30.0 | $0.0 | Taxi | ", "| Train | Travel | $12.5 | $0.0 | Train | ",
                        "Total | - | - | $42.5 | $0.0 | - | ", "Taxi Travel $30.00 $0.00 Taxi", "Train Travel $12.50 $0.00 Train"},
                {"8", "| Ada Client | 09:00 | 10:30 | 1h 30m | Planting | ", "Total | - | - | - | 1h 30m | - | ", "Ada Client09:0010:301h 30mPlanting"},
                {"9", "| Ada Client | 1 | ", "Total | - | - | - | $50.0 | - | ", "$50.00 Cheque"},
                {"10", "| $200.0 | $40.0 | $0.0 | $0.0 | $160.0 | ", "Total | $200.0 | $40.0 | $0.0 | $0.0 | $160.0 | ", "$200.00$40.00$0.00$0.00$160.00"}};
        for (String[] report : expected) {
            ReportDataActivity a = open(Integer.parseInt(report[0]));
            shadowOf(a).clickMenuItem(R.id.excel);
            StringBuilder xls = new StringBuilder();
            // Reads rows from 2 onward until jxl throws for a row past the sheet's end, with a
            // limit of row 29.
            for (int r = 2; r < 30; r++) {
                try {
                    xls.append(ReportKit.xlsRow(a.basePath + "/Files/invoice_excel.xls", r)).append('\n');
                } catch (ArrayIndexOutOfBoundsException end) {
                    break;
                }
            }
            shadowOf(a).clickMenuItem(R.id.pdf);
            ReportPdfExportActivity pdf = Robolectric.buildActivity(ReportPdfExportActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup().get();
            MainSetup.settle(() -> pdf.filePath != null);
            // Collapses each line break and its surrounding spaces into one space, so an expected
            // PDF string can span lines.
            String text = ReportKit.pdfText(pdf.filePath).replaceAll("\\s*\n\\s*", " ");
            for (int i = 1; i < report.length; i++) {
                // The " | " separator decides whether a string is checked against the .xls rows or
                // the PDF text.
                String where = report[i].contains(" | ") ? xls.toString() : text;
                assertTrue("type " + report[0] + ": " + where, where.contains(report[i]));
            }
        }
    }
}
