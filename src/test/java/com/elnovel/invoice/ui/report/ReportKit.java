package com.elnovel.invoice.ui.report;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovel.invoice.MainSetup;
import com.elnovel.invoice.MyApplication;

import java.util.Calendar;
import java.util.UUID;

import model.Category;
import model.InvoiceItem;
import model.PaymentRecord;

/**
 * Report tests' data: a local account ("sign later" rows) with, in this month, invoice #1 of
 * Ada Client (Garden design 2 x $60 = $120, $50 paid on day 3), invoice #2 of Bob Buyer (Tree
 * pruning 1 x $80), expenses Taxi $30 and Train $12.50 (Travel), and a time entry of Ada, 1h30m.
 */
public final class ReportKit {
    public final MainSetup s;
    public final String ada, bob, inv1, inv2, travel;

    public ReportKit(boolean tablet) {
        MyApplication.isTablet = tablet;
        MyApplication.currencySymbol = "$";
        MyApplication.currencyName = null;
        s = new MainSetup("Acme");
        ada = s.addClient("Ada Client", s.companyId);
        bob = s.addClient("Bob Buyer", s.companyId);
        inv1 = invoice(1, ada, day(2, 10, 0), "Garden design", 2, 60);
        inv2 = invoice(2, bob, day(2, 11, 0), "Tree pruning", 1, 80);
        PaymentRecord p = new PaymentRecord();
        p.fatherId = inv1;
        p.amount = 50;
        p.date = p.createAt = p.editAt = day(3, 9, 0);
        p.description = "Cheque";
        s.db.insertPayment(s.userId, UUID.randomUUID().toString(), p, 0);
        s.db.updateMergedTotal(inv1, 120, 70);
        Category c = new Category();
        c.id = travel = UUID.randomUUID().toString();
        c.name = "Travel";
        s.db.insertCategory(s.userId, c, 0);
        item(1, null, "Taxi", day(3, 12, 0), day(3, 12, 0), 30);
        item(1, null, "Train", day(4, 12, 0), day(4, 12, 0), 12.5);
        item(2, ada, "Planting", day(4, 9, 0), day(4, 10, 30), 0);
    }

    /** This month's day at the hour, local time. */
    public static long day(int d, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, d);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private String invoice(int number, String client, long date, String name, double qty, double price) {
        String id = s.addInvoice(0, number, qty * price, client, s.companyId);
        s.db.database.execSQL("update Invoice set data_date0 = ?, data_date1 = ? where data_id = ?", new Object[]{date, date, id});
        InvoiceItem it = new InvoiceItem();
        it.id = UUID.randomUUID().toString();
        it.fatherId = id;
        it.name = name;
        it.quantity = qty;
        it.unitPrice = price;
        it.date0 = it.createAt = date;
        it.attribute4 = s.companyId;
        s.db.insertItem(it, s.userId, 0);
        return id;
    }

    private void item(int type, String client, String name, long from, long to, double amount) {
        InvoiceItem it = new InvoiceItem();
        it.id = UUID.randomUUID().toString();
        it.type = type;
        it.clientId = client;
        it.name = name;
        it.description = name;
        it.categoryId = type == 1 ? travel : null;
        it.expenseAmount = amount;
        it.date0 = it.createAt = from;
        it.date1 = to;
        it.attribute4 = s.companyId;
        s.db.insertItem(it, s.userId, 0);
    }

    /** Opens the report of the type as ReportFragment starts it on a phone, once it shows its total. */
    public static ReportDataActivity open(int type) {
        android.content.Intent i = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                ReportDataActivity.class).putExtra("dataType", type);
        ReportDataActivity a = org.robolectric.Robolectric.buildActivity(ReportDataActivity.class, i).setup().get();
        MainSetup.settle(() -> a.summaryText.getText().toString().matches(".*: .*\\d.*"));
        return a;
    }

    /** The cells of a row of the .xls file's first sheet, each followed by " | ". */
    public static String xlsRow(String path, int r) throws Exception {
        StringBuilder b = new StringBuilder();
        for (jxl.Cell c : jxl.Workbook.getWorkbook(new java.io.File(path)).getSheet(0).getRow(r)) {
            b.append(c.getContents()).append(" | ");
        }
        return b.toString();
    }

    /** The text of every page of the PDF. */
    public static String pdfText(String path) throws java.io.IOException {
        com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(path);
        StringBuilder b = new StringBuilder();
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            b.append(new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
        }
        return b.toString();
    }

    /** The texts of the text views under the view, in layout order, joined by " | ". */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            b.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
        }
    }

    public static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }
}
