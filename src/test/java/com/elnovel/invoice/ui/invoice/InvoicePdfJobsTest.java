/*
 * Checks the PDF an invoice's detail screen writes and the three ways it leaves the app. Each test
 * starts from a fresh local account with one invoice for Ada Client with one line of 2 x $60.
 * Tests change the invoice's stored design or payment JSON in SQL, reopen the detail screen to get
 * its pdfPath, and read the file back with the lowagie PDF reader. E-mail and share are checked
 * through the chooser intent the screen starts, print through a PrintManager shadow that collects
 * the adapters handed to it.
 */
package com.elnovel.invoice.ui.invoice;

import static com.elnovel.invoice.ui.invoice.InvoiceKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The invoice's PDF from its screen, and sending it: e-mail, share, print. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = InvoicePdfJobsTest.PrintService.class)
public class InvoicePdfJobsTest {
    /**
     * Data id of the invoice the setup creates; JUnit makes a new instance for each test, so each
     * test has its own.
     */
    private String id;

    /** The system print service: keeps the documents handed to it. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static, so it outlives one test: a test that counts jobs clears it first.
         */
        public static final List<PrintDocumentAdapter> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(adapter);
            // No PrintJob is built; the caller gets null and the adapter is only kept in jobs.
            return null;
        }
    }

    @Before
    public void invoice() throws Exception {
        signLater(false);
        id = createInvoice();
    }

    static String text(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        StringBuilder text = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs to getNumberOfPages inclusive; each
        // page's text ends with a newline.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    /** The number of images drawn on the PDF's pages. */
    static int images(File pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf.getPath());
        int n = 0;
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // Images sit in the page's resource dictionary under XObject; a page without that
            // entry adds nothing to the count.
            com.lowagie.text.pdf.PdfDictionary xobjects = reader.getPageN(page).getAsDict(com.lowagie.text.pdf.PdfName.RESOURCES).getAsDict(com.lowagie.text.pdf.PdfName.XOBJECT);
            for (Object key : xobjects == null ? java.util.Collections.emptySet() : xobjects.getKeys()) {
                // getPdfObject resolves the indirect reference to the object itself; XObjects
                // whose subtype is not Image, such as forms, are not counted.
                com.lowagie.text.pdf.PdfObject x = com.lowagie.text.pdf.PdfReader.getPdfObject(xobjects.get((com.lowagie.text.pdf.PdfName) key));
                if (com.lowagie.text.pdf.PdfName.IMAGE.equals(((com.lowagie.text.pdf.PdfDictionary) x).get(com.lowagie.text.pdf.PdfName.SUBTYPE))) n++;
            }
        }
        reader.close();
        return n;
    }

    @Test
    public void everyTemplateWritesTheInvoice() throws Exception {
        for (int style = 0; style < 7; style++) {
            // The design JSON is read again on each pass and only style changes, so every template
            // gets the same other settings.
            JSONObject design = new JSONObject(row("select data_design_info from Invoice where data_id = ?", id));
            sql().execSQL("update Invoice set data_design_info = ? where data_id = ?", new Object[]{design.put("style", style).toString(), id});
            // Opening the detail screen gives the path of the PDF that is then read; the seven
            // styles 0 to 6 are tried in turn.
            InvoiceDetailActivity detail = InvoiceDetailActivityTest.open(id);
            String all = text(new File(detail.pdfPath));
            // 60.00: the unit price, which the design a new account starts with shows
            for (String want : new String[]{"#1", "Ada Client", "Garden design", "2.00", "60.00", "120.00"}) {
                assertTrue("template " + style + " lacks " + want + " in:\n" + all, all.contains(want));
            }
        }
    }

    @Test
    public void everyTemplatePrintsTheTermsInTheAppsFont() throws Exception {
        for (int style = 0; style < 7; style++) {
            JSONObject design = new JSONObject(row("select data_design_info from Invoice where data_id = ?", id));
            // A non-Latin terms text is switched on; finding it again in every template's
            // extracted text checks that its glyphs were written out.
            design.put("style", style).put("terms_on", true).put("terms", "გადახდა 30 დღეში");
            sql().execSQL("update Invoice set data_design_info = ? where data_id = ?", new Object[]{design.toString(), id});
            String all = text(new File(InvoiceDetailActivityTest.open(id).pdfPath));
            assertTrue("template " + style + ":\n" + all, all.contains("გადახდა 30 დღეში"));
        }
    }

    /** The builders take a null company (no company column); the title and the client still print. */
    @Test
    public void withNoCompanyTheTitleAndClientStillPrint() throws Exception {
        InvoiceDetailActivity d = InvoiceDetailActivityTest.open(id);
        app.invoice.pdf.InvoicePdfBuilder b = new app.invoice.pdf.InvoicePdfBuilder(d);
        // Five builder methods with the same arguments and a null company; each gets its own name,
        // t0 to t4, and returns the path of the file it wrote.
        for (String path : new String[]{
                b.createPdf("t0", d.designOptions, d.customLabels, null, d.paymentInfo, d.clientInfo, d.lineItems, d.templateParams),
                b.writeInvoicePdf("t1", d.designOptions, d.customLabels, null, d.paymentInfo, d.clientInfo, d.lineItems, d.templateParams),
                b.createPdf2("t2", d.designOptions, d.customLabels, null, d.paymentInfo, d.clientInfo, d.lineItems, d.templateParams),
                b.createInvoicePdf("t3", d.designOptions, d.customLabels, null, d.paymentInfo, d.clientInfo, d.lineItems, d.templateParams),
                b.createInvoicePdf2("t4", d.designOptions, d.customLabels, null, d.paymentInfo, d.clientInfo, d.lineItems, d.templateParams)}) {
            String all = text(new File(path));
            // The invoice label is looked for upper-cased, the case the templates print it in.
            assertTrue(path + ":\n" + all, all.contains(d.customLabels.invoice.toUpperCase()) && all.contains("Ada Client"));
        }
    }

    /** The chooser's intent carries the invoice's PDF. */
    private Intent attached(InvoiceDetailActivity detail, Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF goes out through the app's FileProvider authority, and the URI's last segment
        // must be the detail screen's file name.
        assertEquals("com.elnovel.invoice.fileprovider", uri.getAuthority());
        assertEquals(new File(detail.pdfPath).getName(), uri.getLastPathSegment());
        return send;
    }

    @Test
    public void emailOffersOnlyMailAppsAndMarksSent() throws Exception {
        // This app accepts a PDF but is not a mail app, so the tap starts nothing and the
        // no-mail-app toast shows.
        installApp("com.example.notes", "com.example.notes.Keep");
        InvoiceDetailActivity detail = InvoiceDetailActivityTest.open(id);
        click(detail, R.id.email_bt);
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(detail.getString(R.string.no_mail_app), ShadowToast.getTextOfLatestToast());

        installApp("com.example.mail", "com.example.mail.Compose");
        click(detail, R.id.email_bt);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // With a mail app installed, the SEND intent is pinned to that app's package.
        assertEquals("com.example.mail", attached(detail, chooser).getPackage());
        // Even a cancelled chooser result leaves the invoice marked sent, with one History row of
        // type 5 for it.
        shadowOf(detail).receiveResult(chooser, android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("1", row("select in_hasSent from Invoice where data_id = ?", id));
        assertEquals(1, count("select * from History where data_type = 5 and data_father_id = ?", id));
    }

    @Test
    public void shareSendsThePdf() throws Exception {
        InvoiceDetailActivity detail = InvoiceDetailActivityTest.open(id);
        click(detail, R.id.share_bt);
        attached(detail, shadowOf(detail).getNextStartedActivity());
        // Sharing writes one History row of type 7 for the invoice.
        assertEquals(1, count("select * from History where data_type = 7 and data_father_id = ?", id));
    }

    @Test
    public void printHandsThePdfToThePrintService() throws Exception {
        // Clears the static list so jobs from earlier tests in this class don't count.
        PrintService.jobs.clear();
        InvoiceDetailActivity detail = InvoiceDetailActivityTest.open(id);
        InvoiceDetailActivityTest.menu(detail, R.id.item_print);
        assertEquals(1, PrintService.jobs.size());
        // The adapter is the app's print adapter; its filePath must be the detail screen's PDF.
        String printed = ((app.adapter.InvoicePrintAdapter) PrintService.jobs.get(0)).filePath;
        assertEquals(detail.pdfPath, printed);
        assertTrue(text(new File(printed)).contains("Ada Client"));
    }

    /** The PDF's PayPal link carries the user's e-mail encoded, so a "+" in it reaches the payee. */
    @Test
    public void payPalLinkEncodesTheEmail() throws Exception {
        MyApplication.currencyName = "US Dollar";
        MyApplication.userEmail = "ann+shop@example.com";
        // Turns the PayPal option on in the invoice's payment JSON, with a payee account.
        sql().execSQL("update Invoice set data_payment_info = ? where data_id = ?", new Object[]{"{\"setup\":true,\"p_accept\":true,\"p_acount\":\"pay@example.com\"}", id});
        byte[] pdf = java.nio.file.Files.readAllBytes(new File(InvoiceDetailActivityTest.open(id).pdfPath).toPath());
        // ISO-8859-1 maps each byte to one char, so the raw file can be searched for the link
        // text; the expected URL has + as %2B and @ as %40, the 120.0 total, and USD for US
        // Dollar.
        assertTrue(new String(pdf, "ISO-8859-1").contains("email=ann%2Bshop%40example.com&total=120.0&currency=USD"));
    }
}
