/*
 * Builds a tabular PDF report from rows passed in through the launching intent, shows it in an
 * embedded viewer, and lets the user send it through mail-like apps. onCreate reads the rows and
 * report settings from the "data" bundle, then runs generatePdf on a single background thread.
 * generatePdf writes Files/invoice_print.pdf under the storage directory and returns its path, or
 * null if anything throws. The worker stores that result in pdfPath and posts an empty message to
 * PdfLoadHandler, which loads the file into the PDFView on the thread that created the activity.
 * The export menu item reads the same pdfPath to build a share URI, so sharing works only after
 * generation has finished and succeeded.
 */
package com.elnovel.invoice.ui_tab.report;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import app.list.PasswordLockActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.appbar.AppBarLayout;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import model.CompanyInfo;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All report state sits in public fields that onCreate fills once and that generatePdf then reads
 * on the executor thread.
 */
public class ReportPdfExportActivityTab extends PasswordLockActivity {

    /**
     * Report rows, one map per line of the table. The keys each map must hold depend on dataType:
     * total, balance and tax for the sales layouts, due_today through due_over_90 for the aging
     * layout. Every value is read through its string form and parsed, so an absent key turns into
     * the text null and the parse throws.
     */
    public ArrayList<Map<String, Object>> invoiceRows;
    /**
     * Caller-supplied grand total. The period layout (dataType 0) prints it as the sales total
     * instead of summing the rows. The client and item layouts (1 and 2) divide each row's amount
     * by it to get that row's percentage.
     */
    public double subTotal = 0.0;
    /**
     * Texts printed as the large centered title and as the underlined date line at the top of
     * every report.
     */
    public String title = "", dateTitle = "";

    /**
     * Used only to look up the current user's main company, whose name goes into the header line.
     */
    public InvoiceDao companyStore;
    /**
     * Storage root returned by AppUtils.getStorageDirPath; the PDF is written into its Files
     * subfolder.
     */
    public String baseDir;

    /**
     * Viewer that the handler fills once generation has produced a file.
     */
    public PDFView pdfView;
    /**
     * Single-thread executor that runs generatePdf off the UI thread; it is shut down in
     * onDestroy.
     */
    public ExecutorService executor;

    /**
     * dataType selects one layout in generatePdf's switch (cases 0 to 10). groupType picks the
     * period label for layouts 0 and 10: 0 gives month and year, 1 gives quarter, and any other
     * value gives year. Both stay -1 until onCreate reads them from the bundle.
     */
    public int dataType = -1, groupType = -1;
    /**
     * Path returned by generatePdf. It is null until generation finishes, and stays null if
     * generation failed. The handler reads it to load the viewer, and the export menu reads it to
     * build the share URI.
     */
    public String pdfPath = null;
    /**
     * The handler is created while the activity object is constructed, so it binds to that
     * thread's looper. Its handleMessage therefore runs on the same thread as the activity's
     * views, where pdfView may be touched.
     */
    public PdfLoadHandler messageHandler = new PdfLoadHandler();
    /**
     * Receives the worker's completion message and shows the generated file. The message's what
     * and contents are ignored; only the current pdfPath decides what happens.
     */
    private class PdfLoadHandler extends Handler {
        PdfLoadHandler() {
            super(Looper.myLooper());
        }
        @Override
        public void handleMessage(Message m) {
            super.handleMessage(m);

            // A null path means generation threw, so the viewer is left empty and nothing is
            // loaded.
            if(pdfPath != null) {
                Log.e("pdf path", "" + pdfPath);
                File file = new File(pdfPath);
                // Loading is skipped when the file is not on disk at the time the message arrives.
                if(file.exists()){
                    try {
                        // Releases any document the view already holds before the new file is
                        // attached to it.
                        pdfView.recycle();
                        com.github.barteksc.pdfviewer.PDFView.Configurator configurator = pdfView.fromFile(file);
                        // Pages scroll vertically with 16 units of spacing between them. load()
                        // starts rendering, and any exception while configuring is only printed.
                        configurator.swipeHorizontal(false);
                        configurator.spacing(16);
                        configurator.load();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Writes the whole report to one fixed file and returns that file's path. The layout has three
     * parts. First come a title table, a date table with a thick bottom rule, and a two-column
     * line with the generation date and company name. Then comes one data table chosen by
     * dataType. Each data table has a shaded header row, one row per map in invoiceRows, and a
     * total row. Any exception returns null, including a number that fails to parse or a division
     * by a zero subTotal.
     */
    public final String generatePdf() {
        // With no main company the name stays empty, so the right-hand header cell prints nothing.
        CompanyInfo companyInfo = companyStore.getMainCompany(MyApplication.userId);
        String companyName = "";
        if(companyInfo != null) companyName = companyInfo.getName();

        Document document;

        // The result of mkdirs is not checked. If the folder cannot be created, the
        // FileOutputStream below throws and the method returns null.
        File dirFiles = new File(baseDir + "/Files");
        if(!dirFiles.exists()){
            dirFiles.mkdirs();
        }

        // Every report reuses this one file name, so each export first deletes the previous file
        // and then writes over its path.
        File file = new File(dirFiles, "invoice_print.pdf");
        if(file.exists()) file.delete();

        PdfPTable table;
        PdfPCell cell;
        String cellText = "";
        FileOutputStream fos = null;

        try {
            // A4 page with 2-point left and right margins and 16-point top and bottom margins, so
            // the wide tables span almost the full page width.
            document = new Document(PageSize.A4, 2, 2, 16, 16);
            fos = new FileOutputStream(file);
            // The writer is attached before open(), so everything added after open() is streamed
            // into fos.
            PdfWriter.getInstance(document,fos);
            document.open();

            Font titleFont = new Font();
            titleFont.setStyle(Font.BOLD);
            // Android color ints are ARGB, which BaseColor's int constructor takes, so the app's
            // color resources carry over into the PDF.
            titleFont.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
            titleFont.setSize(32);

            // Each header block is its own borderless one-column table, so its single cell spans
            // the page and its text can be centered.
            table = new PdfPTable(1);
            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setPhrase(new Phrase(title, titleFont));
            table.addCell(cell);
            document.add(table);

            table = new PdfPTable(1);
            table.setSpacingBefore(18);

            Font fontDate = new Font();
            fontDate.setSize(16);
            fontDate.setStyle(Font.NORMAL);
            fontDate.setColor(new BaseColor(getResources().getColor(R.color.title_gray)));

            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setBorderColorBottom(new BaseColor(getResources().getColor(R.color.title_gray)));
            cell.setBorderWidthBottom(6);
            // Padding above and below gives the date line room between the title and the rule
            // under it.
            cell.setPaddingBottom(16);
            cell.setPaddingTop(16);
            cell.setPhrase(new Phrase(dateTitle, fontDate));
            table.addCell(cell);
            document.add(table);

            Font fontTitle = new Font();
            fontTitle.setColor(new BaseColor(getResources().getColor(R.color.title_gray)));
            fontTitle.setSize(12);

            // Colored with the main text color and used for the total rows of most layouts, which
            // sets them apart from the gray data rows.
            Font fontValue = new Font();
            fontValue.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
            fontTitle.setSize(12);

            // Two borderless cells on one line: the generation time on the left and the company
            // name on the right.
            table = new PdfPTable(2);
            table.setSpacingBefore(8);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(PdfPCell.NO_BORDER);
            // Current clock time, used for the generation stamp. The date variable is later reused
            // as scratch for row timestamps in several cases.
            long date = System.currentTimeMillis();
            cell.setPhrase(new Phrase(getResources().getString(R.string.generate_date)
                    + AppUtils.formatMediumDateAlt(date), fontTitle));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorder(PdfPCell.NO_BORDER);
            cell.setPhrase(new Phrase(companyName, fontTitle));
            table.addCell(cell);
            document.add(table);

            // One PdfPCell serves every header, data and total cell of the report table. It is
            // styled here as centered, bordered and shaded, and only its phrase changes before
            // each addCell. This relies on PdfPTable.addCell taking a copy of the cell's current
            // state, so later changes do not alter cells already added.
            cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingTop(4);
            cell.setPaddingBottom(4);
            cell.setBorderWidth(1);
            cell.setBorderColor(new BaseColor(getResources().getColor(R.color.line_color)));
            cell.setBackgroundColor(new BaseColor(getResources().getColor(R.color.ripple_color)));

            // Running column sums for the total rows. Each case gives its own meaning to total and
            // total1 to total5, so read them per case.
            double total = 0, total1 = 0, total2 = 0, total3 = 0, total4 = 0, total5 = 0;
            // Each case must add exactly as many cells per row as its table has columns, or the
            // columns stop lining up. A dataType with no matching case leaves table pointing at
            // the date and company table, and the add after the switch then adds that table a
            // second time.
            switch (dataType) {
                // Sales per period, with five columns. The label comes from groupType, and paid is
                // derived as total minus balance. The sales figure in the total row is the
                // subTotal field, not a sum of the rows.
                case 0: { // sales by period
                    table = new PdfPTable(5);
                    table.setSpacingBefore(16);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.date), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.sales), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.paid_amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.owed_amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.tax), fontTitle));
                    table.addCell(cell);
                    // Clearing the background after the header row leaves the data and total rows
                    // unshaded but still bordered.
                    cell.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceRows) {
                        if (groupType == 0) {
                            // The period's date must parse as a long; it is then formatted as
                            // month and year.
                            date = Long.parseLong("" + row.get("date"));
                            cellText = AppUtils.formatMonthYear(date);
                        } else if (groupType == 1) {
                            // Built from the row's quarter and year values: quarter 3 prints as Q3
                            // followed by a space and the year value.
                            cellText = "Q" + row.get("quarter") + " " + row.get("year");
                        } else {
                            cellText = "" + row.get("year");
                        }

                        // Each amount is parsed as a double from its string form. A null or
                        // non-numeric value throws, and the whole report then fails with null.
                        double totalAmount = Double.parseDouble("" + row.get("total"));
                        double balance = Double.parseDouble("" + row.get("balance"));
                        double taxAmount = Double.parseDouble("" + row.get("tax"));
                        // Paid is whatever part of the invoice total is no longer owed. For
                        // example, total 500 and balance 120 give paid 380.
                        double paidAmount = totalAmount - balance;

                        total1 += paidAmount;
                        total2 += balance;
                        total3 += taxAmount;

                        cell.setPhrase(new Phrase(cellText, fontTitle));
                        table.addCell(cell);
                        // Money cells put the app-wide currency symbol in front of the formatted
                        // value.
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(totalAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(paidAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(balance), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(taxAmount), fontTitle));
                        table.addCell(cell);
                    }

                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(subTotal), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total1), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total2), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total3), fontValue));
                    table.addCell(cell);
                }
                break;
                // Sales by client, with six columns. Unlike the period layout, the sales total
                // here is summed from the rows, and the percentage column's total is the fixed
                // text 100%.
                case 1: { // sales by client
                    table = new PdfPTable(6);
                    table.setSpacingBefore(32);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.client), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.sales), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.percentage), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.paid_amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.owed_amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.tax), fontTitle));
                    table.addCell(cell);
                    cell.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceRows) {
                        cellText = "" + row.get("name");
                        double totalAmount = Double.parseDouble("" + row.get("total"));
                        double balance = Double.parseDouble("" + row.get("balance"));
                        double taxAmount = Double.parseDouble("" + row.get("tax"));
                        // Percentage of subTotal, computed in BigDecimal to two places with
                        // half-up rounding. For example, total 250 against subTotal 1000 gives
                        // 25000 / 1000 = 25.00. A subTotal of zero makes divide throw
                        // ArithmeticException, which ends generation with null.
                        BigDecimal percent = new BigDecimal("" + totalAmount * 100).divide(new BigDecimal("" + subTotal), 2, BigDecimal.ROUND_HALF_UP);
                        double percentage = percent.doubleValue();
                        double paidAmount = totalAmount - balance;

                        total += totalAmount;
                        total3 += taxAmount;
                        total1 += paidAmount;
                        total2 += balance;

                        cell.setPhrase(new Phrase(cellText, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(totalAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(AppUtils.formatDecimal(percentage) + "%", fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(paidAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(balance), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(taxAmount), fontTitle));
                        table.addCell(cell);
                    }

                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("100%", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total1), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total2), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total3), fontValue));
                    table.addCell(cell);
                }
                break;
                // Invoice list, with six columns. The number cell joins prefix and invoiceNumber
                // with nothing between them: prefix INV- and number 42 give INV-42. An absent
                // prefix prints as the text null.
                case 4: { // invoices
                    table = new PdfPTable(6);
                    table.setSpacingBefore(32);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.invoice_date), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.invoice) + "#", fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.sales), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.paid_amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.owed_amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.tax), fontTitle));
                    table.addCell(cell);
                    cell.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceRows) {
                        String prefix = "" + row.get("prefix");
                        String invNum = "" + row.get("invoiceNumber");
                        Objects.toString(row.get("clientName"));
                        long invDate = Long.parseLong("" + row.get("invoiceDate"));
                        double totalAmount = Double.parseDouble("" + row.get("total"));
                        double balance = Double.parseDouble("" + row.get("balance"));
                        double taxAmount = Double.parseDouble("" + row.get("tax"));
                        double paidAmount = totalAmount - balance;

                        total1 += paidAmount;
                        total2 += balance;
                        // In this case total3 is the sales sum and total4 the tax sum, unlike the
                        // neighboring sales layouts.
                        total3 += totalAmount;
                        total4 += taxAmount;

                        cell.setPhrase(new Phrase(AppUtils.formatWeekdayDate(invDate), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(prefix + invNum, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(totalAmount), fontTitle));
                        table.addCell(cell);

                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(paidAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(balance), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(taxAmount), fontTitle));
                        table.addCell(cell);
                    }

                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontValue));
                    table.addCell(cell);
                    // The invoice number column has no total, so it gets a dash.
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total3), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total1), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total2), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total4), fontValue));
                    table.addCell(cell);
                }
                break;
                // Aging per client, with seven columns: the client's total, then five buckets from
                // due now to over 90 days. The buckets are summed into total1 to total5, and the
                // row totals into total.
                case 5: { // aged receivables
                    table = new PdfPTable(7);
                    table.setSpacingBefore(16);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.client), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.current_due), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.overdue_1_30), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.overdue_31_60), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.overdue_61_00), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.overdue_90), fontTitle));
                    table.addCell(cell);
                    cell.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceRows) {
                        cellText = "" + row.get("name");
                        double dueToday = Double.parseDouble("" + row.get("due_today"));
                        double due30 = Double.parseDouble("" + row.get("due_30"));
                        double due60 = Double.parseDouble("" + row.get("due_60"));
                        double due90 = Double.parseDouble("" + row.get("due_90"));
                        double dueOver = Double.parseDouble("" + row.get("due_over_90"));
                        // This local subTotal is the row's own total. Inside the loop it hides the
                        // field of the same name, and the field is not read in this case.
                        double subTotal = Double.parseDouble("" + row.get("subTotal"));

                        total1 += dueToday;
                        total2 += due30;
                        total3 += due60;
                        total4 += due90;
                        total5 += dueOver;
                        total += subTotal;

                        cell.setPhrase(new Phrase(cellText, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(subTotal), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(dueToday), fontTitle));
                        table.addCell(cell);

                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(due30), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(due60), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(due90), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(dueOver), fontTitle));
                        table.addCell(cell);
                    }

                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total1), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total2), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total3), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total4), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total5), fontValue));
                    table.addCell(cell);
                }
                break;
                // Expense list, with six columns. cellText holds the vendor taken from the name
                // key. Only amount and tax get totals; the date, vendor, category and description
                // columns get dashes.
                case 7: { // expense list
                    table = new PdfPTable(6);
                    table.setSpacingBefore(32);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.expense_date), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.vendor), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.category), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.tax), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.description), fontTitle));
                    table.addCell(cell);
                    cell.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceRows) {
                        cellText = "" + row.get("name");
                        double amount = Double.parseDouble("" + row.get("amount"));
                        String strCate = "" + row.get("cate_name");
                        String desc = "" + row.get("description");
                        // date is reused as scratch for each expense's timestamp, which must parse
                        // as a long.
                        date = Long.parseLong("" + row.get("date"));
                        double taxAmount = Double.parseDouble("" + row.get("tax"));
                        total1 += amount;
                        total2 += taxAmount;

                        cell.setPhrase(new Phrase(AppUtils.formatWeekdayDate(date), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(cellText, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(strCate, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(amount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(taxAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(desc, fontTitle));
                        table.addCell(cell);
                    }

                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total1), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total2), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                }
                break;
                // Expenses grouped by category, with four columns. Each row's count is added to
                // expenseQty, which the total row prints next to the amount and tax sums.
                case 6: { // expenses by category
                    table = new PdfPTable(4);
                    table.setSpacingBefore(32);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.category), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.expense_qty), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.total_amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.tax), fontTitle));
                    table.addCell(cell);
                    cell.setBackgroundColor(null);

                    int expenseQty = 0;
                    for (Map<String, Object> row : invoiceRows) {
                        String strName = "" + row.get("cate_name");
                        double totalAmount = Double.parseDouble("" + row.get("total"));
                        double taxAmount = Double.parseDouble("" + row.get("total_tax"));
                        // count must parse as an int; a string such as 2.0 throws
                        // NumberFormatException and ends generation with null.
                        int qty = Integer.parseInt("" + row.get("count"));

                        total += totalAmount;
                        total1 += taxAmount;
                        expenseQty += qty;

                        cell.setPhrase(new Phrase(strName, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(AppUtils.formatDecimal(qty), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(totalAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(taxAmount), fontTitle));
                        table.addCell(cell);
                    }


                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(AppUtils.formatDecimal(expenseQty), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total1), fontValue));
                    table.addCell(cell);
                }

                break;
                // Payment history, with six columns. Only the paid amount column is totaled, and
                // the remark cell shows the row's description value.
                case 9: { // payment history
                    table = new PdfPTable(6);
                    table.setSpacingBefore(32);
                    String invoiceNumber, invoicePrefix;
                    double paymentAmount;
                    cell.setPhrase(new Phrase(getResources().getString(R.string.payment_date), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.client), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.invoice) + "#", fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.invoice_date), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.paid_amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.remark), fontTitle));
                    table.addCell(cell);
                    cell.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceRows) {
                        date = Long.parseLong("" + row.get("payDate"));
                        cellText = "" + row.get("description");
                        paymentAmount = Double.parseDouble("" + row.get("amount"));
                        invoiceNumber = "" + row.get("invoiceNumber");
                        invoicePrefix = "" + row.get("prefix");
                        long invDate = Long.parseLong("" + row.get("invoiceDate"));
                        String clientName = "" + row.get("clientName");

                        total += paymentAmount;

                        cell.setPhrase(new Phrase(AppUtils.formatWeekdayDate(date), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(clientName, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(invoicePrefix + invoiceNumber, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(AppUtils.formatWeekdayDate(invDate), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(paymentAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(cellText, fontTitle));
                        table.addCell(cell);
                    }

                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                }
                break;
                // Time entries, with six columns. The start, end and duration cells depend on
                // isAllDay, and durations add up in separate hour and minute counters.
                case 8: { // time entries
                    table = new PdfPTable(6);
                    table.setSpacingBefore(32);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.time_entry_date), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.client), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.start_time), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.end_time), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.duration), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.description), fontTitle));
                    table.addCell(cell);
                    cell.setBackgroundColor(null);

                    long duration;
                    int durationInHour = 0, durationInMin = 0;
                    String strTime;
                    for (Map<String, Object> row : invoiceRows) {
                        cellText = "" + row.get("description");
                        date = Long.parseLong("" + row.get("dateStart"));
                        long dateEnd = Long.parseLong("" + row.get("dateEnd"));
                        String clientName = "" + row.get("clientName");
                        // Only the value 0 is treated as a timed entry; any other integer is
                        // handled as all-day.
                        int isAllDay = Integer.parseInt("" + row.get("isAllDay"));

                        cell.setPhrase(new Phrase(AppUtils.formatWeekdayDate(date), fontTitle));
                        table.addCell(cell);

                        cell.setPhrase(new Phrase(clientName, fontTitle));
                        table.addCell(cell);

                        // Timed entries show only the start time, since the date column already
                        // holds the day. All-day entries show the start date instead.
                        if(isAllDay == 0){
                            cell.setPhrase(new Phrase(AppUtils.formatTime(date), fontTitle));
                        } else {
                            cell.setPhrase(new Phrase(AppUtils.formatMediumDateAlt(date), fontTitle));
                        }
                        table.addCell(cell);

                        if(isAllDay == 0){
                            // Compares start and end by their formatted calendar dates. If they
                            // fall on the same day, only the end time prints. Otherwise month, day
                            // and time print, so an end on a later day is shown with its date.
                            if(AppUtils.formatMediumDateAlt(date).equals(AppUtils.formatMediumDateAlt(dateEnd))){
                                cell.setPhrase(new Phrase(AppUtils.formatTime(dateEnd), fontTitle));
                            } else {
                                cell.setPhrase(new Phrase(AppUtils.formatMonthDayTime(dateEnd), fontTitle));
                            }
                        } else {
                            cell.setPhrase(new Phrase(AppUtils.formatMediumDateAlt(dateEnd), fontTitle));
                        }
                        table.addCell(cell);

                         if(isAllDay == 0) {
                             // Duration in whole seconds, split into hours and leftover minutes;
                             // leftover seconds are dropped. A span from 9:00 to 10:45 is 6300 s,
                             // which gives hour 1 and min 45, printed as 1h 45m. With zero hours
                             // the text starts with a space, as in " 45m", and a span under one
                             // minute prints empty.
                             duration = (dateEnd - date)/1000;
                             int hour = (int)(duration/3600);
                             int min = (int)((duration%3600)/60);
                             strTime = "";

                             if(hour > 0) strTime = hour + "h";
                             if(min > 0) strTime += " " + min + "m";

                             cell.setPhrase(new Phrase(strTime, fontTitle));

                             durationInHour += hour;
                             // Minutes stay apart from hours here and are carried into hours only
                             // once, after the loop.
                             durationInMin += min;
                         } else {
                             // Counts the all-day span in calendar days. Both ends are cut to
                             // local midnight, the start moves forward one day at a time until it
                             // reaches the end, and one more day is added so the end day counts.
                             // Same-day start and end give 1d; a start on day 1 and an end on day
                             // 3 give 2 steps plus 1, so 3d.
                             Calendar calDateStart = Calendar.getInstance();
                             calDateStart.setTimeInMillis(date);
                             calDateStart.set(Calendar.HOUR_OF_DAY, 0);
                             calDateStart.set(Calendar.MINUTE, 0);
                             calDateStart.set(Calendar.SECOND, 0);
                             calDateStart.set(Calendar.MILLISECOND, 0);

                             // The clone gives the end calendar the same time zone and settings as
                             // the start before the end time is applied.
                             Calendar calDateEnd = (Calendar) calDateStart.clone();
                             calDateEnd.setTimeInMillis(dateEnd);
                             calDateEnd.set(Calendar.HOUR_OF_DAY, 0);
                             calDateEnd.set(Calendar.MINUTE, 0);
                             calDateEnd.set(Calendar.SECOND, 0);
                             calDateEnd.set(Calendar.MILLISECOND, 0);
                             int count = 0;
                             while (calDateStart.getTimeInMillis() < calDateEnd.getTimeInMillis()) {
                                 calDateStart.add(Calendar.DAY_OF_MONTH, 1);
                                 count++;
                             }
                             count++;

                             // all-day entries count as full 24-hour days in the total
                             durationInHour += count * 24;
                             strTime = count + "d";

                             cell.setPhrase(new Phrase(strTime, fontTitle));
                         }

                         table.addCell(cell);

                        cell.setPhrase(new Phrase(cellText, fontTitle));
                        table.addCell(cell);
                    }

                    // Carries whole hours out of the minute sum. For example, 45 m plus 30 m is
                    // 75, so one hour is added and 15 m remain.
                    int hour = durationInHour + (durationInMin/60);
                    int mins = durationInMin%60;

                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(hour+"h " + mins + "m", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);

                }
                break;
                // Item sales, with seven columns. Each item's share of subTotal is computed the
                // same way as in the client layout. The quantity total is a plain sum. The avg
                // price total (total3) adds up the rows' average prices.
                case 2: { // item sales
                    table = new PdfPTable(7);
                    table.setSpacingBefore(32);
                    double avgPrice, quantity;
                    cell.setPhrase(new Phrase(getResources().getString(R.string.item), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.sales), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.percentage), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.unit_type), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.quantity), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.avg_price), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.tax), fontTitle));
                    table.addCell(cell);
                    cell.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceRows) {
                        cellText = "" + row.get("name");
                        double amount = Double.parseDouble("" + row.get("total"));
                        quantity = Double.parseDouble("" + row.get("quantity"));
                        avgPrice = Double.parseDouble("" + row.get("avg_price"));
                        String strUnit = "" + row.get("unitType");
                        double taxAmount = Double.parseDouble("" + row.get("tax"));
                        // Two-place, half-up share of subTotal. For example, amount 40 against
                        // subTotal 200 gives 20.00. A zero subTotal throws and ends generation
                        // with null.
                        BigDecimal percent = new BigDecimal("" + amount * 100).divide(new BigDecimal("" + subTotal), 2, BigDecimal.ROUND_HALF_UP);
                        double percentage = percent.doubleValue();

                        total += amount;
                        total2 += taxAmount;
                        total1 += quantity;
                        total3 += avgPrice;

                        cell.setPhrase(new Phrase(cellText, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(amount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(AppUtils.formatDecimal(percentage) + "%", fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(strUnit, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(AppUtils.formatDecimal(quantity), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(avgPrice), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(taxAmount), fontTitle));
                        table.addCell(cell);
                    }

                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("100%", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(AppUtils.formatDecimal(total1), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total3), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total2), fontValue));
                    table.addCell(cell);
                }
                break;
                // Invoices with client names, with seven columns: the invoice layout plus a client
                // column. Here total holds the sales sum, total1 paid, total2 owed and total3 tax.
                case 3: { // invoices with client
                    String prefix;
                    table = new PdfPTable(7);
                    table.setSpacingBefore(32);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.invoice_date), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.invoice) + "#", fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.client), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.sales), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.paid_amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.owed_amount), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.tax), fontTitle));
                    table.addCell(cell);
                    cell.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceRows) {
                        prefix = "" + row.get("prefix");
                        cellText = "" + row.get("invoiceNumber");
                        String clientName = "" + row.get("clientName");
                        date = Long.parseLong("" + row.get("invoiceDate"));
                        double totalAmount = Double.parseDouble("" + row.get("total"));
                        double balance = Double.parseDouble("" + row.get("balance"));
                        double taxAmount = Double.parseDouble("" + row.get("tax"));
                        double paidAmount = totalAmount - balance;

                        total += totalAmount;
                        total1 += paidAmount;
                        total2 += balance;
                        total3 += taxAmount;

                        cell.setPhrase(new Phrase(AppUtils.formatWeekdayDate(date), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(prefix + cellText, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(clientName, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(totalAmount), fontTitle));
                        table.addCell(cell);

                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(paidAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(balance), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(taxAmount), fontTitle));
                        table.addCell(cell);
                    }

                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase("-", fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total1), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total2), fontValue));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total3), fontValue));
                    table.addCell(cell);
                }
                break;
                // Profit and loss per period, with six columns and every money column summed. Net
                // earnings come ready-made in each row's earning value rather than being derived
                // here. The quarter label holds only Q and the quarter number, and the total row
                // uses fontTitle.
                case 10: { // profit and loss by period
                    table = new PdfPTable(6);
                    table.setSpacingBefore(32);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.date), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.pre_tax_sales), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.item_cost), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.expense), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.tax), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(getResources().getString(R.string.net_earnings), fontTitle));
                    table.addCell(cell);
                    cell.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceRows) {
                        if (groupType == 0) {
                            date = Long.parseLong("" + row.get("date"));
                            cellText = AppUtils.formatMonthYear(date);
                        } else if (groupType == 1) {
                            cellText = "Q" + row.get("quarter");
                        } else {
                            cellText = "" + row.get("year");
                        }

                        double totalAmount = Double.parseDouble("" + row.get("total"));
                        double cost = Double.parseDouble("" + row.get("cost"));
                        double expense = Double.parseDouble("" + row.get("expense"));
                        double taxAmount = Double.parseDouble("" + row.get("tax"));
                        double earnings = Double.parseDouble("" + row.get("earning"));

                        total += totalAmount;
                        total1 += cost;
                        total2 += expense;
                        total3 += taxAmount;
                        total4 += earnings;

                        cell.setPhrase(new Phrase(cellText, fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(totalAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(cost), fontTitle));
                        table.addCell(cell);

                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(expense), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(taxAmount), fontTitle));
                        table.addCell(cell);
                        cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(earnings), fontTitle));
                        table.addCell(cell);
                    }

                    cell.setPhrase(new Phrase(getResources().getString(R.string.total), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total1), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total2), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total3), fontTitle));
                    table.addCell(cell);
                    cell.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total4), fontTitle));
                    table.addCell(cell);
                }
                break;
            }

            // Adds whichever table the switch built. The document is then closed, which finishes
            // the file before it is read back.
            document.add(table);
            document.close();

            // Reopens the finished file and asks for its page count. If the output cannot be
            // parsed, the exception falls into the catch and the method returns null instead of a
            // path.
            PdfReader reader = new PdfReader(file.getPath());
            reader.getNumberOfPages();
            reader.close();
            return file.getPath();

        } catch (Exception e){
            e.printStackTrace();
            // The stream is closed here only when something failed; on the success path it is left
            // to document.close().
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            // A null result makes the handler skip loading and makes the export item do nothing.
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        setDialogSize();

        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        String strTitle = getResources().getString(R.string.export_pdf);
        toolbar.setTitle(strTitle);
        setSupportActionBar(toolbar);

        // baseDir and companyStore must be set before the task below is submitted, because
        // generatePdf reads both of them.
        baseDir = AppUtils.getStorageDirPath(this);
        companyStore = new InvoiceDao(this);
        executor = Executors.newSingleThreadExecutor();

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("data");
        // Unchecked cast. The rows must have been stored as a serializable ArrayList of maps
        // holding the keys that the chosen dataType reads.
        invoiceRows = (ArrayList<Map<String, Object>>) bundle.getSerializable("invoiceData");
        // getDouble returns 0.0 for an absent key, and that makes the client and item layouts
        // throw on their percentage division.
        subTotal =  bundle.getDouble("subTotal");
        title = bundle.getString("title");
        dateTitle = bundle.getString("dateTitle");
        // getInt returns 0 for an absent key, so a missing dataType falls into the sales-by-period
        // layout and a missing groupType gives month labels.
        dataType = bundle.getInt("dataType");
        groupType = bundle.getInt("groupType");

        pdfView = findViewById(R.id.pdfView);

        LinearLayout turnBt = findViewById(R.id.turn_bt);
        turnBt.setVisibility(View.GONE);

        // Generation runs on the executor. The empty message then returns control to the handler's
        // thread to show the result, whether generation succeeded or returned null.
        executor.execute(new Runnable() {
            public void run() {
                pdfPath = generatePdf();
                messageHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but does not interrupt a generatePdf that is already
        // running.
        executor.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the export item handled below.
        getMenuInflater().inflate(R.menu.menu_export, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.export){
            // pdfPath is null until generation has succeeded; in that case no URI is built and the
            // tap does nothing.
            File file = pdfPath != null ? new File(pdfPath) : null;
            Uri uri = null;
            if(file != null && file.exists()){
                // From Android 7 (API 24) on, file URIs may not be passed to other apps, so a
                // FileProvider content URI under the package's fileprovider authority is used.
                // Older versions use a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // For a directory path, uri ends up pointing at the last listed file, because
                    // each loop pass overwrites it.
                    if (file.isDirectory()) {
                        File[] filesArray = file.listFiles();
                        for (File fileArr : filesArray) {
                            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fileArr);
                        }
                    } else {
                        uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                    }
                } else {
                    if (file.isDirectory()) {
                        File[] filesArray = file.listFiles();
                        for (File fileArr : filesArray) {
                            uri = Uri.fromFile(fileArr);
                        }
                    } else {
                        if(file.isFile()){
                            uri = Uri.fromFile(file);
                        }
                    }
                }
            }

            if(uri != null){
                String type = "application/pdf";
                // The typed intent serves only to query which activities accept an ACTION_SEND of
                // application/pdf. A separate intent is then built for each match.
                Intent emailIntent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, type);
                ArrayList<Intent> targetShareIntents = new ArrayList<Intent>();
                List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(emailIntent, 0);
                if (!resInfos.isEmpty()) {
                    for (ResolveInfo resInfo : resInfos) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(type);
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Invoice");
                        // The read-grant flag lets the receiving app open the content URI through
                        // the provider.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                        }

                        // Keeps only targets whose package or activity name contains one of these
                        // substrings, compared in lower case; every other share target is dropped.
                        if (resInfo.activityInfo.packageName.toLowerCase().contains("mail") ||
                                resInfo.activityInfo.name.toLowerCase().contains("mail") ||
                                resInfo.activityInfo.packageName.toLowerCase().contains("inbox") ||
                                resInfo.activityInfo.packageName.toLowerCase().contains("com.fsck.k9") ||
                                resInfo.activityInfo.name.toLowerCase().contains("blue")) {

                            // Pinning the package makes each kept intent open only that one app.
                            intent.setPackage(resInfo.activityInfo.packageName);
                            targetShareIntents.add(intent);
                        }
                    }

                    if (targetShareIntents.size() > 0) {
                        // The first kept intent becomes the chooser's main target, and the rest go
                        // in as extra initial intents. All filtered apps therefore appear in one
                        // chooser titled with the email string.
                        Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.email));
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                        try {
                            // Request code 200 marks this launch. If starting the chooser throws,
                            // the same no-mail-app toast is shown.
                            startActivityForResult(chooserIntent, 200);
                        } catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(ReportPdfExportActivityTab.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // No resolved activity matched the mail filter.
                        Toast.makeText(ReportPdfExportActivityTab.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }
                }

            }

        } else {
            finish();
        }
        // The base class's handling decides the value returned for every item.
        return super.onOptionsItemSelected(item);
    }
}
