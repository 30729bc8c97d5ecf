/*
 * Turns report rows handed over in the launching intent into a one-page-per-table A4 PDF, shows it
 * in an on-screen viewer, and offers to send it through mail-type apps. onCreate copies the bundle
 * values into fields and then submits one task to a single-thread executor. That task runs
 * generatePdf, which reads those fields, writes the file with iText and returns its path (or
 * null). The task then posts an empty message to the handler. The handler runs on the main thread
 * and loads the file into the PDFView. The filePath field is the state shared between the worker
 * task, the handler and the export menu. Export does nothing until filePath has been set to a
 * path.
 */
package com.elnovel.invoice.ui.report;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import base.BaseActivity;
import model.CompanyInfo;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen that both previews and exports one report. Every field it needs is filled in onCreate
 * before the background task starts, so generatePdf must not be called before onCreate has read
 * the intent bundle.
 */
public class ReportPdfExportActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Created in onCreate. In this class it is used only to look up the main company of
     * MyApplication.userId, whose name is printed in the header row of the PDF.
     */
    public InvoiceDao helper;

    /**
     * One map per report row, keyed by column name. Each report case reads its own set of keys.
     * Every value is first turned into text with "" + value and then parsed. A missing key
     * therefore becomes the text "null", the numeric parse throws, and the whole generation ends
     * with a null path.
     */
    public ArrayList<Map<String, Object>> invoiceData;
    /**
     * Taken from the bundle. It is the denominator of the percentage column in the customer and
     * item reports. The per-period sales report prints it directly as the sales total.
     */
    public double subTotal = 0;
    /**
     * Large bold heading printed centered at the top of the PDF.
     */
    public String title = "";
    /**
     * Second, smaller heading printed centered under the title, normally describing the covered
     * range.
     */
    public String dateTitle = "";
    /**
     * Selects which table layout generatePdf builds. Bundle.getInt returns 0 for an absent key, so
     * a bundle without "dataType" yields the per-period sales layout rather than -1.
     */
    public int dataType = -1;

    /**
     * Chooses the period label in the per-period sales and profit reports: 0 gives a month-year
     * label from "date", 1 gives a quarter label, and any other value gives the bare year. The
     * other report types ignore it.
     */
    public int groupType = -1;

    /**
     * Viewer that displays the generated file once the handler receives its message.
     */
    public PDFView pdfView;
    /**
     * Single-thread executor that runs the one generation task. It is shut down right after the
     * task is submitted, so it accepts no further work.
     */
    public ExecutorService executor;
    /**
     * Base storage folder resolved in onCreate. The PDF is written beneath it in a "Files"
     * subfolder.
     */
    public String appDirectory;
    /**
     * Stays null until the background task finishes, and stays null if generation failed. It is
     * written on the worker thread and read on the main thread by the handler and the export menu
     * item, which both treat null as "nothing to show or send".
     */
    public String filePath = null;

    /**
     * Looper.myLooper() is evaluated when the activity object is constructed, which happens on the
     * main thread, so handleMessage runs there and may touch the PDFView. The message carries no
     * payload; the file to show is whatever filePath holds when the message is handled.
     */
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A failed generation leaves filePath null, so the viewer simply stays empty.
            if (filePath != null) {
                Log.e("pdf path", filePath + "");
                File file = new File(filePath);
                // Guards against the file having been removed between generation and display. A
                // missing file is skipped without any message.
                if (file.exists()) {
                    try {
                        // Releases whatever document the viewer held before, so loading a new file
                        // starts from a clean state.
                        pdfView.recycle();
                        // fromFile returns a builder. The settings below only take effect when
                        // load() is called at the end.
                        PDFView.Configurator configurator = pdfView.fromFile(file);
                        configurator.swipeHorizontal(false);
                        // Vertical scrolling with a gap of 16 between pages. Any failure while
                        // loading is printed and the viewer is left as it was.
                        configurator.spacing(16);
                        configurator.load();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Runs on the worker thread. It builds the document from top to bottom: centered title, date
     * heading, a row with generation date and company name, and then one report table chosen by
     * dataType. It returns the written path, or null if any step throws. Each call overwrites the
     * same file name, so only the latest report exists on disk.
     */
    public final String generatePdf() {

        // A null company (none stored for the current user) leaves the name blank in the header
        // row instead of failing.
        CompanyInfo companyInfo = helper.getMainCompany(MyApplication.userId);
        String companyName = "";
        if (companyInfo != null) {
            companyName = companyInfo.getName();
        }

        PdfPTable pdfPCellTable = null;
        // The folder is created on demand. The result of mkdirs is not checked; if the folder
        // cannot be created, opening the output stream below throws and the method returns null.
        File exportDir = new File(appDirectory + "/Files");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        File file = new File(exportDir, "invoice_print.pdf");
        // Removes the previous export, so a report that fails part-way cannot be mistaken for the
        // older complete one under the same name.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            // A4 page with margins given in points in the order left, right, top and bottom: 2, 2,
            // 16 and 16. The narrow side margins leave room for wide tables of up to seven
            // columns.
            Document document = new Document(PageSize.A4, 2, 2, 16, 16);
            fos = new FileOutputStream(file);
            // The writer must be attached before open() so that everything added to the document
            // is encoded into fos. Closing the document later flushes the finished PDF into the
            // stream.
            PdfWriter.getInstance(document, fos);
            document.open();

            // Heading font: bold, size 32, colored from the app's text_color resource.
            Font font_title = new Font();
            font_title.setStyle(Font.BOLD);
            font_title.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
            font_title.setSize(32);

            // A one-column borderless table is used here only so the title cell spans the full
            // page width and can be centered.
            PdfPTable table0 = new PdfPTable(1);
            PdfPCell align_cell_title;
            align_cell_title = new PdfPCell();
            align_cell_title.setHorizontalAlignment(Element.ALIGN_CENTER);
            align_cell_title.setBorder(Rectangle.NO_BORDER);
            align_cell_title.setPhrase(new Phrase(title, font_title));
            table0.addCell(align_cell_title);
            document.add(table0);

            // Second heading band, with 18 points above it and 16 points of padding above and
            // below the text, drawn in the gray title color at size 16.
            PdfPTable table01 = new PdfPTable(1);
            table01.setSpacingBefore(18);
            Font font_btm_title = new Font();
            font_btm_title.setSize(16);
            font_btm_title.setStyle(Font.NORMAL);
            font_btm_title.setColor(new BaseColor(getResources().getColor(R.color.title_gray)));
            PdfPCell align_cell_title01 = new PdfPCell();
            align_cell_title01.setHorizontalAlignment(Element.ALIGN_CENTER);
            align_cell_title01.setBorder(Rectangle.NO_BORDER);
            align_cell_title01.setBorderColorBottom(new BaseColor(getResources().getColor(R.color.title_gray)));
            align_cell_title01.setBorderWidthBottom(6);
            align_cell_title01.setPaddingBottom(16);
            align_cell_title01.setPaddingTop(16);
            align_cell_title01.setPhrase(new Phrase(dateTitle, font_btm_title));
            table01.addCell(align_cell_title01);
            document.add(table01);

            // Body text font (gray, size 12) used for header and data cells. font_txt_total uses
            // the darker text_color and is used for most total rows.
            Font font_txt = new Font();
            font_txt.setColor(new BaseColor(getResources().getColor(R.color.title_gray)));
            font_txt.setSize(12);
            Font font_txt_total = new Font();
            font_txt_total.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
            font_txt.setSize(12);

            // Two-column borderless row: the generation date goes on the left and the company name
            // on the right.
            PdfPTable table1 = new PdfPTable(2);
            table1.setSpacingBefore(8);

            // The printed generation date is the moment generatePdf runs, not any date taken from
            // the report data.
            long genDate = System.currentTimeMillis();
            // One cell object serves both columns. iText's addCell stores a copy of the cell, so
            // changing the alignment and phrase afterwards builds the right-hand column without
            // altering the left one already added.
            PdfPCell cell2 = new PdfPCell();
            cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell2.setBorder(Rectangle.NO_BORDER);
            cell2.setPhrase(new Phrase(getResources().getString(R.string.generate_date) + AppUtils.formatMediumDateAlt(genDate), font_txt));
            table1.addCell(cell2);

            cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell2.setPhrase(new Phrase(companyName, font_txt));
            table1.addCell(cell2);

            document.add(table1);

            // Shared template for every report table: centered text, 4 points of padding above and
            // below, and a 1-point border in line_color. Its shaded background applies only to the
            // header row, because every case clears it after adding the headers.
            PdfPCell cell1 = new PdfPCell();
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setPaddingTop(4);
            cell1.setPaddingBottom(4);
            cell1.setBorderWidth(1);
            cell1.setBorderColor(new BaseColor(getResources().getColor(R.color.line_color)));
            cell1.setBackgroundColor(new BaseColor(getResources().getColor(R.color.ripple_color)));

            // Running totals are locals declared once before the switch. Each case uses only its
            // own subset, and all of them start at zero on every call.
            double total_sale = 0, total_paid = 0, total_owed = 0;
            //aging
            double total_current = 0, total_1_30 = 0, total_31_60 = 0, total_61_90 = 0, total_90 = 0;
            double total_tax = 0;
            //items
            double total_avg = 0, total_amount = 0;
            //payment
            double total_amount_p = 0;
            //time entry
            int total_hour = 0, total_minute = 0;
            //overview
            double total_cost = 0, total_expense = 0, net_earning = 0;

            // PdfPTable places cells left to right and starts a new row after the last column.
            // Each case must therefore add exactly as many cells per row as the column count it
            // creates. One cell too many or too few shifts every following value into the wrong
            // column, and the totals row is built under the same rule.
            switch (dataType) {
                case 0: // sales grouped by period
                    // Five columns: period, sales, paid, owed and tax.
                    pdfPCellTable = new PdfPTable(5);
                    pdfPCellTable.setSpacingBefore(16);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.date), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.sales), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.paid_amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.owed_amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.tax), font_txt));
                    pdfPCellTable.addCell(cell1);
                    // From here on the cells are unshaded, so only the header row keeps the
                    // ripple_color background.
                    cell1.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceData) {
                        String period;
                        // With groupType 0 the row's "date" millis become a month-year label. With
                        // 1 the row's quarter and year are joined after a "Q". Any other value
                        // shows just the year.
                        if (groupType == 0) {
                            period = AppUtils.formatMonthYear(Long.parseLong("" + row.get("date")));
                        } else if (groupType == 1) {
                            period = "Q" + row.get("quarter") + " " + row.get("year");
                        } else {
                            period = "" + row.get("year");
                        }
                        double sales = Double.parseDouble("" + row.get("total"));
                        double owed = Double.parseDouble("" + row.get("balance"));
                        double tax = Double.parseDouble("" + row.get("tax"));
                        // Paid is derived rather than read: a row with total 500 and balance 120
                        // shows paid 380 and owed 120.
                        double paid = sales - owed;

                        total_paid += paid;
                        total_owed += owed;
                        total_tax += tax;

                        cell1.setPhrase(new Phrase(period, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(sales), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(paid), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(owed), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(tax), font_txt));
                        pdfPCellTable.addCell(cell1);
                    }
                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    // The sales total printed here is the subTotal field from the bundle.
                    // total_sale is not accumulated in this case, unlike the paid, owed and tax
                    // totals beside it.
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(subTotal), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_paid), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_owed), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_tax), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    break;

                case 2: // items
                    // Seven columns: item, sales, share of subTotal, unit type, quantity, average
                    // price and tax.
                    pdfPCellTable = new PdfPTable(7);
                    pdfPCellTable.setSpacingBefore(32);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.item), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.sales), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.percentage), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.unit_type), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.quantity), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.avg_price), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.tax), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceData) {
                        String item = "" + row.get("name");
                        double sales = Double.parseDouble("" + row.get("total"));
                        double quantity = Double.parseDouble("" + row.get("quantity"));
                        double avg_price = Double.parseDouble("" + row.get("avg_price"));
                        String unit_type = "" + row.get("unitType");
                        double tax_m = Double.parseDouble("" + row.get("tax"));

                        // Share of the whole as a percentage, rounded half-up to two decimals. For
                        // sales 250 and subTotal 1000, "25000.0" divided by "1000.0" gives 25.00.
                        // If subTotal is 0, the BigDecimal division throws ArithmeticException,
                        // the outer catch handles it, and no PDF path is returned.
                        double percent2 = new BigDecimal("" + sales * 100)
                                .divide(new BigDecimal("" + subTotal), 2, RoundingMode.HALF_UP).doubleValue();

                        total_sale += sales;
                        total_tax += tax_m;
                        total_amount += quantity;
                        // The average-price total is a plain sum of each row's average price: rows
                        // priced 10 and 30 give 40.
                        total_avg += avg_price;

                        cell1.setPhrase(new Phrase(item, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(sales), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(AppUtils.formatDecimal(percent2) + "%", font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(unit_type, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(AppUtils.formatDecimal(quantity), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(avg_price), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(tax_m), font_txt));
                        pdfPCellTable.addCell(cell1);
                    }
                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_sale), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    // The totals row prints the literal "100%" rather than adding up the per-row
                    // percentages, and puts "-" under unit type.
                    cell1.setPhrase(new Phrase("100%", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(AppUtils.formatDecimal(total_amount), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_avg), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_tax), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    break;
                case 1: // customers
                    // Six columns: client, sales, share of subTotal, paid, owed and tax.
                    pdfPCellTable = new PdfPTable(6);
                    pdfPCellTable.setSpacingBefore(32);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.client), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.sales), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.percentage), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.paid_amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.owed_amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.tax), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceData) {
                        String client = "" + row.get("name");
                        double sales = Double.parseDouble("" + row.get("total"));
                        double balance = Double.parseDouble("" + row.get("balance"));
                        double tax = Double.parseDouble("" + row.get("tax"));

                        // Same share calculation as the item report, with the same exception if
                        // subTotal is zero.
                        BigDecimal bd_a = new BigDecimal("" + sales * 100);
                        bd_a = bd_a.divide(new BigDecimal("" + subTotal), 2, RoundingMode.HALF_UP);
                        double percent = bd_a.doubleValue();
                        // The amount paid is what remains of the row total after the outstanding
                        // balance.
                        double paid = sales - balance;

                        total_sale += sales;
                        total_tax += tax;

                        cell1.setPhrase(new Phrase(client, font_txt));
                        pdfPCellTable.addCell(cell1);
                        total_paid += paid;
                        total_owed += balance;
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(sales), font_txt));
                        pdfPCellTable.addCell(cell1);

                        cell1.setPhrase(new Phrase(AppUtils.formatDecimal(percent) + "%", font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(paid), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(balance), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(tax), font_txt));
                        pdfPCellTable.addCell(cell1);
                    }
                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_sale), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("100%", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_paid), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_owed), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_tax), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    break;

                case 3: // invoices with client
                    // Seven columns: invoice date, invoice number, client, sales, paid, owed and
                    // tax. Each row is one invoice.
                    pdfPCellTable = new PdfPTable(7);
                    pdfPCellTable.setSpacingBefore(32);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.invoice_date), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.invoice) + "#", font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.client), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.sales), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.paid_amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.owed_amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.tax), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceData) {
                        String prefix = "" + row.get("prefix");
                        String invoiceNumber = "" + row.get("invoiceNumber");
                        String clientName = "" + row.get("clientName");
                        // Invoice dates arrive as epoch milliseconds and are shown through the
                        // weekday date format.
                        long invoiceDate = Long.parseLong("" + row.get("invoiceDate"));
                        double sales = Double.parseDouble("" + row.get("total"));
                        double owed = Double.parseDouble("" + row.get("balance"));
                        double tax = Double.parseDouble("" + row.get("tax"));
                        double paid = sales - owed;

                        total_sale += sales;
                        total_owed += owed;
                        total_tax += tax;
                        total_paid += paid;

                        cell1.setPhrase(new Phrase(AppUtils.formatWeekdayDate(invoiceDate), font_txt));
                        pdfPCellTable.addCell(cell1);
                        // The shown number is the prefix followed directly by the number; prefix
                        // "INV-" and number "7" give "INV-7".
                        cell1.setPhrase(new Phrase(prefix + invoiceNumber, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(clientName, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(sales), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(paid), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(owed), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(tax), font_txt));
                        pdfPCellTable.addCell(cell1);
                    }
                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    // Two "-" cells fill the date and invoice-number columns so that the summed
                    // values line up under client and the money columns.
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_sale), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_paid), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_owed), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_tax), font_txt_total));
                    pdfPCellTable.addCell(cell1);

                    break;

                case 4: // invoices without client
                    // Same as the previous report without the client column, so six columns and
                    // only one "-" filler in the totals row.
                    pdfPCellTable = new PdfPTable(6);
                    pdfPCellTable.setSpacingBefore(32);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.invoice_date), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.invoice) + "#", font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.sales), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.paid_amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.owed_amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.tax), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceData) {
                        String prefix = "" + row.get("prefix");
                        String invoiceNumber = "" + row.get("invoiceNumber");
                        long invoiceDate = Long.parseLong("" + row.get("invoiceDate"));
                        double sales = Double.parseDouble("" + row.get("total"));
                        double owed = Double.parseDouble("" + row.get("balance"));
                        double tax = Double.parseDouble("" + row.get("tax"));
                        double paid = sales - owed;

                        total_sale += sales;
                        total_owed += owed;
                        total_tax += tax;
                        total_paid += paid;

                        cell1.setPhrase(new Phrase(AppUtils.formatWeekdayDate(invoiceDate), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(prefix + invoiceNumber, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(sales), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(paid), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(owed), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(tax), font_txt));
                        pdfPCellTable.addCell(cell1);
                    }
                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_sale), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_paid), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_owed), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_tax), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    break;

                case 9: // payments
                    // Six columns: payment date, client, invoice number, invoice date, amount paid
                    // and remark.
                    pdfPCellTable = new PdfPTable(6);
                    pdfPCellTable.setSpacingBefore(32);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.payment_date), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.client), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.invoice) + "#", font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.invoice_date), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.paid_amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.remark), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceData) {
                        long payDate = Long.parseLong("" + row.get("payDate"));
                        // The value from "description" is printed in the last (remark) column,
                        // while the client column shows "clientName".
                        String client = "" + row.get("description");
                        double amount_p = Double.parseDouble("" + row.get("amount"));
                        String invoiceNumber = "" + row.get("invoiceNumber");
                        String prefix = "" + row.get("prefix");
                        long invoiceDate = Long.parseLong("" + row.get("invoiceDate"));
                        String invoice = prefix + invoiceNumber;
                        String clientName = "" + row.get("clientName");

                        // Only the paid amount has a total. Every other column in the totals row
                        // is "-".
                        total_amount_p += amount_p;

                        cell1.setPhrase(new Phrase(AppUtils.formatWeekdayDate(payDate), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(clientName, font_txt));
                        pdfPCellTable.addCell(cell1);

                        cell1.setPhrase(new Phrase(invoice, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(AppUtils.formatWeekdayDate(invoiceDate), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(amount_p), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(client, font_txt));
                        pdfPCellTable.addCell(cell1);
                    }
                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_amount_p), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    break;

                case 5: // aging of total due
                    // Seven columns: client, total due, and the current, 1–30, 31–60, 61–90 and
                    // over-90-day buckets taken directly from the row.
                    pdfPCellTable = new PdfPTable(7);
                    pdfPCellTable.setSpacingBefore(16);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.client), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.current_due), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.overdue_1_30), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.overdue_31_60), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.overdue_61_00), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.overdue_90), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceData) {
                        String clientName = "" + row.get("name");
                        double due_today = Double.parseDouble("" + row.get("due_today"));
                        double due_30 = Double.parseDouble("" + row.get("due_30"));
                        double due_60 = Double.parseDouble("" + row.get("due_60"));
                        double due_90 = Double.parseDouble("" + row.get("due_90"));
                        double due_over_90 = Double.parseDouble("" + row.get("due_over_90"));
                        // This local subTotal hides the field of the same name inside the loop.
                        // Each row's own total is printed and added to total_sale, and the field
                        // is not used in this case.
                        double subTotal = Double.parseDouble("" + row.get("subTotal"));

                        total_current += due_today;
                        total_1_30 += due_30;
                        total_31_60 += due_60;
                        total_61_90 += due_90;
                        total_90 += due_over_90;
                        total_sale += subTotal;

                        cell1.setPhrase(new Phrase(clientName, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(subTotal), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(due_today), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(due_30), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(due_60), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(due_90), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(due_over_90), font_txt));
                        pdfPCellTable.addCell(cell1);
                    }

                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_sale), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_current), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_1_30), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_31_60), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_61_90), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_90), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    break;

                case 7: // expenses
                    // Six columns: date, vendor, category, amount, tax and description. Each row
                    // is one expense.
                    pdfPCellTable = new PdfPTable(6);
                    pdfPCellTable.setSpacingBefore(32);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.expense_date), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.vendor), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.category), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.tax), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.description), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceData) {
                        // The row's "name" fills the vendor column.
                        String client = "" + row.get("name");
                        double amount = Double.parseDouble("" + row.get("amount"));
                        String category = "" + row.get("cate_name");
                        String description = "" + row.get("description");
                        long date = Long.parseLong("" + row.get("date"));
                        double tax_m = Double.parseDouble("" + row.get("tax"));

                        total_amount += amount;
                        total_tax += tax_m;

                        cell1.setPhrase(new Phrase(AppUtils.formatWeekdayDate(date), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(client, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(category, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(amount), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(tax_m), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(description, font_txt));
                        pdfPCellTable.addCell(cell1);
                    }
                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_amount), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_tax), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    break;

                case 6: // expenses by category
                    // Four columns: category, number of expenses, total amount and tax. Each row
                    // is one category.
                    pdfPCellTable = new PdfPTable(4);
                    pdfPCellTable.setSpacingBefore(32);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.category), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.expense_qty), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total_amount), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.tax), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setBackgroundColor(null);

                    // Expense counts are summed as integers. A row whose "count" is not a whole
                    // number makes parseInt throw and ends generation.
                    int total_expense_count = 0;
                    for (Map<String, Object> row : invoiceData) {
                        String cate_name = "" + row.get("cate_name");
                        double total = Double.parseDouble("" + row.get("total"));
                        double tax = Double.parseDouble("" + row.get("total_tax"));
                        int count = Integer.parseInt("" + row.get("count"));

                        total_amount += total;
                        total_expense_count += count;

                        cell1.setPhrase(new Phrase(cate_name, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(AppUtils.formatDecimal(count), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(tax), font_txt));
                        pdfPCellTable.addCell(cell1);
                        // The tax total is added after the row's cells; the order does not matter
                        // because the totals row is written only after the loop.
                        total_tax += tax;
                    }
                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(AppUtils.formatDecimal(total_expense_count), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_amount), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_tax), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    break;

                case 8: // time entries
                    // Six columns: date, client, start, end, duration and description. Each row is
                    // one time entry with start and end in epoch milliseconds.
                    pdfPCellTable = new PdfPTable(6);
                    pdfPCellTable.setSpacingBefore(32);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.time_entry_date), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.client), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.start_time), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.end_time), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.duration), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.description), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceData) {
                        String description = "" + row.get("description");
                        long dateStart = Long.parseLong("" + row.get("dateStart"));
                        long dateEnd = Long.parseLong("" + row.get("dateEnd"));
                        String clientName = "" + row.get("clientName");
                        // A value of 0 marks a timed entry. Any other value is handled as an
                        // all-day entry, in every branch below.
                        int isAllDay = Integer.parseInt("" + row.get("isAllDay"));

                        cell1.setPhrase(new Phrase(AppUtils.formatWeekdayDate(dateStart), font_txt));
                        pdfPCellTable.addCell(cell1);

                        cell1.setPhrase(new Phrase(clientName, font_txt));
                        pdfPCellTable.addCell(cell1);

                        // Timed entries show only the clock time at start. All-day entries show
                        // the start date instead.
                        if (isAllDay == 0) {
                            cell1.setPhrase(new Phrase(AppUtils.formatTime(dateStart), font_txt));
                        } else {
                            cell1.setPhrase(new Phrase(AppUtils.formatMediumDateAlt(dateStart), font_txt));
                        }
                        pdfPCellTable.addCell(cell1);

                        if (isAllDay == 0) {
                            // For timed entries, days are compared through their formatted date
                            // strings. An entry that ends on a later day shows month, day and time
                            // at the end, so the date change stays visible; otherwise only the end
                            // time is shown.
                            if (!AppUtils.formatMediumDateAlt(dateStart).equals(AppUtils.formatMediumDateAlt(dateEnd))) {
                                cell1.setPhrase(new Phrase(AppUtils.formatMonthDayTime(dateEnd), font_txt));
                            } else {
                                cell1.setPhrase(new Phrase(AppUtils.formatTime(dateEnd), font_txt));
                            }
                        } else {
                            cell1.setPhrase(new Phrase(AppUtils.formatMediumDateAlt(dateEnd), font_txt));
                        }
                        pdfPCellTable.addCell(cell1);

                        String logTime = "";

                        if (isAllDay == 0) {
                            // Duration in whole minutes; leftover seconds are dropped. For an
                            // entry from 9:00 to 11:45, diff is 9,900,000 ms, which is 9,900 s,
                            // giving hour 2, remainder 2,700 s and minute 45, shown as "2h 45m".
                            long diff = dateEnd - dateStart;

                            long diffSeconds = diff / 1000;

                            int hour = (int) (diffSeconds / 3600);
                            int remainder = (int) (diffSeconds % 3600);
                            int minute = remainder / 60;
                            // Zero parts are omitted, so an entry under one minute long gets an
                            // empty duration cell.
                            if (hour > 0) {
                                logTime = hour + "h";
                            }
                            if (minute > 0) {
                                logTime = logTime + " " + minute + "m";
                            }
                            // Hours and minutes are summed separately and normalized after the
                            // loop.
                            total_hour += hour;
                            total_minute += minute;
                        } else {
                            // For all-day entries, both ends are truncated to midnight in the
                            // device's default time zone. The end calendar is cloned from the
                            // start calendar so both use the same zone before its own time is set.
                            Calendar cal1 = Calendar.getInstance();
                            cal1.setTimeInMillis(dateStart);
                            cal1.set(Calendar.HOUR_OF_DAY, 0);
                            cal1.set(Calendar.MINUTE, 0);
                            cal1.set(Calendar.SECOND, 0);
                            cal1.set(Calendar.MILLISECOND, 0);
                            Calendar cal2 = (Calendar) cal1.clone();
                            cal2.setTimeInMillis(dateEnd);
                            cal2.set(Calendar.HOUR_OF_DAY, 0);
                            cal2.set(Calendar.MINUTE, 0);
                            cal2.set(Calendar.SECOND, 0);
                            cal2.set(Calendar.MILLISECOND, 0);

                            int day_count = 0;
                            // Counts whole calendar days between the two midnights. An entry
                            // ending two days after it starts gives day_count 2, is shown as "3d"
                            // and adds 72 hours. An entry ending on the same day, or on an earlier
                            // one, skips the loop and counts as "1d" and 24 hours.
                            while (cal1.getTimeInMillis() < cal2.getTimeInMillis()) {
                                cal1.add(Calendar.DATE, 1);
                                day_count++;
                            }
                            logTime = (day_count + 1) + "d";
                            total_hour += (day_count + 1) * 24;
                        }
                        cell1.setPhrase(new Phrase(logTime, font_txt));
                        pdfPCellTable.addCell(cell1);

                        cell1.setPhrase(new Phrase(description, font_txt));
                        pdfPCellTable.addCell(cell1);
                    }

                    // Carries whole hours out of the minute total: minutes 45, 30 and 55 sum to
                    // 130, so 2 hours are added and 10 minutes remain.
                    total_hour = total_hour + (total_minute / 60);
                    total_minute = total_minute % 60;
                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(total_hour + "h " + total_minute + "m", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase("-", font_txt_total));
                    pdfPCellTable.addCell(cell1);
                    break;

                case 10: // profit overview by period
                    // Six columns: period, pre-tax sales, item cost, expense, tax and net
                    // earnings. Each row is one period.
                    pdfPCellTable = new PdfPTable(6);
                    pdfPCellTable.setSpacingBefore(32);

                    cell1.setPhrase(new Phrase(getResources().getString(R.string.date), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.pre_tax_sales), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.item_cost), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.expense), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.tax), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.net_earnings), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setBackgroundColor(null);

                    for (Map<String, Object> row : invoiceData) {
                        // Same period rule as the per-period sales report, except that the quarter
                        // label here has no year after it.
                        String period = groupType == 0
                                ? AppUtils.formatMonthYear(Long.parseLong("" + row.get("date")))
                                : groupType == 1 ? "Q" + row.get("quarter") : "" + row.get("year");
                        double sales = Double.parseDouble("" + row.get("total"));
                        double cost = Double.parseDouble("" + row.get("cost"));
                        double expense = Double.parseDouble("" + row.get("expense"));
                        double tax = Double.parseDouble("" + row.get("tax"));
                        // Net earning is read from the row as given. It is not recomputed from the
                        // sales, cost, expense and tax columns beside it.
                        double earning = Double.parseDouble("" + row.get("earning"));

                        total_sale += sales;
                        total_cost += cost;
                        total_expense += expense;
                        net_earning += earning;
                        total_tax += tax;

                        cell1.setPhrase(new Phrase(period, font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(sales), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(cost), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(expense), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(tax), font_txt));
                        pdfPCellTable.addCell(cell1);
                        cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(earning), font_txt));
                        pdfPCellTable.addCell(cell1);
                    }
                    //total
                    cell1.setPhrase(new Phrase(getResources().getString(R.string.total), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_sale), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_cost), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_expense), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(total_tax), font_txt));
                    pdfPCellTable.addCell(cell1);
                    cell1.setPhrase(new Phrase(MyApplication.currencySymbol + AppUtils.formatDecimal(net_earning), font_txt));
                    pdfPCellTable.addCell(cell1);
                    break;

                default:
                    // unknown report type: the header table is added again
                    pdfPCellTable = table1;
                    break;
            }
            // Adds whichever table the switch selected. Closing the document then writes the final
            // PDF structure through the writer into the output stream.
            document.add(pdfPCellTable);
            document.close();
            // Reopens the written file with PdfReader. A file that cannot be parsed makes this
            // throw, the catch below returns null, and no broken path is handed to the viewer.
            PdfReader reader = new PdfReader(file.getPath());
            reader.getNumberOfPages();
            return file.getPath();
        } catch (Exception e) {
            // Every failure ends here: I/O errors, missing or non-numeric row values, and division
            // by a zero subTotal. The null result leaves filePath null, so the viewer stays empty
            // and the export item does nothing.
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed whether or not generation succeeded. Errors on close are
            // ignored, so they cannot replace the returned result.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Sets up the screen and starts generation. Every field generatePdf reads must be assigned
        // before the executor task is submitted below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        getSupportActionBar().setTitle(getResources().getString(R.string.export_pdf));

        // Must be set before generation starts, because generatePdf builds the output folder from
        // it.
        appDirectory = AppUtils.getStorageDirPath(this);
        helper = new InvoiceDao(this);
        executor = Executors.newSingleThreadExecutor();
        Intent intent = getIntent();
        // The launching intent must carry a Bundle under "data". If it does not, getBundleExtra
        // returns null and the next line throws before any work starts.
        Bundle bundle = intent.getBundleExtra("data");
        // Unchecked cast: the serialized value is expected to be a list of string-keyed maps. The
        // item type is not checked here, and a wrong type would surface later inside generatePdf.
        invoiceData = (ArrayList<Map<String, Object>>) bundle.getSerializable("invoiceData");
        subTotal = bundle.getDouble("subTotal");
        title = bundle.getString("title");
        dateTitle = bundle.getString("dateTitle");
        dataType = bundle.getInt("dataType");
        groupType = bundle.getInt("groupType");

        // The viewer is looked up before the task is submitted. handleMessage can only run after
        // onCreate returns anyway, because it is queued on this same main thread.
        pdfView = findViewById(R.id.pdfView);
        LinearLayout turn_bt = findViewById(R.id.turn_bt);
        // The layout's turn_bt bar is hidden on this screen.
        turn_bt.setVisibility(View.GONE);

        // Generation runs off the main thread. filePath is assigned before the message is posted,
        // so the handler sees the result, or null on failure.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                filePath = generatePdf();
                handler.sendEmptyMessage(0);
            }
        });
        // shutdown lets the already-submitted task run to completion but rejects any later
        // submissions.
        executor.shutdown();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_export, which provides the export item handled below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_export, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Export item: share the generated PDF with an app chosen from those whose names match the
        // mail filter below.
        if (item.getItemId() == R.id.export) {
            // the PDF is not ready yet or could not be generated
            if (filePath == null) {
                return super.onOptionsItemSelected(item);
            }

            // filePath comes only from generatePdf, so it names the single PDF file rather than a
            // folder.
            File file = new File(filePath);
            Uri uriFile = null;

            if (file.exists()) {
                if (Build.VERSION.SDK_INT >= 24) {
                    // For a folder, each child is converted in turn and only the last child's URI
                    // is kept. For the path generatePdf produces, the single-file branch applies.
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        for (File child : files) {
                            uriFile = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", child);
                        }
                    } else {
                        uriFile = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                    }
                } else {
                    // Below API 24, a plain file URI is passed directly.
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        for (File child : files) {
                            uriFile = Uri.fromFile(child);
                        }
                    } else if (file.isFile()) {
                        uriFile = Uri.fromFile(file);
                    }
                }
            }

            // If the file no longer exists, uriFile stays null and tapping export has no visible
            // effect.
            if (uriFile != null) {
                // This intent, built from ACTION_SEND and the PDF MIME type, is used only to ask
                // the package manager which activities can receive it. The intents actually sent
                // are built one per candidate below.
                Intent sendIntent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, "application/pdf");
                List<Intent> emailIntents = new ArrayList<>();
                PackageManager mPm = getPackageManager();
                List<ResolveInfo> lActs = mPm.queryIntentActivities(sendIntent, 0);
                if (!lActs.isEmpty()) {
                    for (ResolveInfo ri : lActs) {
                        // A fresh intent per candidate, so that each one can later be pinned to a
                        // single package.
                        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("application/pdf");
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Invoice");

                        if (Build.VERSION.SDK_INT >= 24) {
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
                            // Grants the receiving app read access to the content URI. setFlags
                            // replaces all flags, which is harmless here because the intent is
                            // new.
                            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
                        }

                        // Keeps only candidates whose lowercased package or activity name contains
                        // one of these markers. Any other app that can receive the PDF is left out
                        // of the chooser.
                        if (ri.activityInfo.packageName.toLowerCase().contains("mail") ||
                                ri.activityInfo.name.toLowerCase().contains("mail") ||
                                ri.activityInfo.packageName.toLowerCase().contains("inbox") ||
                                ri.activityInfo.packageName.toLowerCase().contains("com.fsck.k9") ||
                                ri.activityInfo.name.toLowerCase().contains("blue")) {
                            // Pinning the package makes this intent open only that app when it is
                            // picked.
                            emailIntent.setPackage(ri.activityInfo.packageName);
                            emailIntents.add(emailIntent);
                        }
                    }
                    if (emailIntents.size() > 0) {
                        // The first matching intent becomes the chooser's main target and the rest
                        // go in as extra initial intents, so with three matches all three apps are
                        // listed.
                        Intent chooserIntent = Intent.createChooser(emailIntents.remove(0), getString(R.string.email));
                        Intent[] extraIntents = emailIntents.toArray(new Intent[emailIntents.size()]);
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

                        try {
                            // Request code 200 identifies this chooser in any later activity
                            // result.
                            startActivityForResult(chooserIntent, 200);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The same no-mail-app message is shown if starting the chooser fails,
                            // if no candidate passes the name filter, and if nothing can receive
                            // the PDF at all.
                            Toast.makeText(ReportPdfExportActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ReportPdfExportActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ReportPdfExportActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Any other item, including the toolbar's up arrow, closes the screen.
            finish();
        }
        // Both branches end by returning the base class's result for the selected item.
        return super.onOptionsItemSelected(item);
    }
}
