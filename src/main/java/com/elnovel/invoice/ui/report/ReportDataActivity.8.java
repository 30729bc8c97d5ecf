package com.elnovel.invoice.ui.report;

import android.view.View;
import android.widget.TextView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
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
import app.callback.DismissListener;
import model.CompanyInfo;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

/**
 * Screen for one report. It keeps the rows and labels it shows and can write them to a PDF whose
 * table layout depends on reportType.
 */
public class ReportDataActivity extends BaseActivity implements View.OnClickListener, DismissListener {

    /**
     * One map per table row. The keys read depend on reportType, for example "total", "balance"
     * and "tax" for sales rows, and "dateStart", "dateEnd" and "isAllDay" for time entries. Values
     * are read through their string form.
     */
    public ArrayList<Map<String, Object>> reportRows;
    public androidx.fragment.app.f_2 dataFragment;
    public TextView titleText;
    public TextView dateText;
    public TextView infoText;
    // Report type, selects the table layout of the PDF
    public int reportType = 0;
    // Sum of sales, used for percentages and totals
    public double grandTotal = 0;
    /**
     * Folder under which the Files directory is created. mkdirs is called only when that directory
     * does not exist yet.
     */
    public String basePath;
    // Time grouping: 0=month, 1=quarter, else year
    public int groupMode = 0;
    /**
     * Number of pages in the last PDF written successfully. It is set only after the file is
     * closed and read back.
     */
    public int pageCount = 0;

    /**
     * Writes the current report as a PDF at basePath/Files/invoice_print.pdf and returns its path.
     * The PDF has a title, a date line, the generation date with the company name, and one data
     * table with a totals row. Any exception returns null, and pageCount then keeps its old value.
     */
    public final String generatePdf() {
        CompanyInfo company = dataFragment.G(MyApplication.appContext);
        // A missing company record leaves the name cell empty instead of failing the export.
        String companyName = company != null ? company.getName() : "";
        String path = org.bouncycastle.jce.provider.a_2.k(new StringBuilder(), basePath, "/Files");
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        // The output name is fixed. Each call replaces the previous invoice_print.pdf in the Files
        // folder, and only the most recent report exists on disk.
        File file = new File(dir, "invoice_print.pdf");
        // The old file is removed first, so a failed run does not leave the previous report at
        // this path. The caller gets null rather than a stale path.
        if (file.exists()) file.delete();
        try {
            // A4 page with 2-point left and right margins and 16-point top and bottom margins. The
            // wide tables get almost the full page width.
            Document document = new Document(PageSize.A4, 2, 2, 16, 16);
            PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();

            Font titleFont = new Font();
            titleFont.setStyle(Font.BOLD);
            titleFont.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
            titleFont.setSize(32);

            PdfPTable titleTable = new PdfPTable(1);
            PdfPCell titleCell = new PdfPCell();
            titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            titleCell.setBorder(Rectangle.NO_BORDER);
            String text = titleText.getText().toString();
            titleCell.setPhrase(new Phrase(text, titleFont));
            titleTable.addCell(titleCell);
            document.add(titleTable);

            PdfPTable titleDate = new PdfPTable(1);
            titleDate.setSpacingBefore(18);
            Font subTitleFont = new Font();
            subTitleFont.setSize(16);
            subTitleFont.setStyle(Font.NORMAL);
            subTitleFont.setColor(new BaseColor(getResources().getColor(R.color.title_gray)));
            PdfPCell cell = new PdfPCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setBorderColorBottom(new BaseColor(getResources().getColor(R.color.title_gray)));
            cell.setBorderWidthBottom(6);
            cell.setPaddingBottom(16);
            cell.setPaddingTop(16);
            text = dateText.getText().toString();
            cell.setPhrase(new Phrase(text, subTitleFont));
            titleDate.addCell(cell);
            document.add(titleDate);

            Font companyFont = new Font();
            companyFont.setColor(new BaseColor(getResources().getColor(R.color.title_gray)));
            companyFont.setSize(12);

            Font totalFont = new Font();
            totalFont.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
            companyFont.setSize(12);

            PdfPTable genTable = new PdfPTable(2);
            genTable.setSpacingBefore(8);
            long now = System.currentTimeMillis();

            PdfPCell tableCell = new PdfPCell();
            tableCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            tableCell.setBorder(Rectangle.NO_BORDER);
            String genDateText = getResources().getString(R.string.generate_date) + AppUtils.formatMediumDateAlt(now);
            tableCell.setPhrase(new Phrase(genDateText, companyFont));
            genTable.addCell(tableCell);

            // The same cell object is reused for the second column. The alignment is changed
            // before it is added, so the company name sits to the right of the generation date.
            tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            tableCell.setPhrase(new Phrase(companyName, companyFont));
            genTable.addCell(tableCell);
            document.add(genTable);

            PdfPCell tableHead = new PdfPCell();
            tableHead.setHorizontalAlignment(Element.ALIGN_CENTER);
            tableHead.setPaddingTop(4);
            tableHead.setPaddingBottom(4);
            tableHead.setBorderWidth(1f);
            tableHead.setBorderColor(new BaseColor(getResources().getColor(R.color.line_color)));
            tableHead.setBackgroundColor(new BaseColor(getResources().getColor(R.color.ripple_color)));

            // Render current table data based on report type
            PdfPTable dataTable;
            switch (reportType) {
                case 0: { // Sales by period
                    // Each row added to a table must have exactly as many cells as the column
                    // count given here: 5 in this one. Header, every data row and the totals row
                    // each add that many. A missing or extra cell shifts later cells into the
                    // wrong columns. "-" cells fill columns that have no total.
                    dataTable = new PdfPTable(5);
                    dataTable.setSpacingBefore(16);
                    String dateLabel = getResources().getString(R.string.date);
                    tableHead.setPhrase(new Phrase(dateLabel, companyFont));
                    dataTable.addCell(tableHead);
                    String salesLabel = getResources().getString(R.string.sales);
                    tableHead.setPhrase(new Phrase(salesLabel, companyFont));
                    dataTable.addCell(tableHead);
                    String paidLabel = getResources().getString(R.string.paid_amount);
                    tableHead.setPhrase(new Phrase(paidLabel, companyFont));
                    dataTable.addCell(tableHead);
                    String owedLabel = getResources().getString(R.string.owed_amount);
                    tableHead.setPhrase(new Phrase(owedLabel, companyFont));
                    dataTable.addCell(tableHead);
                    String taxLabel = getResources().getString(R.string.tax);
                    tableHead.setPhrase(new Phrase(taxLabel, companyFont));
                    dataTable.addCell(tableHead);
                    // Body and totals rows reuse tableHead, so they share its centering, padding,
                    // border width and border color. Clearing the background here keeps the fill
                    // on the header row only. Every report type repeats this step after its header
                    // row.
                    tableHead.setBackgroundColor(null);

                    double paidSum = 0, balanceSum = 0, taxSum = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String label;
                        if (groupMode == 0) {
                            // Missing or non-numeric values throw. "" + null is the text "null",
                            // and Long.parseLong and Double.parseDouble reject it. The exception
                            // ends the whole export, and the method returns null. Text columns
                            // read the same way show "null" when their key is missing.
                            long time = Long.parseLong("" + mc.get("date"));
                            label = AppUtils.formatMonthYear(time);
                        } else if (groupMode == 1) {
                            label = "Q" + mc.get("quarter") + " " + mc.get("year");
                        } else {
                            label = "" + mc.get("year");
                        }
                        double total = Double.parseDouble("" + mc.get("total"));
                        double balance = Double.parseDouble("" + mc.get("balance"));
                        double tax = Double.parseDouble("" + mc.get("tax"));
                        // Paid is not read from the row but derived as total minus balance. For
                        // example, total 120.00 with balance 45.50 shows 74.50 paid. The same rule
                        // is used in the client and invoice reports.
                        double paid = total - balance;
                        // Each amount is rounded from its Double.toString text, not from the raw
                        // double. This rounds the decimal that was printed. For example, 2.675
                        // becomes "2.675" and then 2.68. new BigDecimal(2.675) would hold the
                        // binary value just below 2.675 and give 2.67. With scale 2 and a
                        // non-negative value, toEngineeringString prints plain digits and never
                        // exponent form, so 1.0E7 comes out as 10000000.00.
                        String salesV = new BigDecimal(total + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String balV = new BigDecimal(balance + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String taxV = new BigDecimal(tax + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String paidV = new BigDecimal(paid + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        paidSum += paid;
                        balanceSum += balance;
                        taxSum += tax;
                        tableHead.setPhrase(new Phrase(label, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + salesV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + paidV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + balV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + taxV, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    // The sales total is grandTotal, not a sum of the rows' "total" values. It
                    // agrees with the column above only if the caller set grandTotal to that sum.
                    // The paid, owed and tax totals beside it are summed here.
                    String gt = "" + grandTotal;
                    gt = new BigDecimal(gt).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    // Totals are summed in double and rounded once, so float noise like 0.1 + 0.2
                    // = 0.30000000000000004 prints as 0.30. A total can still differ from the sum
                    // of the rounded row values by a cent. For example, two rows of 0.005 each
                    // show 0.01, but their total shows 0.01, not 0.02.
                    String ps = "" + paidSum;
                    ps = new BigDecimal(ps).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String bs = "" + balanceSum;
                    bs = new BigDecimal(bs).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String ts = "" + taxSum;
                    ts = new BigDecimal(ts).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + gt, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ps, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + bs, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ts, totalFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                case 1: { // Sales by client
                    dataTable = new PdfPTable(6);
                    dataTable.setSpacingBefore(32);
                    String clientLabel = getResources().getString(R.string.client);
                    tableHead.setPhrase(new Phrase(clientLabel, companyFont));
                    dataTable.addCell(tableHead);
                    String salesCol = getResources().getString(R.string.sales);
                    tableHead.setPhrase(new Phrase(salesCol, companyFont));
                    dataTable.addCell(tableHead);
                    String pctCol = getResources().getString(R.string.percentage);
                    tableHead.setPhrase(new Phrase(pctCol, companyFont));
                    dataTable.addCell(tableHead);
                    String paidCol = getResources().getString(R.string.paid_amount);
                    tableHead.setPhrase(new Phrase(paidCol, companyFont));
                    dataTable.addCell(tableHead);
                    String owedCol = getResources().getString(R.string.owed_amount);
                    tableHead.setPhrase(new Phrase(owedCol, companyFont));
                    dataTable.addCell(tableHead);
                    String taxCol = getResources().getString(R.string.tax);
                    tableHead.setPhrase(new Phrase(taxCol, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setBackgroundColor(null);

                    double totalSalesSum = 0, totalPaidSum = 0, totalBalanceSum = 0, totalTaxSum = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String clientName = "" + mc.get("name");
                        double total = Double.parseDouble("" + mc.get("total"));
                        double balance = Double.parseDouble("" + mc.get("balance"));
                        double tax = Double.parseDouble("" + mc.get("tax"));
                        // The share of sales is total * 100 / grandTotal, with two decimals and
                        // HALF_UP. For example, total 250 against grandTotal 800 gives 25000.0 /
                        // 800 = 31.25, shown as "31.25%". If grandTotal is 0, BigDecimal.divide
                        // throws ArithmeticException. The catch below handles it, so the method
                        // returns null and pageCount is not updated.
                        String pct = new BigDecimal((total * 100.0) + "").divide(new BigDecimal(grandTotal + ""), 2, RoundingMode.HALF_UP).toEngineeringString();
                        double paid = total - balance;
                        String salesV = new BigDecimal(total + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String balV = new BigDecimal(balance + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String taxV = new BigDecimal(tax + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String paidV = new BigDecimal(paid + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        totalPaidSum += paid;
                        totalBalanceSum += balance;
                        totalSalesSum += total;
                        tableHead.setPhrase(new Phrase(clientName, companyFont));
                        dataTable.addCell(tableHead);
                        totalTaxSum += tax;
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + salesV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(pct + "%", companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + paidV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + balV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + taxV, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    String ts = "" + totalSalesSum;
                    ts = new BigDecimal(ts).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String pa = "" + totalPaidSum;
                    pa = new BigDecimal(pa).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String ba = "" + totalBalanceSum;
                    ba = new BigDecimal(ba).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String ta = "" + totalTaxSum;
                    ta = new BigDecimal(ta).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ts, totalFont));
                    dataTable.addCell(tableHead);
                    // The footer shows a fixed "100%". The rounded shares in the rows above can
                    // add up to slightly more or less than 100.
                    tableHead.setPhrase(new Phrase("100%", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + pa, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ba, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ta, totalFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                case 2: { // Sales by item
                    dataTable = new PdfPTable(7);
                    dataTable.setSpacingBefore(32);
                    String itemCol = getResources().getString(R.string.item);
                    tableHead.setPhrase(new Phrase(itemCol, companyFont));
                    dataTable.addCell(tableHead);
                    String salesCol = getResources().getString(R.string.sales);
                    tableHead.setPhrase(new Phrase(salesCol, companyFont));
                    dataTable.addCell(tableHead);
                    String pctCol = getResources().getString(R.string.percentage);
                    tableHead.setPhrase(new Phrase(pctCol, companyFont));
                    dataTable.addCell(tableHead);
                    String unitCol = getResources().getString(R.string.unit_type);
                    tableHead.setPhrase(new Phrase(unitCol, companyFont));
                    dataTable.addCell(tableHead);
                    String qtyCol = getResources().getString(R.string.quantity);
                    tableHead.setPhrase(new Phrase(qtyCol, companyFont));
                    dataTable.addCell(tableHead);
                    String avgCol = getResources().getString(R.string.avg_price);
                    tableHead.setPhrase(new Phrase(avgCol, companyFont));
                    dataTable.addCell(tableHead);
                    String taxCol = getResources().getString(R.string.tax);
                    tableHead.setPhrase(new Phrase(taxCol, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setBackgroundColor(null);

                    double totalSalesSum = 0, totalQtySum = 0, totalAvgSum = 0, totalTaxSum = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String itemName = "" + mc.get("name");
                        double total = Double.parseDouble("" + mc.get("total"));
                        double qty = Double.parseDouble("" + mc.get("quantity"));
                        double avg = Double.parseDouble("" + mc.get("avg_price"));
                        String unit = "" + mc.get("unitType");
                        double tax = Double.parseDouble("" + mc.get("tax"));
                        // The same share as in the client report, but turned into a double before
                        // printing. Trailing zeros are lost: 25.00 prints as "25.0%" and 12.50 as
                        // "12.5%". A grandTotal of 0 throws ArithmeticException here too, and the
                        // method returns null.
                        double pct = new BigDecimal((total * 100.0) + "").divide(new BigDecimal(grandTotal + ""), 2, RoundingMode.HALF_UP).doubleValue();
                        String totalV = new BigDecimal(total + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String qtyV = new BigDecimal(qty + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String taxV = new BigDecimal(tax + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String avgV = new BigDecimal(avg + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        totalSalesSum += total;
                        totalQtySum += qty;
                        totalAvgSum += avg;
                        tableHead.setPhrase(new Phrase(itemName, companyFont));
                        dataTable.addCell(tableHead);
                        totalTaxSum += tax;
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + totalV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(pct + "%", companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(unit, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase("" + qtyV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + avgV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + taxV, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    String ts = "" + totalSalesSum;
                    ts = new BigDecimal(ts).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String tq = "" + totalQtySum;
                    tq = new BigDecimal(tq).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String tt = "" + totalTaxSum;
                    tt = new BigDecimal(tt).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    // This total is the sum of every row's avg_price value, printed under the
                    // average price header. It is not recomputed from sales and quantity.
                    String ta = "" + totalAvgSum;
                    ta = new BigDecimal(ta).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ts, totalFont));
                    dataTable.addCell(tableHead);
                    // A fixed "100%" as in the client report. The unit column has no total, so it
                    // gets "-".
                    tableHead.setPhrase(new Phrase("100%", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("" + tq, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ta, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + tt, totalFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                case 3: { // Invoices
                    dataTable = new PdfPTable(7);
                    dataTable.setSpacingBefore(32);
                    String dateCol = getResources().getString(R.string.invoice_date);
                    tableHead.setPhrase(new Phrase(dateCol, companyFont));
                    dataTable.addCell(tableHead);
                    String invoiceCol = getResources().getString(R.string.invoice) + "#";
                    tableHead.setPhrase(new Phrase(invoiceCol, companyFont));
                    dataTable.addCell(tableHead);
                    String clientCol = getResources().getString(R.string.client);
                    tableHead.setPhrase(new Phrase(clientCol, companyFont));
                    dataTable.addCell(tableHead);
                    String salesCol = getResources().getString(R.string.sales);
                    tableHead.setPhrase(new Phrase(salesCol, companyFont));
                    dataTable.addCell(tableHead);
                    String paidCol = getResources().getString(R.string.paid_amount);
                    tableHead.setPhrase(new Phrase(paidCol, companyFont));
                    dataTable.addCell(tableHead);
                    String owedCol = getResources().getString(R.string.owed_amount);
                    tableHead.setPhrase(new Phrase(owedCol, companyFont));
                    dataTable.addCell(tableHead);
                    String taxCol = getResources().getString(R.string.tax);
                    tableHead.setPhrase(new Phrase(taxCol, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setBackgroundColor(null);

                    double totalSalesSum = 0, totalTaxSum = 0, totalBalanceSum = 0, totalPaidSum = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String prefix = "" + mc.get("prefix");
                        String number = "" + mc.get("invoiceNumber");
                        String clientName = "" + mc.get("clientName");
                        // Invoice dates are parsed as long and passed to the same date formatter
                        // as the other reports. A stored decimal or exponent form like "1.7E12"
                        // fails the parse.
                        long invDate = Long.parseLong("" + mc.get("invoiceDate"));
                        double total = Double.parseDouble("" + mc.get("total"));
                        double balance = Double.parseDouble("" + mc.get("balance"));
                        double tax = Double.parseDouble("" + mc.get("tax"));
                        double paid = total - balance;
                        String totalV = new BigDecimal(total + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String balV = new BigDecimal(balance + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String taxV = new BigDecimal(tax + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String paidV = new BigDecimal(paid + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        totalSalesSum += total;
                        totalPaidSum += paid;
                        totalBalanceSum += balance;
                        String dateStr = AppUtils.formatWeekdayDate(invDate);
                        tableHead.setPhrase(new Phrase(dateStr, companyFont));
                        dataTable.addCell(tableHead);
                        totalTaxSum += tax;
                        // The invoice number cell joins prefix and number with no separator. A
                        // missing prefix shows as "null" in front of the number.
                        tableHead.setPhrase(new Phrase(prefix + number, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(clientName, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + totalV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + paidV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + balV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + taxV, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    String ts = "" + totalSalesSum;
                    ts = new BigDecimal(ts).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    // In this case pa holds the owed (balance) total and tp the paid total. The
                    // totals row prints ts, tp, pa and tt so they line up under the sales, paid,
                    // owed and tax headers.
                    String pa = "" + totalBalanceSum;
                    pa = new BigDecimal(pa).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String tt = "" + totalTaxSum;
                    tt = new BigDecimal(tt).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String tp = "" + totalPaidSum;
                    tp = new BigDecimal(tp).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ts, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + tp, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + pa, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + tt, totalFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                case 4: { // Invoices without client column
                    dataTable = new PdfPTable(6);
                    dataTable.setSpacingBefore(32);
                    String payDateCol = getResources().getString(R.string.invoice_date);
                    tableHead.setPhrase(new Phrase(payDateCol, companyFont));
                    dataTable.addCell(tableHead);
                    String invCol = getResources().getString(R.string.invoice) + "#";
                    tableHead.setPhrase(new Phrase(invCol, companyFont));
                    dataTable.addCell(tableHead);
                    String salesCol = getResources().getString(R.string.sales);
                    tableHead.setPhrase(new Phrase(salesCol, companyFont));
                    dataTable.addCell(tableHead);
                    String paidCol = getResources().getString(R.string.paid_amount);
                    tableHead.setPhrase(new Phrase(paidCol, companyFont));
                    dataTable.addCell(tableHead);
                    String owedCol = getResources().getString(R.string.owed_amount);
                    tableHead.setPhrase(new Phrase(owedCol, companyFont));
                    dataTable.addCell(tableHead);
                    String taxCol = getResources().getString(R.string.tax);
                    tableHead.setPhrase(new Phrase(taxCol, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setBackgroundColor(null);

                    double totalSalesPay = 0, totalBalancePay = 0, totalTaxPay = 0, totalPaidPay = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String prefix = "" + mc.get("prefix");
                        String number = "" + mc.get("invoiceNumber");
                        String clientName = Objects.toString(mc.get("clientName"));
                        long invDate = Long.parseLong("" + mc.get("invoiceDate"));
                        double total = Double.parseDouble("" + mc.get("total"));
                        double balance = Double.parseDouble("" + mc.get("balance"));
                        double tax = Double.parseDouble("" + mc.get("tax"));
                        double paid = total - balance;
                        String totalV = new BigDecimal(total + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String balV = new BigDecimal(balance + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String taxV = new BigDecimal(tax + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String paidV = new BigDecimal(paid + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        totalSalesPay += total;
                        totalPaidPay += paid;
                        totalBalancePay += balance;
                        String dateStr = AppUtils.formatWeekdayDate(invDate);
                        tableHead.setPhrase(new Phrase(dateStr, companyFont));
                        dataTable.addCell(tableHead);
                        totalTaxPay += tax;
                        tableHead.setPhrase(new Phrase(prefix + number, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + totalV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + paidV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + balV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + taxV, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    String ts = "" + totalSalesPay;
                    ts = new BigDecimal(ts).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String ba = "" + totalBalancePay;
                    ba = new BigDecimal(ba).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String ta = "" + totalTaxPay;
                    ta = new BigDecimal(ta).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String pa = "" + totalPaidPay;
                    pa = new BigDecimal(pa).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ts, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + pa, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ba, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ta, totalFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                case 5: { // Aging Report
                    dataTable = new PdfPTable(7);
                    dataTable.setSpacingBefore(16);
                    String clientCol = getResources().getString(R.string.client);
                    tableHead.setPhrase(new Phrase(clientCol, companyFont));
                    dataTable.addCell(tableHead);
                    String totalCol = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalCol, companyFont));
                    dataTable.addCell(tableHead);
                    String currentCol = getResources().getString(R.string.current_due);
                    tableHead.setPhrase(new Phrase(currentCol, companyFont));
                    dataTable.addCell(tableHead);
                    String days1Col = getResources().getString(R.string.overdue_1_30);
                    tableHead.setPhrase(new Phrase(days1Col, companyFont));
                    dataTable.addCell(tableHead);
                    String days2Col = getResources().getString(R.string.overdue_31_60);
                    tableHead.setPhrase(new Phrase(days2Col, companyFont));
                    dataTable.addCell(tableHead);
                    String days3Col = getResources().getString(R.string.overdue_61_00);
                    tableHead.setPhrase(new Phrase(days3Col, companyFont));
                    dataTable.addCell(tableHead);
                    String days4Col = getResources().getString(R.string.overdue_90);
                    tableHead.setPhrase(new Phrase(days4Col, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setBackgroundColor(null);

                    double dueTodaySum = 0, due30Sum = 0, due60Sum = 0, due90Sum = 0, dueOver90Sum = 0, subTotalSum = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String clientName = "" + mc.get("name");
                        double dueToday = Double.parseDouble("" + mc.get("due_today"));
                        double due30 = Double.parseDouble("" + mc.get("due_30"));
                        double due60 = Double.parseDouble("" + mc.get("due_60"));
                        double due90 = Double.parseDouble("" + mc.get("due_90"));
                        double dueOver90 = Double.parseDouble("" + mc.get("due_over_90"));
                        double subTotal = Double.parseDouble("" + mc.get("subTotal"));
                        dueTodaySum += dueToday;
                        due30Sum += due30;
                        due60Sum += due60;
                        due90Sum += due90;
                        dueOver90Sum += dueOver90;
                        subTotalSum += subTotal;
                        // dtV is the row's subTotal and goes under the Total column. The five due
                        // amounts follow in the same order as the aging headers.
                        String dtV = new BigDecimal(subTotal + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String dueTodayV = new BigDecimal(dueToday + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String due30V = new BigDecimal(due30 + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String due60V = new BigDecimal(due60 + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String due90V = new BigDecimal(due90 + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String dueOver90V = new BigDecimal(dueOver90 + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        tableHead.setPhrase(new Phrase(clientName, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + dtV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + dueTodayV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + due30V, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + due60V, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + due90V, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + dueOver90V, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    String st = "" + subTotalSum;
                    st = new BigDecimal(st).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String dt = "" + dueTodaySum;
                    dt = new BigDecimal(dt).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String d30 = "" + due30Sum;
                    d30 = new BigDecimal(d30).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String d60 = "" + due60Sum;
                    d60 = new BigDecimal(d60).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String d90 = "" + due90Sum;
                    d90 = new BigDecimal(d90).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String dOver90 = "" + dueOver90Sum;
                    dOver90 = new BigDecimal(dOver90).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + st, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + dt, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + d30, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + d60, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + d90, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + dOver90, totalFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                case 6: { // Expense Category
                    dataTable = new PdfPTable(4);
                    dataTable.setSpacingBefore(32);
                    String catCol = getResources().getString(R.string.category);
                    tableHead.setPhrase(new Phrase(catCol, companyFont));
                    dataTable.addCell(tableHead);
                    String qtyCol = getResources().getString(R.string.expense_qty);
                    tableHead.setPhrase(new Phrase(qtyCol, companyFont));
                    dataTable.addCell(tableHead);
                    String amtCol = getResources().getString(R.string.total_amount);
                    tableHead.setPhrase(new Phrase(amtCol, companyFont));
                    dataTable.addCell(tableHead);
                    String taxCol = getResources().getString(R.string.tax);
                    tableHead.setPhrase(new Phrase(taxCol, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setBackgroundColor(null);

                    double amtSum = 0, taxSum = 0;
                    int qtySum = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String cate = "" + mc.get("cate_name");
                        double totalC = Double.parseDouble("" + mc.get("total"));
                        double tax = Double.parseDouble("" + mc.get("total_tax"));
                        // The count must be whole-number text. A decimal like "3.0" makes
                        // Integer.parseInt throw and ends the export. The quantity total stays an
                        // int.
                        int countC = Integer.parseInt("" + mc.get("count"));
                        String amtV = new BigDecimal(totalC + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String taxV = new BigDecimal(tax + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        amtSum += totalC;
                        taxSum += tax;
                        qtySum += countC;
                        tableHead.setPhrase(new Phrase(cate, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(countC + "", companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + amtV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + taxV, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    String ams = "" + amtSum;
                    ams = new BigDecimal(ams).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String tax = "" + taxSum;
                    tax = new BigDecimal(tax).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("" + qtySum, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ams, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + tax, totalFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                case 7: { // Expense Details
                    dataTable = new PdfPTable(6);
                    dataTable.setSpacingBefore(32);
                    String dateCol = getResources().getString(R.string.expense_date);
                    tableHead.setPhrase(new Phrase(dateCol, companyFont));
                    dataTable.addCell(tableHead);
                    String vendorCol = getResources().getString(R.string.vendor);
                    tableHead.setPhrase(new Phrase(vendorCol, companyFont));
                    dataTable.addCell(tableHead);
                    String catCol = getResources().getString(R.string.category);
                    tableHead.setPhrase(new Phrase(catCol, companyFont));
                    dataTable.addCell(tableHead);
                    String amtCol = getResources().getString(R.string.amount);
                    tableHead.setPhrase(new Phrase(amtCol, companyFont));
                    dataTable.addCell(tableHead);
                    String taxCol = getResources().getString(R.string.tax);
                    tableHead.setPhrase(new Phrase(taxCol, companyFont));
                    dataTable.addCell(tableHead);
                    String descCol = getResources().getString(R.string.description);
                    tableHead.setPhrase(new Phrase(descCol, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setBackgroundColor(null);

                    double amtSum = 0, taxSum = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String cate = "" + mc.get("name");
                        double totalC = Double.parseDouble("" + mc.get("amount"));
                        String cateName = "" + mc.get("cate_name");
                        String desc = "" + mc.get("description");
                        long date = Long.parseLong("" + mc.get("date"));
                        double tax = Double.parseDouble("" + mc.get("tax"));
                        String amtV = new BigDecimal(totalC + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String taxV = new BigDecimal(tax + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        amtSum += totalC;
                        taxSum += tax;
                        String dateStr = AppUtils.formatWeekdayDate(date);
                        tableHead.setPhrase(new Phrase(dateStr, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(cate, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(cateName, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + amtV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + taxV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(desc, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    String ams = "" + amtSum;
                    ams = new BigDecimal(ams).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String tax = "" + taxSum;
                    tax = new BigDecimal(tax).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ams, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + tax, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                case 8: { // Time entries
                    dataTable = new PdfPTable(6);
                    dataTable.setSpacingBefore(32);
                    String dateCol = getResources().getString(R.string.time_entry_date);
                    tableHead.setPhrase(new Phrase(dateCol, companyFont));
                    dataTable.addCell(tableHead);
                    String clientCol = getResources().getString(R.string.client);
                    tableHead.setPhrase(new Phrase(clientCol, companyFont));
                    dataTable.addCell(tableHead);
                    String startCol = getResources().getString(R.string.start_time);
                    tableHead.setPhrase(new Phrase(startCol, companyFont));
                    dataTable.addCell(tableHead);
                    String endCol = getResources().getString(R.string.end_time);
                    tableHead.setPhrase(new Phrase(endCol, companyFont));
                    dataTable.addCell(tableHead);
                    String durCol = getResources().getString(R.string.duration);
                    tableHead.setPhrase(new Phrase(durCol, companyFont));
                    dataTable.addCell(tableHead);
                    String descCol = getResources().getString(R.string.description);
                    tableHead.setPhrase(new Phrase(descCol, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setBackgroundColor(null);

                    int totalHours = 0, totalMins = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String mark = "" + mc.get("description");
                        long dateStart = Long.parseLong("" + mc.get("dateStart"));
                        long dateEnd = Long.parseLong("" + mc.get("dateEnd"));
                        String name = "" + mc.get("clientName");
                        int allDay = Integer.parseInt("" + mc.get("isAllDay"));
                        String dateS = AppUtils.formatWeekdayDate(dateStart);
                        tableHead.setPhrase(new Phrase(dateS, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(name, companyFont));
                        dataTable.addCell(tableHead);
                        // isAllDay must be an integer. 0 means a timed entry with clock times. Any
                        // other value is treated as all-day, with dates in the start and end
                        // columns and a day count for duration.
                        if (allDay == 0) {
                            String startS = AppUtils.formatTime(dateStart);
                            tableHead.setPhrase(new Phrase(startS, companyFont));
                        } else {
                            String startS = AppUtils.formatMediumDateAlt(dateStart);
                            tableHead.setPhrase(new Phrase(startS, companyFont));
                        }
                        dataTable.addCell(tableHead);
                        if (allDay == 0) {
                            String startDate = AppUtils.formatMediumDateAlt(dateStart);
                            String endDate = AppUtils.formatMediumDateAlt(dateEnd);
                            // Entries that end on the same calendar day show only the end time.
                            // Entries that run into another day show month, day and time, so the
                            // later day is visible.
                            if (startDate.equals(endDate)) {
                                String endS = AppUtils.formatTime(dateEnd);
                                tableHead.setPhrase(new Phrase(endS, companyFont));
                            } else {
                                String endS = AppUtils.formatMonthDayTime(dateEnd);
                                tableHead.setPhrase(new Phrase(endS, companyFont));
                            }
                        } else {
                            String endS = AppUtils.formatMediumDateAlt(dateEnd);
                            tableHead.setPhrase(new Phrase(endS, companyFont));
                        }
                        dataTable.addCell(tableHead);
                        String minutes;
                        if (allDay == 0) {
                            // Timed entries are epoch milliseconds, turned into whole seconds.
                            // Leftover seconds are dropped. For example, 09:00 to 10:45 is 6300 s,
                            // which is 1 h and 45 m, shown as "1h 45m". A two-hour entry shows
                            // "2h". Under one minute leaves the cell empty. Under one hour starts
                            // with a space, as in " 45m".
                            long duration = (dateEnd - dateStart) / 1000;
                            int hLong = (int) (duration / 3600);
                            int mLong = (int) ((duration % 3600) / 60);
                            minutes = "";
                            if (hLong > 0) {
                                minutes += hLong + "h";
                            }
                            if (mLong > 0) {
                                minutes += " " + mLong + "m";
                            }
                            totalHours += hLong;
                            totalMins += mLong;
                        } else {
                            // All-day entries count whole days, both ends included
                            Calendar startCal = Calendar.getInstance();
                            startCal.setTimeInMillis(dateStart);
                            startCal.set(Calendar.HOUR_OF_DAY, 0);
                            startCal.set(Calendar.MINUTE, 0);
                            startCal.set(Calendar.SECOND, 0);
                            startCal.set(Calendar.MILLISECOND, 0);
                            // The end calendar is a clone of the start one, so it keeps the same
                            // time zone and calendar system. Only its time is then replaced by
                            // dateEnd and cut back to midnight.
                            Calendar endCal = (Calendar) startCal.clone();
                            endCal.setTimeInMillis(dateEnd);
                            endCal.set(Calendar.HOUR_OF_DAY, 0);
                            endCal.set(Calendar.MINUTE, 0);
                            endCal.set(Calendar.SECOND, 0);
                            endCal.set(Calendar.MILLISECOND, 0);
                            int day = 0;
                            // Stepping with Calendar.add instead of dividing the millisecond gap
                            // by 86,400,000 keeps the count right across days that are 23 or 25
                            // hours long in the device time zone. Both calendars sit at midnight,
                            // so the loop counts calendar days between them. If dateEnd is earlier
                            // than dateStart, the loop does not run.
                            while (startCal.getTimeInMillis() < endCal.getTimeInMillis()) {
                                startCal.add(Calendar.DATE, 1);
                                day += 1;
                            }
                            // The extra day makes the range include both ends. Start and end on
                            // the same day gives "1d" and adds 24 hours. An end two days after the
                            // start gives "3d" and adds 72 hours.
                            day += 1;
                            minutes = day + "d";
                            totalHours += day * 24;
                        }
                        tableHead.setPhrase(new Phrase(minutes, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(mark, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    // Minutes from every row are summed on their own and carried into hours only
                    // here. For example, 3h plus rows of 50m, 40m and 40m gives totalMins 130, so
                    // the total reads "5h 10m". All-day rows add only to totalHours, at 24 per
                    // day.
                    int hLong = totalHours + totalMins / 60;
                    int mLong = totalMins % 60;
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    String minutes = hLong + "h " + mLong + "m";
                    tableHead.setPhrase(new Phrase(minutes, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                case 9: { // Payments
                    dataTable = new PdfPTable(6);
                    dataTable.setSpacingBefore(32);
                    String payDateCol = getResources().getString(R.string.payment_date);
                    tableHead.setPhrase(new Phrase(payDateCol, companyFont));
                    dataTable.addCell(tableHead);
                    String clientCol = getResources().getString(R.string.client);
                    tableHead.setPhrase(new Phrase(clientCol, companyFont));
                    dataTable.addCell(tableHead);
                    String invCol = getResources().getString(R.string.invoice) + "#";
                    tableHead.setPhrase(new Phrase(invCol, companyFont));
                    dataTable.addCell(tableHead);
                    String invDateCol = getResources().getString(R.string.invoice_date);
                    tableHead.setPhrase(new Phrase(invDateCol, companyFont));
                    dataTable.addCell(tableHead);
                    String paidCol = getResources().getString(R.string.paid_amount);
                    tableHead.setPhrase(new Phrase(paidCol, companyFont));
                    dataTable.addCell(tableHead);
                    String remarkCol = getResources().getString(R.string.remark);
                    tableHead.setPhrase(new Phrase(remarkCol, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setBackgroundColor(null);

                    double paidSum = 0;
                    for (Map<String, Object> mc : reportRows) {
                        long payDate = Long.parseLong("" + mc.get("payDate"));
                        String desc = "" + mc.get("description");
                        double amount = Double.parseDouble("" + mc.get("amount"));
                        String number = "" + mc.get("invoiceNumber");
                        String prefix = "" + mc.get("prefix");
                        long invDate = Long.parseLong("" + mc.get("invoiceDate"));
                        String clientName = "" + mc.get("clientName");
                        String amountV = new BigDecimal(amount + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        paidSum += amount;
                        String payDateStr = AppUtils.formatWeekdayDate(payDate);
                        tableHead.setPhrase(new Phrase(payDateStr, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(clientName, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(prefix + number, companyFont));
                        dataTable.addCell(tableHead);
                        String invDateStr = AppUtils.formatWeekdayDate(invDate);
                        tableHead.setPhrase(new Phrase(invDateStr, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + amountV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(desc, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    String ps = "" + paidSum;
                    ps = new BigDecimal(ps).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ps, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase("-", totalFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                case 10: { // Profit and loss
                    dataTable = new PdfPTable(6);
                    dataTable.setSpacingBefore(32);
                    String dateCol = getResources().getString(R.string.date);
                    tableHead.setPhrase(new Phrase(dateCol, companyFont));
                    dataTable.addCell(tableHead);
                    String salesCol = getResources().getString(R.string.pre_tax_sales);
                    tableHead.setPhrase(new Phrase(salesCol, companyFont));
                    dataTable.addCell(tableHead);
                    String costCol = getResources().getString(R.string.item_cost);
                    tableHead.setPhrase(new Phrase(costCol, companyFont));
                    dataTable.addCell(tableHead);
                    String expenseCol = getResources().getString(R.string.expense);
                    tableHead.setPhrase(new Phrase(expenseCol, companyFont));
                    dataTable.addCell(tableHead);
                    String taxCol = getResources().getString(R.string.tax);
                    tableHead.setPhrase(new Phrase(taxCol, companyFont));
                    dataTable.addCell(tableHead);
                    String earningCol = getResources().getString(R.string.net_earnings);
                    tableHead.setPhrase(new Phrase(earningCol, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setBackgroundColor(null);

                    double salesSum = 0, costSum = 0, expenseSum = 0, taxSum = 0, earningSum = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String label;
                        if (groupMode == 0) {
                            label = AppUtils.formatMonthYear(Long.parseLong("" + mc.get("date")));
                        } else if (groupMode == 1) {
                            // Quarter labels here have no year, so the same quarter from two years
                            // gives the same label. The sales-by-period table adds the year.
                            label = "Q" + mc.get("quarter");
                        } else {
                            label = "" + mc.get("year");
                        }
                        double total = Double.parseDouble("" + mc.get("total"));
                        double cost = Double.parseDouble("" + mc.get("cost"));
                        double expense = Double.parseDouble("" + mc.get("expense"));
                        double tax = Double.parseDouble("" + mc.get("tax"));
                        double earning = Double.parseDouble("" + mc.get("earning"));
                        String salesV = new BigDecimal(total + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String costV = new BigDecimal(cost + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String expenseV = new BigDecimal(expense + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String taxV = new BigDecimal(tax + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String earningV = new BigDecimal(earning + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        salesSum += total;
                        costSum += cost;
                        expenseSum += expense;
                        taxSum += tax;
                        earningSum += earning;
                        tableHead.setPhrase(new Phrase(label, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + salesV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + costV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + expenseV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + taxV, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + earningV, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    String ss = "" + salesSum;
                    ss = new BigDecimal(ss).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String cs = "" + costSum;
                    cs = new BigDecimal(cs).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String es = "" + expenseSum;
                    es = new BigDecimal(es).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String ts = "" + taxSum;
                    ts = new BigDecimal(ts).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String ns = "" + earningSum;
                    ns = new BigDecimal(ns).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ss, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + cs, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + es, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ts, companyFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ns, companyFont));
                    dataTable.addCell(tableHead);
                    break;
                }
                // Any report type other than 0 to 10 has no data table. The table with the
                // generation date and company name is added a second time.
                default: dataTable = genTable; break;
            }
            // Closing the document finishes the file. Until then it is not a complete PDF that
            // PdfReader could open.
            document.add(dataTable);
            document.close();

            // The page count comes from reading the finished file back. That is why it runs only
            // after document.close(). pageCount is left unchanged whenever this method returns
            // null.
            PdfReader pdfReader = new PdfReader(file.getPath());
            pageCount = pdfReader.getNumberOfPages();
            return file.getPath();
        } catch (Exception e) {
            // Every failure ends up here: file access, PDF writing, parsing a row value, or
            // division by a zero grandTotal. The partly written file may remain on disk.
            e.printStackTrace();
        }
        return null;
    }

}
