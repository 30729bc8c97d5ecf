package com.elnovel.invoice.ui.report;

import android.support.v4.media.b_2;
import android.view.View;
import android.widget.TextView;

import base.BaseActivity;
import app.callback.DismissListener;
import app.invoice.draw.CommonUtils;
import date.DateUtils;
import util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.RoundItemView;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.biff.JxlWriteException;

import org.bouncycastle.jce.provider.a_2;

/**
 * Report screen that turns the loaded rows of one report type into an Excel sheet. Column sets and
 * row keys depend on fileName, and period labels depend on chartType.
 */
public class ReportDataActivity extends BaseActivity implements View.OnClickListener, DismissListener {

    /**
     * Each map is one report row, read by the keys of the active report type. Rows are written in
     * list order, and an empty list still gets a header row and a totals row.
     */
    public ArrayList<Map<String, Object>> reportRows;

    public WheelView wheel_month;
    /**
     * Base folder for exports. "/Files" is appended under it, and the sheet is always written as
     * invoice_excel.xls there.
     */
    public String dir;
    public RoundItemView yearItem;

    public TextView titleText, dateText;

    //##########Var decl for export excel#############################################
    public WritableCellFormat format_title = null;//report title cell format
    public WritableCellFormat format_payButton_title = null;//column header cell format
    /**
     * All three formats start as null and are only filled by initExcelFormats, so every Label must
     * be built after that call.
     */
    public WritableCellFormat format_center_cell = null;//data cell format

    //0 = by month, 1 = by quarter, otherwise by year
    public int chartType = 0;

    //sum of all sales, used for the percentage column
    public double grandTotal = 0;

    //selected report type
    public int fileName = 0;

    /**
     * Writes the rows of the selected report into an Excel workbook and returns the file path.
     */
    public final String exportToExcel() throws IOException, JxlWriteException {
        // This must run first: every header, data and total cell below takes one of the format
        // fields, and those stay null until it runs.
        initExcelFormats();

        ArrayList<String> titleCells = new ArrayList<>();

        // The folder is created on demand. mkdirs also builds any missing parents, and its result
        // is not checked, so a failure here only surfaces when the file is created.
        String staPath = a_2.k(new StringBuilder(), this.dir, "/Files");
        File file = new File(staPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File resultExcel = new File(file, "invoice_excel.xls");
        // The file name is fixed, so each export replaces the previous one. The old file is
        // deleted so the workbook starts empty.
        if (resultExcel.exists()) {
            resultExcel.delete();
        }

        // Throws IOException if the folder could not be made or is not writable, and that aborts
        // the whole export.
        resultExcel.createNewFile();
        // Sheet layout in every case: row 0 holds the merged title, row 1 the column headers, data
        // rows start at row 2, and the totals row follows.
        WritableWorkbook book = Workbook.createWorkbook(resultExcel);
        WritableSheet ws;

        // Handled report types are 0 to 4 and 6 to 10. Any other value, 5 included, falls to
        // default: no sheet is filled, but the path is still returned.
        switch (fileName){
            case 0:{
                titleCells.add(getResources().getString(R.string.date));
                titleCells.add(getResources().getString(R.string.sales));
                titleCells.add(getResources().getString(R.string.paid_amount));
                titleCells.add(getResources().getString(R.string.owed_amount));
                titleCells.add(getResources().getString(R.string.tax));
                //get current sheet
                ws = a_2.o(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                a_2.r(titleText, builder, "(");
                String titleReport = a_2.g(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                // jxl row heights are in twentieths of a point, so 450 makes the title row 22.5 pt
                // tall.
                ws.setRowView(0, 450);

                // The loop counter is advanced only by the update expression, not in the body, so
                // the header cell for column i is written once per pass.
                for (int i = 0; i < titleCells.size(); i = a_2.d(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                // m keeps the index of the last row written. The totals row goes at m + 3,
                // directly under it. With no rows, m stays 0 and totals land in row 3, leaving row
                // 2 empty.
                int m = 0;

                double page_total = 0;
                double page_paid = 0;
                double page_balance = 0;
                double total_tax = 0;

                for (Map<String, Object> object : reportRows) {
                    // indexOf picks the output row from the list position, giving sheet row index
                    // + 2. Maps that compare equal share the index of the first match.
                    m = reportRows.indexOf(object);

                    String label;
                    if (chartType == 0) {
                        // chartType 0 needs a millisecond timestamp under "date". A missing key
                        // becomes the text "null" here, and parseLong then throws
                        // NumberFormatException.
                        label = DateUtils.formatMonthYear(Long.parseLong("" + object.get("date")));
                    } else if (chartType == 1) {
                        label = b_2.u("Q").append(object.get("quarter")).append(" ").append(object.get("year")).toString();
                    } else {
                        label = CommonUtils.getString(object, "year", new StringBuilder(), "");
                    }
                    double t = CommonUtils.getDouble(object, "total", new StringBuilder(), "");
                    double p = CommonUtils.getDouble(object, "balance", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.getDouble(object, "tax", new StringBuilder(), "");

                    // Paid is not stored and is derived from the remaining balance: total 120 with
                    // balance 45 gives paid 75. The totals row sums these derived values.
                    double paid = t - p;
                    page_balance += p;
                    total_tax += tx;
                    page_total += t;
                    page_paid += paid;

                    ws.addCell(new Label(0, m + 2, label, format_center_cell));
                    String addRecord = a_2.j(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(1, m + 2, addRecord, format_center_cell));
                    String paidA = a_2.j(new StringBuilder(), MyApplication.currencySymbol, paid);
                    ws.addCell(new Label(2, m + 2, paidA, format_center_cell));
                    String balanceText = a_2.j(new StringBuilder(), MyApplication.currencySymbol, p);
                    ws.addCell(new Label(3, m + 2, balanceText, format_center_cell));
                    String descriptA = a_2.j(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(4, m + 2, descriptA, format_center_cell));
                }

                // The totals row uses the same columns as the data rows, so the header list, the
                // per-row cells and this row must stay aligned when a column is added.
                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                String gtotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(1, m + 3, gtotal, format_center_cell));
                String gPaid = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_paid);
                ws.addCell(new Label(2, m + 3, gPaid, format_center_cell));
                String gdue = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_balance);
                ws.addCell(new Label(3, m + 3, gdue, format_center_cell));
                String gTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                a_2.A(ws, new Label(4, m + 3, gTax, format_center_cell), book);
                break;
            }

            case 1:{

                titleCells.add(getResources().getString(R.string.client));
                titleCells.add(getResources().getString(R.string.sales));
                titleCells.add(getResources().getString(R.string.percentage));
                titleCells.add(getResources().getString(R.string.paid_amount));
                titleCells.add(getResources().getString(R.string.owed_amount));
                titleCells.add(getResources().getString(R.string.tax));
                //get current sheet
                ws = a_2.o(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                a_2.r(titleText, builder, "(");
                String titleReport = a_2.g(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = a_2.d(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                int m = 0;

                double page_total = 0;
                double page_paid = 0;
                double page_balance = 0;
                double total_tax = 0;

                for (Map<String, Object> object : reportRows) {
                    m = reportRows.indexOf(object);
                    String model = CommonUtils.getString(object, "name", new StringBuilder(), "");
                    double t = CommonUtils.getDouble(object, "total", new StringBuilder(), "");
                    double b = CommonUtils.getDouble(object, "balance", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.getDouble(object, "tax", new StringBuilder(), "");
                    //get percent
                    BigDecimal x = new BigDecimal(100 * t + "");
                    // The divisor is the grandTotal field, not the sum of these rows, so it must
                    // be set before export. If it is 0, divide throws ArithmeticException and the
                    // export stops.
                    BigDecimal y = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), grandTotal, ""));
                    // 4 is BigDecimal.ROUND_HALF_UP.
                    int round = 4;
                    // Share of the grand total in percent, to 2 decimals and rounded half up. For
                    // example, total 1 of 3 gives 100 / 3 = 33.33, total 2 of 3 gives 66.67, and
                    // total 25 of 80 gives 31.25.
                    double percent = (x.divide(y,2,round)).doubleValue();

                    double paid = t - b;
                    page_paid += paid;
                    page_balance += b;
                    total_tax += tx;
                    page_total += t;

                    ws.addCell(new Label(0,m + 2  , model, format_center_cell));

                    String dateTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(1, m + 2, dateTotal, format_center_cell));
                    ws.addCell(new Label(2, m + 2, AppUtils.concatDouble(percent,"%"), format_center_cell));
                    String paidTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, paid);
                    ws.addCell(new Label(3, m + 2, paidTotal, format_center_cell));
                    String balanceTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, b);
                    ws.addCell(new Label(4, m + 2, balanceTotal, format_center_cell));
                    String descripTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(5, m + 2, descripTax, format_center_cell));
                }

                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                String gTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(1, m + 3, gTotal, format_center_cell));
                String gPT = a_2.k(new StringBuilder(), MyApplication.currencySymbol, "100%");
                ws.addCell(new Label(2, m + 3, gPT, format_center_cell));
                String gPaid = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_paid);
                ws.addCell(new Label(3, m + 3, gPaid, format_center_cell));
                String gBalance = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_balance);
                ws.addCell(new Label(4, m + 3, gBalance, format_center_cell));
                String gTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                a_2.A(ws, new Label(5, m + 3, gTax, format_center_cell), book);
                break;
            }

            case 2:{

                titleCells.add(getResources().getString(R.string.item));
                titleCells.add(getResources().getString(R.string.sales));
                titleCells.add(getResources().getString(R.string.percentage));
                titleCells.add(getResources().getString(R.string.unit_type));
                titleCells.add(getResources().getString(R.string.quantity));
                titleCells.add(getResources().getString(R.string.avg_price));
                titleCells.add(getResources().getString(R.string.tax));
                //get current sheet
                ws = a_2.o(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                a_2.r(titleText, builder, "(");
                String titleReport = a_2.g(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = a_2.d(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                double average = 0;
                double page_total = 0;
                double units = 0;
                double tax = 0;

                for (Map<String, Object> object : reportRows) {
                    String model = CommonUtils.getString(object, "name", new StringBuilder(), "");
                    double t = CommonUtils.getDouble(object, "total", new StringBuilder(), "");
                    //qnty
                    double qnty = CommonUtils.getDouble(object, "quantity", new StringBuilder(), "");
                    //Avg price
                    double avg_p = CommonUtils.getDouble(object, "avg_price", new StringBuilder(), "");
                    //unitType
                    String type = CommonUtils.getString(object, "unitType", new StringBuilder(), "");
                    //tax
                    double t_tax = CommonUtils.getDouble(object, "tax", new StringBuilder(), "");

                    //get percent
                    BigDecimal x1 = new BigDecimal(100 * t + "");
                    // Same percentage rule as the client report: grandTotal must be non-zero, and
                    // the result has 2 decimals, rounded half up.
                    BigDecimal y1 = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), grandTotal, ""));
                    int round = 4;
                    double percent = (x1.divide(y1,2,round)).doubleValue();

                    tax += t_tax;
                    units += qnty;
                    average += avg_p;
                    page_total += t;

                    ws.addCell(new Label(0,2  , model, format_center_cell));

                    String dateText = CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(1, 2, dateText, format_center_cell));
                    ws.addCell(new Label(2, 2, AppUtils.concatDouble(percent,"%"), format_center_cell));
                    ws.addCell(new Label(3, 2, type, format_center_cell));
                    ws.addCell(new Label(4, 2, AppUtils.concatDouble(qnty, ""), format_center_cell));
                    String avg = a_2.j(new StringBuilder(), MyApplication.currencySymbol, avg_p);
                    ws.addCell(new Label(5, 2, avg, format_center_cell));
                    String descripTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, t_tax);
                    ws.addCell(new Label(6, 2, descripTax, format_center_cell));

                }

                ws.addCell(new Label(0, 3, getResources().getString(R.string.total), format_center_cell));
                String staLabel = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(1, 3, staLabel, format_center_cell));
                ws.addCell(new Label(2, 3, a_2.k(new StringBuilder(), MyApplication.currencySymbol, "100%"), format_center_cell));
                ws.addCell(new Label(3, 3, "-", format_center_cell));
                ws.addCell(new Label(4, 3, AppUtils.concatDouble(units, ""), format_center_cell));
                String aver = a_2.j(new StringBuilder(), MyApplication.currencySymbol, average);

                ws.addCell(new Label(5, 3, aver, format_center_cell));
                String taxA = a_2.j(new StringBuilder(), MyApplication.currencySymbol, tax);
                a_2.A(ws, new Label(6, 3, taxA, format_center_cell), book);
                break;
            }

            case 3 :{
                titleCells.add(getResources().getString(R.string.invoice_date));
                titleCells.add(getResources().getString(R.string.invoice) + "#");
                titleCells.add(getResources().getString(R.string.client));
                titleCells.add(getResources().getString(R.string.sales));
                titleCells.add(getResources().getString(R.string.paid_amount));
                titleCells.add(getResources().getString(R.string.owed_amount));
                titleCells.add(getResources().getString(R.string.tax));
                //get current sheet
                ws = a_2.o(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                a_2.r(titleText, builder, "(");
                String titleReport = a_2.g(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = a_2.d(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                int m = 0;

                double page_total = 0;
                double page_paid = 0;
                double page_balance = 0;
                double total_tax = 0;

                for (Map<String, Object> object : reportRows) {
                    // Row position comes from the list index, as in the period report, so totals
                    // sit just under the last invoice row.
                    m = reportRows.indexOf(object);
                    String prefix = CommonUtils.getString(object, "prefix", new StringBuilder(), "");
                    String invoiceNumber = CommonUtils.getString(object, "invoiceNumber", new StringBuilder(), "");
                    String model = CommonUtils.getString(object, "clientName", new StringBuilder(), "");
                    // invoiceDate is a millisecond timestamp, shown below as a weekday date.
                    long d = CommonUtils.getLong(object, "invoiceDate", new StringBuilder(), "");

                    double t = CommonUtils.getDouble(object, "total", new StringBuilder(), "");
                    double b = CommonUtils.getDouble(object, "balance", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.getDouble(object, "tax", new StringBuilder(), "");

                    double paid = t - b;
                    total_tax += tx;
                    page_total += t;
                    page_paid += paid;
                    page_balance += b;


                    ws.addCell(new Label(0, m + 2, DateUtils.formatWeekdayDate(d), format_center_cell));
                    // The invoice column shows prefix and number joined, so both keys are read
                    // even though only one cell is written.
                    ws.addCell(new Label(1, m + 2  , CommonUtils.concat(prefix, invoiceNumber), format_center_cell));
                    ws.addCell(new Label(2, m + 2  , model, format_center_cell));

                    String dateTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(3, m + 2, dateTotal, format_center_cell));
                    String paidTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, paid);
                    ws.addCell(new Label(4, m + 2, paidTotal, format_center_cell));
                    String balanceTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, b);
                    ws.addCell(new Label(5, m + 2, balanceTotal, format_center_cell));
                    String descripTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(6, m + 2, descripTax, format_center_cell));
                }

                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                ws.addCell(new Label(1, m + 3, "-", format_center_cell));
                ws.addCell(new Label(2, m + 3, "-", format_center_cell));
                String gTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(3, m + 3, gTotal, format_center_cell));
                String gPaid = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_paid);
                ws.addCell(new Label(4, m + 3, gPaid, format_center_cell));
                String gBalance = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_balance);
                ws.addCell(new Label(5, m + 3, gBalance, format_center_cell));
                String gTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                a_2.A(ws, new Label(6, m + 3, gTax, format_center_cell), book);
                break;
            }

            case 4: {
                titleCells.add(getResources().getString(R.string.invoice) + "#");
                titleCells.add(getResources().getString(R.string.sales));
                titleCells.add(getResources().getString(R.string.paid_amount));
                titleCells.add(getResources().getString(R.string.owed_amount));
                titleCells.add(getResources().getString(R.string.tax));
                //get current sheet
                ws = a_2.o(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                a_2.r(titleText, builder, "(");
                String titleReport = a_2.g(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = a_2.d(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                double total_tax = 0;
                double page_total = 0;
                double page_paid = 0;
                double page_balance = 0;

                for (Map<String, Object> object : reportRows) {
                    String prefix = CommonUtils.getString(object, "prefix", new StringBuilder(), "");
                    String invoiceNumber = CommonUtils.getString(object, "invoiceNumber", new StringBuilder(), "");
                    Objects.toString(object.get("clientName"));
                    long d = CommonUtils.getLong(object, "invoiceDate", new StringBuilder(), "");

                    double t = CommonUtils.getDouble(object, "total", new StringBuilder(), "");
                    double b = CommonUtils.getDouble(object, "balance", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.getDouble(object, "tax", new StringBuilder(), "");

                    double paid = t - b;
                    total_tax += tx;
                    page_total += t;
                    page_paid += paid;
                    page_balance += b;


                    ws.addCell(new Label(0, 2, DateUtils.formatWeekdayDate(d), format_center_cell));
                    ws.addCell(new Label(1, 2  , CommonUtils.concat(prefix, invoiceNumber), format_center_cell));

                    String dateTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(2, 2, dateTotal, format_center_cell));
                    String paidTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, paid);
                    ws.addCell(new Label(3, 2, paidTotal, format_center_cell));
                    String balanceTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, b);
                    ws.addCell(new Label(4, 2, balanceTotal, format_center_cell));
                    String descripTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(5, 2, descripTax, format_center_cell));
                }
                ws.addCell(new Label(0, 3, getResources().getString(R.string.total), format_center_cell));
                ws.addCell(new Label(1, 3, "-", format_center_cell));
                String gTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(2, 3, gTotal, format_center_cell));
                String gPaid = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_paid);
                ws.addCell(new Label(3, 3, gPaid, format_center_cell));
                String gBalance = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_balance);
                ws.addCell(new Label(4, 3, gBalance, format_center_cell));
                String gTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                a_2.A(ws, new Label(5, 3, gTax, format_center_cell), book);
            break;
        }

            case 6:{
                titleCells.add(getResources().getString(R.string.category));
                titleCells.add(getResources().getString(R.string.expense_qty));
                titleCells.add(getResources().getString(R.string.total_amount));
                titleCells.add(getResources().getString(R.string.tax));
                //get current sheet
                ws = a_2.o(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                a_2.r(titleText, builder, "(");
                String titleReport = a_2.g(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = a_2.d(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }
                // Integer running count for the quantity total. The money columns use double
                // instead.
                int qnty = 0;
                double page_total = 0;
                double total_tax = 0;

                for (Map<String, Object> object : reportRows) {
                    String model = CommonUtils.getString(object, "cate_name", new StringBuilder(), "");
                    double t = CommonUtils.getDouble(object, "total", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.getDouble(object, "total_tax", new StringBuilder(), "");

                    // Expense counts are whole numbers and are summed as int into qnty for the
                    // totals row.
                    int q = CommonUtils.getInt(object, "count", new StringBuilder(), "");


                    total_tax +=tx;
                    page_total += t;


                    ws.addCell(new Label(0, 2  , model, format_center_cell));

                    ws.addCell(new Label(1, 2, "" + q, format_center_cell));
                    String dateTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(2, 2, dateTotal, format_center_cell));
                    String descripTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(3, 2, descripTax, format_center_cell));
                    qnty +=q;
                }
                ws.addCell(new Label(0, 3, getResources().getString(R.string.total), format_center_cell));
                ws.addCell(new Label(1, 3, "" + qnty, format_center_cell));
                String gTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(2, 3, gTotal, format_center_cell));
                String gTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                a_2.A(ws, new Label(3, 3, gTax, format_center_cell), book);
                break;
            }

        case 7: {
            titleCells.add(getResources().getString(R.string.expense_date));
            titleCells.add(getResources().getString(R.string.vendor));
            titleCells.add(getResources().getString(R.string.category));
            titleCells.add(getResources().getString(R.string.amount));
            titleCells.add(getResources().getString(R.string.tax));
            titleCells.add(getResources().getString(R.string.description));
            //get current sheet
            ws = a_2.o(titleText, book, 0);
            //merge title cells
            ws.mergeCells(0, 0, titleCells.size() - 1, 0);

            StringBuilder builder = new StringBuilder();
            a_2.r(titleText, builder, "(");
            String titleReport = a_2.g(dateText, builder, ")");

            ws.addCell(new Label(0, 0, titleReport, format_title));

            ws.setRowView(0, 450);

            for (int i = 0; i < titleCells.size(); i = a_2.d(titleCells.get(i), 10, ws, i, i, 1)) {
                ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
            }

            double page_total = 0;
            double total_tax = 0;

            for (Map<String, Object> object : reportRows) {
                String model = CommonUtils.getString(object, "name", new StringBuilder(), "");
                double t = CommonUtils.getDouble(object, "amount", new StringBuilder(), "");
                String cat_name = CommonUtils.getString(object, "cate_name", new StringBuilder(), "");
                String note = CommonUtils.getString(object, "description", new StringBuilder(), "");
                //date
                long date = CommonUtils.getLong(object, "date", new StringBuilder(), "");
                //tax
                double tx = CommonUtils.getDouble(object, "tax", new StringBuilder(), "");


                page_total += t;
                total_tax +=tx;


                ws.addCell(new Label(0,2, DateUtils.formatWeekdayDate(date), format_center_cell));

                ws.addCell(new Label(1, 2, model, format_center_cell));
                ws.addCell(new Label(2, 2, cat_name, format_center_cell));
                String dateTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, t);
                ws.addCell(new Label(3, 2, dateTotal, format_center_cell));
                String descripTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, tx);
                ws.addCell(new Label(4, 2, descripTax, format_center_cell));
                ws.addCell(new Label(5, 2, note, format_center_cell));
                }

            ws.addCell(new Label(0, 3, getResources().getString(R.string.total), format_center_cell));
            ws.addCell(new Label(1, 3, "-", format_center_cell));
            ws.addCell(new Label(2, 3, "-", format_center_cell));
            String gTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_total);
            ws.addCell(new Label(3, 3, gTotal, format_center_cell));
            String gTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, total_tax);
            ws.addCell(new Label(4, 3, gTax, format_center_cell));
            a_2.A(ws, new Label(5, 3, "-", format_center_cell), book);
            break;
        }

            case 8:{
                titleCells.add(getResources().getString(R.string.time_entry_date));
                titleCells.add(getResources().getString(R.string.client));
                titleCells.add(getResources().getString(R.string.start_time));
                titleCells.add(getResources().getString(R.string.end_time));
                titleCells.add(getResources().getString(R.string.duration));
                titleCells.add(getResources().getString(R.string.description));
                //get current sheet
                ws = a_2.o(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                a_2.r(titleText, builder, "(");
                String titleReport = a_2.g(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = a_2.d(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                // Timed entries add their hours and minutes separately. Minutes are carried into
                // hours only once, after the loop.
                int min = 0;
                int hours = 0;

                for (Map<String, Object> object : reportRows) {
                    String note = CommonUtils.getString(object, "description", new StringBuilder(), "");

                    //date
                    long dateStar = CommonUtils.getLong(object, "dateStart", new StringBuilder(), "");
                    long dateEnd = CommonUtils.getLong(object, "dateEnd", new StringBuilder(), "");

                    String client = CommonUtils.getString(object, "clientName", new StringBuilder(), "");

                    // 0 marks a timed entry. Any other value is treated as all-day and shown with
                    // dates instead of clock times.
                    int is_allDay = CommonUtils.getInt(object, "isAllDay", new StringBuilder(), "");

                    //format date Date
                    ws.addCell(new Label(0,2, DateUtils.formatWeekdayDate(dateStar), format_center_cell));

                    ws.addCell(new Label(1, 2, client, format_center_cell));
                    // Timed entries show the start clock time. All-day entries show only the start
                    // date.
                    if(is_allDay == 0){
                        ws.addCell(new Label(2, 2, DateUtils.formatTime(dateStar), format_center_cell));

                    }else {
                        ws.addCell(new Label(2, 2, DateUtils.formatMediumDateAlt(dateStar), format_center_cell));
                    }

                    // For timed entries, the end date is shown only when it differs from the start
                    // date.
                    if(is_allDay == 0){
                        //If started and ended on the same day
                        if(DateUtils.formatMediumDateAlt(dateStar).equals(DateUtils.formatMediumDateAlt(dateEnd))){
                            //format end time
                            ws.addCell(new Label(3, 2, DateUtils.formatTime(dateEnd), format_center_cell));
                        }else{
                            // The end falls on a later day, so month and day are shown with the
                            // time to keep the span readable.
                            ws.addCell(new Label(3, 2, DateUtils.formatMonthDayTime(dateEnd), format_center_cell));
                        }
                    }else {
                        ws.addCell(new Label(3, 2, DateUtils.formatMediumDateAlt(dateEnd), format_center_cell));
                    }
                    //duration
                    if(is_allDay == 0){
                        // Whole seconds between start and end. Leftover milliseconds are dropped.
                        long seconds = (dateEnd - dateStar) / 1000;
                        // Example: 11140 s gives hour 3 and minute 5. The remaining 40 seconds are
                        // not shown and not totalled.
                        int hour = (int) (seconds / 3600);
                        // Minutes within the hour, always 0 to 59 for a non-negative span.
                        int minute = (int) ((seconds % 3600) / 60);
                        String durFormat;
                        // Zero parts are left out. 45 minutes prints as " 45m" with a leading
                        // space, and a span under a minute prints an empty cell.
                        if (hour > 0) {
                            durFormat = hour + "h";
                        } else {
                            durFormat = "";
                        }
                        if (minute > 0) {
                            durFormat = durFormat + " " + minute + "m";
                        }
                        // Hour and minute parts are summed separately. Minutes above 59 are
                        // normalised after the loop.
                        hours += hour;
                        min += minute;
                        ws.addCell(new Label(4, 2, durFormat, format_center_cell));
                    }else {
                        // All-day spans are counted in calendar days, from midnight to midnight in
                        // the default time zone.
                        Calendar cal_start = Calendar.getInstance();
                        cal_start.setTimeInMillis(dateStar);
                        int days = 0;
                        cal_start.set(Calendar.HOUR_OF_DAY, 0);
                        cal_start.set(Calendar.MINUTE, 0);
                        cal_start.set(Calendar.SECOND, 0);
                        cal_start.set(Calendar.MILLISECOND, 0);

                        // Cloning keeps the same time zone and calendar settings for the end date,
                        // so both dates truncate to the same local midnight.
                        Calendar cal_end = (Calendar) cal_start.clone();
                        cal_end.setTimeInMillis(dateEnd);
                        cal_end.set(Calendar.HOUR_OF_DAY, 0);
                        cal_end.set(Calendar.MINUTE, 0);
                        cal_end.set(Calendar.SECOND, 0);
                        cal_end.set(Calendar.MILLISECOND, 0);

                        // Stepping with Calendar.add instead of dividing milliseconds keeps the
                        // count right across days that are not 24 hours long, such as
                        // daylight-saving changes. An end before the start gives 0 steps.
                        while (cal_start.getTimeInMillis() < cal_end.getTimeInMillis()) {
                            cal_start.add(Calendar.DAY_OF_MONTH, 1);
                            days++;
                        }

                        //both the first and the last day count
                        days += 1;

                        // The count is inclusive: start and end on the same day give 1d, and
                        // Monday to Wednesday gives 3d.
                        ws.addCell(new Label(4, 2, days + "d", format_center_cell));

                        // Each all-day entry adds 24 hours per counted day to the total. For
                        // example, 3d adds 72h.
                        hours = days * 24 + hours;
                    }
                    ws.addCell(new Label(5, 2, note, format_center_cell));
                }
                // Carry surplus minutes into hours: 50m plus 40m gives min 90, which becomes 1
                // more hour and 30 minutes.
                hours += (min / 60);
                min = min % 60;
                ws.addCell(new Label(0, 3, getResources().getString(R.string.total), format_center_cell));
                ws.addCell(new Label(1, 3, "-", format_center_cell));
                ws.addCell(new Label(2, 3, "-", format_center_cell));
                ws.addCell(new Label(3, 3, "-", format_center_cell));
                // The total is always printed with both parts, even when they are zero, for
                // example "0h 0m".
                String duration  = hours + "h"+" "+min + "m";
                ws.addCell(new Label(4, 3, duration, format_center_cell));
                a_2.A(ws, new Label(5, 3, "-", format_center_cell), book);
                break;
            }

            case 9: {
                titleCells.add(getResources().getString(R.string.payment_date));
                titleCells.add(getResources().getString(R.string.client));
                titleCells.add(getResources().getString(R.string.invoice) + "#");
                titleCells.add(getResources().getString(R.string.invoice_date));
                titleCells.add(getResources().getString(R.string.paid_amount));
                titleCells.add(getResources().getString(R.string.remark));
                //get current sheet
                ws = a_2.o(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                a_2.r(titleText, builder, "(");
                String titleReport = a_2.g(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = a_2.d(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                double page_total = 0;
                for (Map<String, Object> object : reportRows) {

                    //date
                    long dateStar = CommonUtils.getLong(object, "payDate", new StringBuilder(), "");

                    String note = CommonUtils.getString(object, "description", new StringBuilder(), "");

                    double paid = CommonUtils.getDouble(object, "amount", new StringBuilder(), "");

                    String invoiceNumber = CommonUtils.getString(object, "invoiceNumber", new StringBuilder(), "");

                    String prefix = CommonUtils.getString(object, "prefix", new StringBuilder(), "");


                    //Invoice date
                    long date = CommonUtils.getLong(object, "invoiceDate", new StringBuilder(), "");


                    String client = CommonUtils.getString(object, "clientName", new StringBuilder(), "");

                    // The payment report totals only the paid amount. The other columns hold a
                    // dash in the totals row.
                    page_total += paid;


                    //format date Date
                    ws.addCell(new Label(0,2, DateUtils.formatWeekdayDate(dateStar), format_center_cell));

                    ws.addCell(new Label(1, 2, client, format_center_cell));
                    ws.addCell(new Label(2, 2, CommonUtils.concat(prefix,invoiceNumber), format_center_cell));
                    ws.addCell(new Label(3, 2  , DateUtils.formatWeekdayDate(date), format_center_cell));
                    ws.addCell(new Label(4, 2, a_2.j(new StringBuilder(), MyApplication.currencySymbol, paid), format_center_cell));
                    ws.addCell(new Label(5, 2, note, format_center_cell));
                }
                ws.addCell(new Label(0, 3, getResources().getString(R.string.total), format_center_cell));
                ws.addCell(new Label(1, 3, "-", format_center_cell));
                ws.addCell(new Label(2, 3, "-", format_center_cell));
                ws.addCell(new Label(3, 3, "-", format_center_cell));
                String total  =  a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(4, 3, total, format_center_cell));
                a_2.A(ws, new Label(5, 3, "-", format_center_cell), book);
                break;
            }

            case 10:{
                titleCells.add(getResources().getString(R.string.date));
                titleCells.add(getResources().getString(R.string.pre_tax_sales));
                titleCells.add(getResources().getString(R.string.item_cost));
                titleCells.add(getResources().getString(R.string.expense));
                titleCells.add(getResources().getString(R.string.tax));
                titleCells.add(getResources().getString(R.string.net_earnings));
                //get current sheet
                ws = a_2.o(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                a_2.r(titleText, builder, "(");
                String titleReport = a_2.g(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = a_2.d(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                double total_tax = 0, page_NE = 0, page_total = 0, page_cost = 0, page_expense = 0;

                for (Map<String, Object> object : reportRows) {

                    String label;
                    if (chartType == 0) {
                        label = DateUtils.formatMonthYear(Long.parseLong("" + object.get("date")));
                    } else if (chartType == 1) {
                        label = b_2.u("Q").append(object.get("quarter")).toString();
                    } else {
                        label = CommonUtils.getString(object, "year", new StringBuilder(), "");
                    }
                    double t = CommonUtils.getDouble(object, "total", new StringBuilder(), "");
                    //cost
                    double cost = CommonUtils.getDouble(object, "cost", new StringBuilder(), "");
                    //expense
                    double expense = CommonUtils.getDouble(object, "expense", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.getDouble(object, "tax", new StringBuilder(), "");
                    //net earnings
                    double earn = CommonUtils.getDouble(object, "earning", new StringBuilder(), "");


                    page_expense += expense;
                    total_tax += tx;
                    // Net earnings are taken from each row as given and not recomputed from sales,
                    // cost, expense and tax.
                    page_NE += earn;
                    page_total += t;
                    page_cost += cost;


                    //format date Date
                    ws.addCell(new Label(0, 2, label, format_center_cell));
                    //total
                    ws.addCell(new Label(1, 2, a_2.j(new StringBuilder(), MyApplication.currencySymbol, t), format_center_cell));
                    //cost
                    ws.addCell(new Label(2, 2, a_2.j(new StringBuilder(), MyApplication.currencySymbol, cost), format_center_cell));
                    String paidA = a_2.j(new StringBuilder(), MyApplication.currencySymbol, expense);
                    ws.addCell(new Label(3, 2, paidA, format_center_cell));
                    String balanceText = a_2.j(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(4, 2, balanceText, format_center_cell));
                    String descriptA = a_2.j(new StringBuilder(), MyApplication.currencySymbol, earn);
                    ws.addCell(new Label(5, 2, descriptA, format_center_cell));
                }
                ws.addCell(new Label(0, 3, getResources().getString(R.string.total), format_center_cell));
                String total = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(1, 3, total, format_center_cell));
                String localTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_cost);
                ws.addCell(new Label(2, 3, localTotal, format_center_cell));
                String foreignTotal = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_expense);
                ws.addCell(new Label(3, 3, foreignTotal, format_center_cell));
                String gTax = a_2.j(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                ws.addCell(new Label(4, 3, gTax, format_center_cell));
                String TNE = a_2.j(new StringBuilder(), MyApplication.currencySymbol, page_NE);
                a_2.A(ws, new Label(5, 3, TNE, format_center_cell), book);
                break;
            }

            // Unknown report types add no sheet content, and the caller still receives the path of
            // the newly created file.
            default:
                break;
        }

        // The path is returned in every case, including default, so callers cannot tell from it
        // whether any rows were written.
        return resultExcel.getPath();
    }

}
