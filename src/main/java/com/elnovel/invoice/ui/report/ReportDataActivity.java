/*
 * Builds, shows and exports the report screens for invoices, payments, expenses and time entries.
 * onCreate reads the report type, setUpReport adds a chart fragment and a table fragment,
 * loadYearList turns the first and last record dates and the fiscal-year start into tax-year
 * boundaries, and loadReport runs the matching static loader on a single-thread executor. Each
 * loader rebuilds reportRows, and for day-based reports dailyRows, together with grandTotal and
 * maxDailyTotal, then posts message 0 so ReportMessageHandler hands the results to the summary
 * text, chart and table on the main thread. The date dialogs change the range or grouping and
 * rerun a loader the same way. The options menu turns the same rows into an Excel file to share, a
 * PDF to print, or a bundle for a separate PDF export screen.
 */
package com.elnovel.invoice.ui.report;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentTransaction;
import app.invoice.InvoiceDao;
import androidx.fragment.app.FragmentManager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoice.view.RoundItemView;
import com.contrarywind.view.WheelView;

import base.BaseActivity;

import app.adapter.InvoicePrintAdapter;
import app.adapter.YearAdapter;
import app.callback.DismissListener;
import app.callback.ItemsListener;
import app.callback.TotalsListener;
import app.report.ReportChartFragment;
import app.report.ReportTableFragment;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import android.text.TextUtils;
import java.util.Date;
import app.util.AppUtils;
import model.ClientInfo;
import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;
import org.json.JSONObject;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import com.elnovel.invoicepro.a.R;
import java.util.Arrays;
import java.util.List;
import app.wheel.WheelSelectListener;
import app.wheel.ArrayWheelAdapter;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.biff.JxlWriteException;
import androidx.appcompat.app.AlertDialog;
import data.ReportData;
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
import model.CompanyInfo;
import java.io.FileOutputStream;
import java.math.RoundingMode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.WriteException;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;

/**
 * Screen for one report, which can also run inside a tablet host (see host). Most state is kept in
 * public fields shared by the static loaders, which receive the activity as a parameter, and by
 * the UI methods. A loader must finish writing its lists and totals before messageHandler receives
 * message 0, because the handler reads them straight away to refresh the views.
 */
public class ReportDataActivity extends BaseActivity implements View.OnClickListener, DismissListener {

    public static final int REPORT_NONE = 0;
    public WritableFont footFormat = null;
    public WritableFont boldFormat = null;
    public WritableCellFormat boldCellFormat = null;
    public WritableFont font = null;
    /**
     * Report kind, read from the dataType extra in onCreate. Loaders by value: 0
     * buildGroupedReport, 1 loadClientReport, 2 buildReport, 3 loadInvoices, 4 loadClientInvoices,
     * 6 loadCategoryReport, 7 loadDailyReport, 8 buildTimeEntryReport, 9 buildInvoiceReport, 10
     * buildPeriodRows. loadReport, onClick, the dialogs, exportToExcel, generatePdf and the
     * handler all switch on these same numbers, and a value with no case in one of those switches
     * is simply passed over there.
     */
    public int reportType = 0;
    /**
     * Month index 0–11 from the month wheels. Together with selectedYear it gives the month range
     * built when showDateDialog is confirmed in month mode and when showPeriodDialog is confirmed.
     */
    public int selectedMonth = 0;
    /**
     * Calendar year picked in the month-mode year wheel. It is looked up in calendarYears with
     * contains and indexOf, and both compare it as an Integer.
     */
    public int selectedYear = 0;
    /**
     * Index 0–3 of the quarter wheel. showDateDialog counts back from the end of the chosen tax
     * year by 3 × (4 − currentQuarter) months to find where the quarter starts.
     */
    public int currentQuarter = 0;
    /**
     * Tax-year label taken from clientRows for the quarter and year modes of showDateDialog. In
     * year mode 0 stands for all tax years.
     */
    public int lastYear = 0;
    /**
     * Running sum that each loader resets to 0 and then adds to. Message 0 rounds it to 2 places
     * in place, so exports that run later use the rounded value. It holds money, except for type
     * 8, where it counts seconds.
     */
    public double grandTotal = 0;

    /**
     * Bucket size for the tax-year reports and for the labels in the exports: 0 month, 1 quarter,
     * 2 year.
     */
    public int groupMode = 0;
    /**
     * Mode chosen in an open dialog. It is copied to groupMode only when Done is pressed, so
     * Cancel keeps the previous grouping.
     */
    public int pendingGroupType = 0;
    /**
     * Boundary in milliseconds chosen in the tax-year dialog. It is -1 until the dialog or
     * loadReport sets it, and 0 is the sentinel that selects all tax years.
     */
    public long selectedId = -1;
    /**
     * Largest value of a single bucket (a day, month, quarter or year, depending on the loader).
     * The handler passes it to the chart with groupMode.
     */
    public double maxDailyTotal = 0;
    /**
     * Start of the range confirmed in showDateDialog. lastEndTime below is the start of the
     * following period.
     */
    public long lastStartTime = 0;
    public long lastEndTime = 0;
    /**
     * Path returned by generatePdf. It is null when generation threw, and message 1 then shows the
     * no_file toast instead of printing.
     */
    public String pdfPath = null;
    /**
     * Zero-based month in which the tax year starts, parsed by loadYearList from the "start"
     * setting. Without that setting the tax year starts on January 1.
     */
    public int fiscalStartMonth = 0;
    public int fiscalStartDay = 1;
    public TextView yearTab;
    public TextView quarterTab;
    public TextView monthTab;
    public RoundItemView monthItem, quarterItem, yearItem;
    public WheelView monthWheel, quarterWheel, yearWheel, dayWheel, dayWheel2;
    /**
     * Payment journal only: every payment row, while reportRows keeps one row per invoice. Message
     * 0 passes it to the table with refreshPayments.
     */
    public ArrayList<Map<String, Object>> summaryList;
    public TextView titleText;
    public TextView summaryText;
    public TextView dateText;
    public ImageView prevButton, imageView;
    public CircleImageView avatarView;
    /**
     * Built when the activity object is constructed. Android does that on the main thread, so the
     * no-argument Handler constructor attaches it to the main Looper and loaders running on
     * executor can post to it. Message 0 refreshes the views and message 1 prints.
     */
    public ReportMessageHandler messageHandler = new ReportMessageHandler();
    /**
     * Table fragment. It is added hidden in setUpReport and swapped with chartFragment by the
     * tab_1 and tab_2 buttons.
     */
    public ReportTableFragment dataHelper;
    /**
     * Every calendar year, as an Integer, from the year of the first record to the year of the
     * last record or of today. It feeds the month-mode year wheels.
     */
    public ArrayList calendarYears;
    /**
     * Adapter of the tax-year list in showTaxYearDialog. It is created again each time the dialog
     * opens.
     */
    public YearAdapter dataLoader;
    /**
     * Table side of the report, set in onAttachFragment when the ReportTableFragment attaches.
     */
    public TotalsListener formCallback;
    /**
     * Chart side of the report, set in onAttachFragment when the ReportChartFragment attaches.
     */
    public ItemsListener chartAdapter;
    /**
     * clientName and clientId come from the "data" bundle of the intent when reportType is 4, and
     * loadClientInvoices queries by clientId.
     */
    public String clientName, clientId, drabeZa;
    public ReportChartFragment chartFragment;
    public FragmentManager fragmentManager;
    public InvoiceDao database;
    public FragmentTransaction fragmentTransaction;
    /**
     * Rows of the current report as key/value maps. The keys depend on the loader, and the exports
     * and the table read them by the same names. Each loader clears and refills this list only
     * after its whole computation.
     */
    public ArrayList<Map<String, Object>> reportRows;
    /**
     * One entry per day for the day-based reports: time and total, or time, hour and minute for
     * time entries. The chart uses it as the series for types 3, 4, 7, 8 and 9.
     */
    public ArrayList<Map<String, Object>> dailyRows;
    /**
     * In buildReport, the distinct item keys (idStr) in first-seen order, which fix the row order
     * of the sales-by-item report.
     */
    public ArrayList<String> invoiceIds;
    /**
     * Tax-year labels as Integers, in the same order as boundaries: clientRows.get(i) is the year
     * of boundaries.get(i). showDateDialog relies on this by indexing boundaries with
     * clientRows.indexOf(lastYear).
     */
    public ArrayList clientRows;
    /**
     * Page count of the last generated PDF, read back with PdfReader and passed to
     * InvoicePrintAdapter.
     */
    public int pageCount;
    /**
     * First record date, and endTime below the last one, as returned by the database queries in
     * loadYearList. If no first date is found (0), loadYearList uses endTime.
     */
    public long startTime;
    public long endTime;
    /**
     * Single-thread executor created in setUpReport. Every loader and the PDF generation run on it
     * one at a time, in the order they were submitted.
     */
    public ExecutorService executor;
    /**
     * Last millisecond of each tax year, in ascending order, followed by a trailing 0L. Index size
     * − 2 is the latest tax year, and size − 1 (the 0L) makes the grouped loaders cover all tax
     * years.
     */
    public ArrayList<Long> boundaries;
    /**
     * Storage directory from AppUtils.getStorageDirPath. Exports go to its Files folder and client
     * photos are read from Image/crop.
     */
    public String basePath;

    /**
     * Expense-by-category report (type 6). It reads the expenses of the range once, then sums
     * amount, tax and count per category, with categories in the order they first appear.
     * grandTotal becomes the sum of all amounts.
     */
    public static void loadCategoryReport(ReportDataActivity activity, long start, long end) {
        ArrayList categoryIds = new ArrayList();
        ArrayList entries = new ArrayList();
        // A single query covers the whole range. The grouping below happens in memory by comparing
        // category ids as text.
        Cursor cursor = activity.database.queryExpensesBetween(MyApplication.userId, start, end, MyApplication.companyId);
        while (cursor.moveToNext()) {
            double amount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
            String categoryName = cursor.getString(cursor.getColumnIndex("c_name"));
            int categoryIcon = cursor.getInt(cursor.getColumnIndex("c_icon"));
            String categoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
            double tax = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
            // categoryIds keeps first-seen order without duplicates, and that order becomes the
            // row order of the report.
            if (!categoryIds.contains(categoryId)) {
                categoryIds.add(categoryId);
            }
            Log.e("cate date>>>>>", (new StringBuilder()).append(categoryName).append("   ").append(categoryIcon).toString());
            // Each expense becomes a raw map. Its values are turned back into numbers through
            // their text form in the grouping loop below.
            HashMap entry = new HashMap();
            entry.put("amount", Double.valueOf(amount));
            entry.put("cate_name", categoryName);
            entry.put("cate_icon", Integer.valueOf(categoryIcon));
            entry.put("cate_id", categoryId);
            entry.put("tax", Double.valueOf(tax));
            entries.add(entry);
        }

        cursor.close();
        // categoryTotal is declared outside the loop and reset at the end of each pass, while
        // categoryTax and count are reset at the start of each pass. Every category therefore
        // starts from zero.
        double categoryTotal = 0.0D;
        activity.grandTotal = 0.0D;
        ArrayList rows = new ArrayList();
        // Example: expenses A 10 (tax 1), A 5 (tax 0.5) and B 20 (tax 2) give A total 15, tax 1.5,
        // count 2 and B total 20, tax 2, count 1, with grandTotal 35. The inner loop scans every
        // expense once per category.
        for (Iterator iterator = categoryIds.iterator(); iterator.hasNext(); ) {
            String categoryId = (String) iterator.next();
            double categoryTax = 0.0D;
            String categoryName = "";
            int categoryIcon = 0;
            int count = 0;
            for (Iterator entryIterator = entries.iterator(); entryIterator.hasNext(); ) {
                Map entry = (Map) entryIterator.next();
                // Both sides are compared as text. The stored id is concatenated to "", so a null
                // id in an entry compares as "null".
                if (categoryId.equals((new StringBuilder()).append("").append(entry.get("cate_id")).toString())) {
                    categoryName = (new StringBuilder()).append(entry.get("cate_name")).append("").toString();
                    categoryIcon = Integer.parseInt((new StringBuilder()).append(entry.get("cate_icon")).append("").toString());
                    double amount = Double.parseDouble((new StringBuilder()).append(entry.get("amount")).append("").toString());
                    double tax = Double.parseDouble((new StringBuilder()).append(entry.get("tax")).append("").toString());
                    categoryTotal += amount;
                    categoryTax += tax;
                    count++;
                }
            }
            // Each category total is added as soon as it is complete, so grandTotal equals the sum
            // of every amount in the range.
            activity.grandTotal = activity.grandTotal + categoryTotal;

            HashMap row = new HashMap();
            row.put("cate_name", categoryName);
            row.put("cate_icon", Integer.valueOf(categoryIcon));
            row.put("cate_id", categoryId);
            row.put("total", Double.valueOf(categoryTotal));
            row.put("total_tax", Double.valueOf(categoryTax));
            row.put("count", Integer.valueOf(count));
            row.put("startTime", Long.valueOf(start));
            row.put("endTime", Long.valueOf(end));
            // Each row also carries the query range and the date label shown at the time,
            // alongside its totals.
            row.put("title", activity.dateText.getText().toString());
            rows.add(row);
            categoryTotal = 0.0D;
        }

        // The old rows are replaced only at the end, so reportRows does not change while the
        // queries are still running. clone gives a shallow copy of the list, and the row maps
        // themselves are shared.
        activity.reportRows.clear();
        activity.reportRows.addAll((Collection) rows.clone());
    }

    /**
     * Expense journal (type 7). It runs one query per day, keeps every expense as its own row in
     * reportRows, and adds one total per day to dailyRows, even for days with no expenses, for the
     * chart.
     */
    public static void loadDailyReport(ReportDataActivity activity, long start, long end) {
        ArrayList entries = new ArrayList();
        ArrayList dayTotals = new ArrayList();
        // dayStart is the start of the day being queried. start is advanced to the same value and
        // serves only as the loop counter against end.
        long dayStart = start;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        double dayTotal = 0.0D;
        activity.maxDailyTotal = 0.0D;
        activity.grandTotal = 0.0D;
        // One query per day between start and end
        while (start < end) {
            // Adding a calendar day rather than a fixed 24 hours keeps days aligned with local
            // midnight, so a window can be 23 or 25 hours around a clock change. The last window
            // always spans a full day, even if end falls inside it.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            // The day window runs from dayStart to the next midnight reached by calendar.
            Cursor cursor = activity.database.queryExpensesBetween(MyApplication.userId, dayStart, calendar.getTimeInMillis(), MyApplication.companyId);
            dayTotal = 0.0D;
            while (cursor.moveToNext()) {
                String dataId = cursor.getString(cursor.getColumnIndex("data_id"));
                String itemName = cursor.getString(cursor.getColumnIndex("item_name"));
                String categoryName = cursor.getString(cursor.getColumnIndex("c_name"));
                double amount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
                int categoryIcon = cursor.getInt(cursor.getColumnIndex("c_icon"));
                double tax = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
                String description = cursor.getString(cursor.getColumnIndex("data_description"));
                long date = cursor.getLong(cursor.getColumnIndex("data_date0"));
                String attachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));
                // dayTotal is reset before each day's cursor, so it holds only that day's amounts.
                dayTotal += amount;
                HashMap entry = new HashMap();
                entry.put("data_id", dataId);
                entry.put("name", itemName);
                entry.put("cate_name", categoryName);
                entry.put("amount", Double.valueOf(amount));
                entry.put("cate_icon", Integer.valueOf(categoryIcon));
                entry.put("tax", Double.valueOf(tax));
                entry.put("description", description);
                entry.put("date", Long.valueOf(date));
                entry.put("attachment", attachment);
                entries.add(entry);
            }

            cursor.close();
            // A day entry is added even when the day has no expenses. A 30-day month therefore
            // always yields 30 chart points.
            HashMap dayRow = new HashMap();
            dayRow.put("total", Double.valueOf(dayTotal));
            dayRow.put("time", Long.valueOf(dayStart));
            dayTotals.add(dayRow);
            // maxDailyTotal ends as the largest single-day sum, which the chart uses for its
            // scale.
            activity.maxDailyTotal = Math.max(activity.maxDailyTotal, dayTotal);
            activity.grandTotal = activity.grandTotal + dayTotal;
            dayStart = calendar.getTimeInMillis();
            start = calendar.getTimeInMillis();
        }

        // dailyRows is replaced first and reportRows second, both after all days have been
        // queried.
        activity.dailyRows.clear();
        activity.dailyRows.addAll((Collection) dayTotals.clone());
        activity.reportRows.clear();
        activity.reportRows.addAll((Collection) entries.clone());
    }

    /**
     * Sales-by-client report (type 1). It recomputes each invoice's total and tax from its items
     * and discounts, then sums total, balance and tax per client in the order clients first
     * appear.
     */
    public static void loadClientReport(ReportDataActivity activity, long start, long end) {
        Cursor cursor = activity.database.queryInvoicesByClientBetween(MyApplication.userId, start, end, MyApplication.companyId);
        ArrayList invoiceRows = new ArrayList();
        ArrayList clientIds = new ArrayList();
        while (cursor.moveToNext()) {
            // Columns are read by position, so these indexes must follow the column order of the
            // queryInvoicesByClientBetween query. Reordering that query shifts every value read here.
            String invoiceId = cursor.getString(0);
            // Column 2 is added up below as the client's balance. The exports treat total minus
            // balance as the paid amount.
            double balance = cursor.getDouble(2);
            // Column 3 selects the tax mode: 1 means the item amounts already include tax, 0 means
            // tax is added on top.
            int taxInclusive = cursor.getInt(3);
            String clientName = cursor.getString(10);
            String clientId = cursor.getString(11);
            String photoId = cursor.getString(12);
            int discountCurrencyStyle = cursor.getInt(13);
            int discountStyle = cursor.getInt(14);
            double discountValue = cursor.getDouble(15);
            double subtotal = 0.0D;
            ArrayList itemTaxes = new ArrayList();
            // Items are loaded with one extra query per invoice, so the cost grows with the number
            // of invoices in the range.
            Cursor itemCursor = activity.database.getItemsOfInvoice(invoiceId);
            while (itemCursor.moveToNext()) {
                double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));
                double unitPrice = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
                double taxRate = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
                int itemCurrencyStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
                int itemDiscountStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
                double itemDiscount = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));
                // Currency style 0 means the discount value is a percentage of quantity * price
                BigDecimal itemDiscountAmount;
                // Item discount style 0 subtracts and any other value adds, which is why this
                // branch multiplies by -quantity. The result is rounded to 5 places, then to 2.
                // Example: 2 × 50 with a 10 % discount gives -10.00 here, or +10.00 in the adding
                // branch.
                if (itemDiscountStyle == 0) {
                    if (itemCurrencyStyle == 0) {
                        itemDiscountAmount = ((new BigDecimal((new StringBuilder()).append(-quantity).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(unitPrice).append("").toString()))).multiply(new BigDecimal((new StringBuilder()).append(itemDiscount).append("").toString())).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        // A fixed discount is taken as the amount itself, negated when it is
                        // subtracted.
                        itemDiscountAmount = new BigDecimal((new StringBuilder()).append(-itemDiscount).append("").toString());
                    }
                } else if (itemCurrencyStyle == 0) {
                    itemDiscountAmount = ((new BigDecimal((new StringBuilder()).append(quantity).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(unitPrice).append("").toString()))).multiply(new BigDecimal((new StringBuilder()).append(itemDiscount).append("").toString())).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    itemDiscountAmount = new BigDecimal((new StringBuilder()).append(itemDiscount).append("").toString());
                }
                // Item net = quantity × price + signed discount, rounded to 2 places. Example: 2 ×
                // 50 − 10.00 gives 90.00.
                double itemSummary = (new BigDecimal((new StringBuilder()).append(quantity).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(unitPrice).append("").toString())).add(itemDiscountAmount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // Each item's rate and net amount are kept so that the invoice discount can be
                // shared out between the items before tax is computed.
                HashMap itemTax = new HashMap();
                itemTax.put("rate", Double.valueOf(taxRate));
                itemTax.put("summary", Double.valueOf(itemSummary));
                itemTaxes.add(itemTax);
                subtotal += itemSummary;
            }

            itemCursor.close();
            // After this block discountValue holds the invoice discount as a signed percentage
            BigDecimal discountAmount;
            // The invoice discount follows the same style and currency rules as the item discount.
            // discountAmount is the money value, and discountValue becomes a signed percentage of
            // the subtotal. Example: subtotal 200 with 10 % subtracted gives discountAmount -20.00
            // and discountValue -10.
            if (discountStyle == 0) {
                if (discountCurrencyStyle == 0) {
                    double percent = discountValue;
                    discountAmount = ((new BigDecimal((new StringBuilder()).append(-subtotal).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(percent).append("").toString()))).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    discountValue = -percent;
                } else {
                    // A fixed discount is converted to a percentage of the subtotal so that it can
                    // be shared out between items. Example: 20 off a subtotal of 200 gives amount
                    // -20 and discountValue -10.
                    double fixedDiscount = -discountValue;
                    discountAmount = new BigDecimal((new StringBuilder()).append(fixedDiscount).append("").toString());
                    discountValue = (fixedDiscount * 100D) / subtotal;
                }
            } else if (discountCurrencyStyle == 0) {
                // An adding percentage keeps its positive value, so discountValue is already the
                // signed percentage the tax loop below needs.
                discountAmount = (new BigDecimal((new StringBuilder()).append(subtotal).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(discountValue).append("").toString())).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                discountAmount = new BigDecimal((new StringBuilder()).append(discountValue).append("").toString());
                discountValue = (discountValue * 100D) / subtotal;
            }
            // discountedTotal = item subtotal + signed invoice discount, for example 200 − 20 =
            // 180.
            BigDecimal discountedTotal = (new BigDecimal((new StringBuilder()).append(subtotal).append("").toString())).add(discountAmount);
            double taxTotal = 0.0D;
            for (Iterator iterator = itemTaxes.iterator(); iterator.hasNext(); ) {
                Map itemTax = (Map) iterator.next();
                double rate = ((Double) itemTax.get("rate")).doubleValue();
                double summary = ((Double) itemTax.get("summary")).doubleValue();
                // Each item's share of the invoice discount is its net amount × the signed
                // percentage / 100, rounded to 2 places. Example: 90 × -10 / 100 = -9.00.
                BigDecimal itemDiscountShare = (new BigDecimal((new StringBuilder()).append(summary).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(discountValue).append("").toString())).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal taxBase;
                // Example for tax-inclusive amounts: net 110, share 0 and rate 10 give a base of
                // 110 × 100 / 110 = 100, so the tax is 10.
                if (taxInclusive == 1) {
                    // Tax is included in the amount: extract the net base
                    taxBase = (new BigDecimal((new StringBuilder()).append(summary).append("").toString())).add(itemDiscountShare).multiply(new BigDecimal(100)).divide(new BigDecimal((new StringBuilder()).append("").append(rate + 100D).toString()), 5, BigDecimal.ROUND_HALF_UP);
                } else {
                    // For tax-exclusive amounts the base is the discounted item amount itself.
                    taxBase = (new BigDecimal((new StringBuilder()).append(summary).append("").toString())).add(itemDiscountShare);
                }
                // Tax = rate × base / 100, rounded to 2 places. Example: 20 % of 90 = 18.00.
                double taxAmount = (new BigDecimal((new StringBuilder()).append(rate).append("").toString())).multiply(taxBase).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                itemTax.put("tax_amount", Double.valueOf(taxAmount));
                taxTotal += taxAmount;
            }

            // The per-item taxes were each rounded already. Rounding the double sum once more
            // keeps the stored tax at two decimals.
            double roundedTax = (new BigDecimal((new StringBuilder()).append(taxTotal).append("").toString())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            double total;
            // Tax-exclusive invoices add the tax on top (90 + 18 = 108.00). Tax-inclusive invoices
            // keep the discounted total, because the tax is already inside it.
            if (taxInclusive == 0) {
                total = discountedTotal.add(new BigDecimal((new StringBuilder()).append(roundedTax).append("").toString())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            } else {
                total = discountedTotal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            // The total is rounded through its text form once more before it is stored, so it has
            // at most two decimals.
            total = (new BigDecimal((new StringBuilder()).append(total).append("").toString())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            // One row per invoice, kept only in this method until the per-client grouping below.
            HashMap invoiceRow = new HashMap();
            invoiceRow.put("clientID", clientId);
            invoiceRow.put("clientName", clientName);
            invoiceRow.put("total", Double.valueOf(total));
            invoiceRow.put("balance", Double.valueOf(balance));
            invoiceRow.put("tax", Double.valueOf(roundedTax));
            invoiceRow.put("photoID", photoId);
            invoiceRows.add(invoiceRow);
            // clientIds keeps each client once, in the order its first invoice appears.
            if (!clientIds.contains(clientId)) {
                clientIds.add(clientId);
            }
        }

        cursor.close();
        double clientTotal = 0.0D;
        activity.grandTotal = 0.0D;
        ArrayList rows = new ArrayList();
        // For each client, its invoice totals, balances and taxes are summed. Name and photo id
        // come from the client's last matching invoice.
        for (Iterator iterator = clientIds.iterator(); iterator.hasNext(); ) {
            String clientId = (String) iterator.next();
            double clientBalance = 0.0D;
            double clientTax = 0.0D;
            String name = "";
            String photoId = "";
            for (Iterator rowIterator = invoiceRows.iterator(); rowIterator.hasNext(); ) {
                Map invoiceRow = (Map) rowIterator.next();
                // Client ids are compared as text, so a null stored id compares as "null".
                if (clientId.equals((new StringBuilder()).append("").append(invoiceRow.get("clientID")).toString())) {
                    photoId = (new StringBuilder()).append(invoiceRow.get("photoID")).append("").toString();
                    name = (new StringBuilder()).append(invoiceRow.get("clientName")).append("").toString();
                    double total = Double.parseDouble((new StringBuilder()).append(invoiceRow.get("total")).append("").toString());
                    double balance = Double.parseDouble((new StringBuilder()).append(invoiceRow.get("balance")).append("").toString());
                    double tax = Double.parseDouble((new StringBuilder()).append(invoiceRow.get("tax")).append("").toString());
                    clientTotal += total;
                    clientBalance += balance;
                    clientTax += tax;
                }
            }

            HashMap row = new HashMap();
            row.put("total", Double.valueOf(clientTotal));
            row.put("balance", Double.valueOf(clientBalance));
            row.put("tax", Double.valueOf(clientTax));
            row.put("name", name);
            row.put("photoID", photoId);
            row.put("clientID", clientId);
            row.put("startTime", Long.valueOf(start));
            row.put("endTime", Long.valueOf(end));
            row.put("title", activity.dateText.getText().toString());
            rows.add(row);
            // grandTotal is the sum of all client totals, which the exports use as the base of
            // each client's percentage.
            activity.grandTotal = activity.grandTotal + clientTotal;
            clientTotal = 0.0D;
        }

        activity.reportRows.clear();
        activity.reportRows.addAll((Collection) rows.clone());
    }

    /**
     * Receives the messages that the background tasks send once they have finished filling the
     * shared fields.
     */
    public class ReportMessageHandler extends Handler {
        /**
         * Message 0 shows a freshly loaded report and message 1 prints the PDF made by
         * generatePdf. Both run on the main thread, so the views can be touched here.
         */
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 0:
                    String amountText = (new StringBuilder()).append(grandTotal).append("  ").toString();
                    Log.e("set amount000>>>", amountText);
                    // The rounded value is stored back into grandTotal, so it is also what the
                    // table, the percentages and the exports use afterwards.
                    grandTotal = (new BigDecimal((new StringBuilder()).append(grandTotal).append("").toString())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    if (reportType == 8) {
                        // The total is a duration in seconds
                        int totalSeconds = (int) grandTotal;
                        // Example: 5400 seconds gives 1 hour and 30 minutes and shows "1h30m",
                        // while 7200 shows "2h" because the minutes are 0. Leftover seconds under
                        // a minute are not shown.
                        int hours = totalSeconds / 3600;
                        int minutes = (totalSeconds % 3600) / 60;
                        if (minutes <= 0) {
                            summaryText.setText((new StringBuilder()).append(getResources().getString(com.elnovel.invoicepro.a.R.string.total)).append(": ").append(hours).append("h").toString());
                        } else {
                            summaryText.setText((new StringBuilder()).append(getResources().getString(com.elnovel.invoicepro.a.R.string.total)).append(": ").append(hours).append("h").append(minutes).append("m").toString());
                        }
                    } else {
                        // Money reports show the currency symbol followed by the rounded double,
                        // so 12.5 shows as 12.5, without a trailing zero.
                        StringBuilder builder = (new StringBuilder()).append(getResources().getString(com.elnovel.invoicepro.a.R.string.total)).append(": ").append(MyApplication.currencySymbol);
                        builder.append(grandTotal);
                        summaryText.setText(builder.toString());
                    }
                    // The chart receives its scale and grouping before its data.
                    chartAdapter.setTotalAndGroupType(maxDailyTotal, groupMode);
                    chartAdapter.setSubTotal(grandTotal);
                    // For the day-based types the chart gets both lists: reportRows as the full
                    // data and dailyRows as the series it plots. The other types plot reportRows
                    // directly.
                    if (reportType == 3 || reportType == 4 || reportType == 7 || reportType == 8 || reportType == 9) {
                        chartAdapter.setAllData(reportRows);
                        chartAdapter.showData(reportType, dailyRows);
                    } else {
                        chartAdapter.showData(reportType, reportRows);
                    }
                    // The table receives the grouping, then grandTotal through setTaxRate, then
                    // the rows.
                    formCallback.setGroupType(groupMode);
                    formCallback.setTaxRate(grandTotal);
                    formCallback.refreshTable(reportType, reportRows);
                    // The payment journal also hands every payment to the table, since reportRows
                    // holds only one row per invoice.
                    if (reportType == 9) {
                        formCallback.refreshPayments(summaryList);
                        return;
                    }
                    break;
                case 1:
                    // pdfPath is null when generatePdf threw an exception. In that case only the
                    // no_file toast is shown.
                    if (pdfPath != null) {
                        // The print job uses A4 paper, the page size generatePdf uses, and
                        // InvoicePrintAdapter receives the file path and the page count read back
                        // from the PDF.
                        PrintAttributes.Builder builder = new PrintAttributes.Builder();
                        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                        PrintAttributes printAttributes = builder.build();
                        ((PrintManager) getSystemService("print")).print("Invoice print", new InvoicePrintAdapter(pdfPath, pageCount), printAttributes);
                        return;
                    } else {
                        Toast.makeText(ReportDataActivity.this, getResources().getString(com.elnovel.invoicepro.a.R.string.no_file), Toast.LENGTH_LONG).show();
                        return;
                    }
            }
        }
    }


    /**
     * Sales-by-item report (type 2). It computes each invoice item's total and tax, including its
     * share of the invoice discount, then merges items that have the same idStr across all
     * invoices of the range into one row with summed quantity, total and tax and an average price.
     */
    public static void buildReport(ReportDataActivity dataActivity, long startDate, long endDate) {
        // invoiceIds collects the item keys of this run, so it is emptied first. Otherwise keys
        // from an earlier range would give rows with zero totals.
        dataActivity.invoiceIds.clear();

        ArrayList<Map<String, Object>> listFromDB = new ArrayList<>();
        dataActivity.grandTotal = 0d;
        // Column 0 is read as the invoice id and column 3 as the tax mode, so these positions
        // depend on the column order of queryInvoicesBetween.
        Cursor cursor = dataActivity.database.queryInvoicesBetween(MyApplication.userId, startDate, endDate, MyApplication.companyId);

        while (cursor.moveToNext()) {
            String dataID = cursor.getString(0);

            int tax_style = cursor.getInt(3);
            // The invoice discount is read by column name here. disType holds the currency style
            // (0 = percentage) and discountState the style (0 = subtract).
            int disType = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
            int discountState = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
            double discountMoney = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));

            ArrayList<Map<String, Object>> listForTaxCalculate = new ArrayList<>();
            Cursor tempCursor = dataActivity.database.getItemsOfInvoice(dataID);
            double invoice_item_total = 0d;
            while (tempCursor.moveToNext()) {
                double quantity = tempCursor.getDouble(tempCursor.getColumnIndex("item_quantity"));
                double unitPrice = tempCursor.getDouble(tempCursor.getColumnIndex("item_unit_price"));
                double taxValue = tempCursor.getDouble(tempCursor.getColumnIndex("item_tax_rate"));
                // data_type picks how the item is shown: type 2 items get a date range as their
                // name and the client photo, and type 1 items get their category icon.
                int type_local = tempCursor.getInt(tempCursor.getColumnIndex("data_type"));
                String name_local = tempCursor.getString(tempCursor.getColumnIndex("item_name"));
                String code_local = tempCursor.getString(tempCursor.getColumnIndex("item_code"));
                int item_discount_currency_style = tempCursor.getInt(tempCursor.getColumnIndex("item_discount_currency_style"));
                int item_discount_style = tempCursor.getInt(tempCursor.getColumnIndex("item_discount_style"));
                double item_discount_value = tempCursor.getDouble(tempCursor.getColumnIndex("item_discount_value"));
                String unitType = tempCursor.getString(tempCursor.getColumnIndex("item_unit_type"));

                long start_date = tempCursor.getLong(tempCursor.getColumnIndex("data_date0"));
                long end_date = tempCursor.getLong(tempCursor.getColumnIndex("data_date1"));
                int isAllDay = tempCursor.getInt(tempCursor.getColumnIndex("item_time_isAllDay"));
                final String _ID = tempCursor.getString(tempCursor.getColumnIndex("data_id"));
                final String attach = tempCursor.getString(tempCursor.getColumnIndex("item_e_attachment"));
                final String clientID = tempCursor.getString(tempCursor.getColumnIndex("data_client_id"));
                final String categoryID = tempCursor.getString(tempCursor.getColumnIndex("item_e_category_id"));

                Log.e("item data>>>", name_local + "   " + attach + "  id: " + _ID);
                BigDecimal discount_value;
                double item_total_value;
                // Same item discount rule as in loadClientReport. With style 0 the percentage
                // discount is built from -quantity, so it comes out negative.
                if (item_discount_style == 0) {
                    if (item_discount_currency_style == 0) {//percentage
                        //原*小项总值之和*百分比
                        BigDecimal zhi = new BigDecimal(-quantity + "").multiply(new BigDecimal(unitPrice + ""));
                        // The percentage discount is quantity × price × rate, divided by 100 to 5
                        // places and then rounded to 2. Example: 3 × 20 at 5 % gives 3.00.
                        BigDecimal re = zhi.multiply(new BigDecimal(item_discount_value + ""))
                                .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP);

                        discount_value = re.setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        discount_value = new BigDecimal(-item_discount_value + "");
                    }
                } else {
                    if (item_discount_currency_style == 0) {
                        //原 * 小项总值之和 * 百分比
                        BigDecimal zhi = new BigDecimal(quantity + "").multiply(new BigDecimal(unitPrice + ""));
                        BigDecimal re = zhi.multiply(new BigDecimal(item_discount_value + ""))
                                .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP);

                        discount_value = re.setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        discount_value = new BigDecimal(item_discount_value + "");
                    }
                }
                //小项总值
                item_total_value = new BigDecimal(quantity + "").multiply(new BigDecimal(unitPrice + ""))
                        .add(discount_value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // invoice_item_total is the invoice subtotal. Fixed invoice discounts are
                // converted into a percentage of it further below.
                invoice_item_total += item_total_value;

                //时间
                final Calendar aCalendar = Calendar.getInstance();
                // nowYear is read before the calendar is moved to the item's dates, so it holds
                // the current year.
                final int nowYear = aCalendar.get(Calendar.YEAR);
                aCalendar.setTimeInMillis(start_date);
                // temBeginYear, beginMonth and beginDay describe the start date, while beginYear,
                // endMonth and endDay describe the end date, as read from the calendar right
                // after.
                final int temBeginYear = aCalendar.get(Calendar.YEAR);
                final int beginMonth = aCalendar.get(Calendar.MONTH);
                final int beginDay = aCalendar.get(Calendar.DAY_OF_MONTH);
                aCalendar.setTimeInMillis(end_date);
                final int beginYear = aCalendar.get(Calendar.YEAR);
                final int endMonth = aCalendar.get(Calendar.MONTH);
                final int endDay = aCalendar.get(Calendar.DAY_OF_MONTH);

                // Until a type 1 item's category is found, the icon stays at 17 and the photo
                // stays null.
                int category_icon = 17;
                String user_photo = null;
                if (type_local == 2) {
                    //date range replaces the item name
                    if (isAllDay == 0) {
                        // The year is left out only when both ends fall in the current year, and
                        // the end shows only the time when the range starts and ends on the same
                        // day. Example, in the current year: 3 Mar 09:00 to 3 Mar 11:00 gives
                        // formatMonthDayTime(start) + " - " + formatTime(end).
                        if (temBeginYear == beginYear) {
                            if (nowYear != temBeginYear) {
                                // The years are already equal in this branch, so checking month
                                // and day is enough to detect a single-day range.
                                if (beginMonth == endMonth && beginDay == endDay) {
                                    name_local = AppUtils.formatDateTime(start_date) + " - " + AppUtils.formatTime(end_date);
                                } else {
                                    name_local = AppUtils.formatDateTime(start_date) + " - " + AppUtils.formatMonthDayTime(end_date);
                                }
                            } else {
                                if (beginMonth == endMonth && beginDay == endDay) {
                                    name_local = AppUtils.formatMonthDayTime(start_date) + " - " + AppUtils.formatTime(end_date);
                                } else {
                                    name_local = AppUtils.formatMonthDayTime(start_date) + " - " + AppUtils.formatMonthDayTime(end_date);
                                }
                            }
                        } else {
                            // A range that crosses a year shows full date and time at both ends,
                            // whatever the current year is.
                            name_local = AppUtils.formatDateTime(start_date) + " - " + AppUtils.formatDateTime(end_date);
                        }
                    } else {
                        // All-day entries show dates only, following the same year and same-day
                        // rules as the timed branch.
                        if (temBeginYear == beginYear) {
                            if (nowYear != temBeginYear) {
                                if (beginMonth == endMonth && beginDay == endDay) {
                                    name_local = AppUtils.formatMediumDate(start_date);
                                } else {
                                    name_local = AppUtils.formatMediumDate(start_date) + " - " + AppUtils.formatMonthDay(end_date);
                                }
                            } else {
                                if (beginMonth == endMonth && beginDay == endDay) {
                                    name_local = AppUtils.formatMonthDay(start_date);
                                } else {
                                    name_local = AppUtils.formatMonthDay(start_date) + " - " + AppUtils.formatMonthDay(end_date);
                                }
                            }
                        } else {
                            name_local = AppUtils.formatMediumDate(start_date) + " - " + AppUtils.formatMediumDate(end_date);
                        }
                    }
                    // Type 2 items carry their client's photo id. It stays null if the client is
                    // not found.
                    ClientInfo clientInfo = dataActivity.database.getClient(clientID);
                    if (clientInfo != null) {
                        user_photo = clientInfo.photoId;
                    }
                } else if (type_local == 1) {
                    // Type 1 items take the icon of their category. If the category query returns
                    // no row, the icon stays 17.
                    Cursor categoryCursor = dataActivity.database.queryCategory(categoryID, MyApplication.userId);
                    if (categoryCursor.getCount() > 0) {
                        categoryCursor.moveToFirst();
                        category_icon = categoryCursor.getInt(categoryCursor.getColumnIndex("c_icon"));
                    }
                    categoryCursor.close();
                }
                // A missing code, whether null, empty or the text "null", becomes "". Items
                // without a code then share one key instead of splitting by how the empty value
                // was stored.
                if ("null".equals(code_local) || TextUtils.isEmpty(code_local)) {
                    code_local = "";
                }
                if ("null".equals(unitType) || TextUtils.isEmpty(unitType)) {
                    unitType = "";
                }

                // idStr decides which items are merged into one row. Example: type 0, name
                // "Design", code "D1" and unit "h" give "0-Design-D1-h", and every such item of
                // every invoice in the range is added together. Type 2 items are named by their
                // date range, so each range stays separate.
                final String idStr = type_local + "-" + name_local + "-" + code_local + "-" + unitType;

                if (!dataActivity.invoiceIds.contains(idStr)) {
                    dataActivity.invoiceIds.add(idStr);
                }

                Map<String, Object> map = new HashMap<>();
                // rate and summary are stored as text here and parsed back in the tax loop below,
                // where a failed parse leaves 0.
                map.put("rate", taxValue + "");
                map.put("summary", item_total_value + "");
                map.put("name", name_local);
                //作为判断是否是相同项的依据
                map.put("idStr", idStr);
                map.put("unitType", unitType);
                map.put("quantity", quantity);
                map.put("dataType", type_local);
                map.put("code", code_local);
                map.put("startTime", start_date);
                map.put("emdTime", end_date);
                map.put("invoiceID", dataID);
                map.put("attach", attach);
                map.put("category_icon", category_icon);
                map.put("client_photo", user_photo);
                // Every row carries the date label shown on screen when the report was built.
                map.put("title", dataActivity.dateText.getText().toString());

                listForTaxCalculate.add(map);
            }
            tempCursor.close();

            // The invoice discount becomes a signed percentage of the subtotal: negated when it
            // subtracts, and divided by the subtotal when it is a fixed amount. Example: a
            // subtracted fixed 20 on a subtotal of 200 becomes -10.
            double discount = discountMoney;
            if (discountState == 0) {
                discount = 0d - discount;
                if (disType != 0) {
                    discount = discount * 100d / invoice_item_total;
                }
            } else {
                if (disType != 0) {
                    discount = discount * 100d / invoice_item_total;
                }
            }

            //oooooooo  总分割  oooooooo
            for (Map<String, Object> temMap : listForTaxCalculate) {
                // A rate or summary that does not parse stays 0. The stack trace is printed and
                // the item is still counted.
                double rate = 0d;
                try {
                    rate = Double.parseDouble(temMap.get("rate") + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                double summary = 0d;
                try {
                    summary = Double.parseDouble(temMap.get("summary") + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //小项分得折扣
                BigDecimal divideDiscount = new BigDecimal(summary + "").multiply(new BigDecimal(discount + ""))
                        .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                        .setScale(2, BigDecimal.ROUND_HALF_UP);

                // The item's share of the invoice discount is summary × percentage / 100. Example:
                // 90 × -10 / 100 = -9.00. The two totals start at 0 for every item.
                double summary_total = 0, tax_total = 0;
                // Tax-inclusive: the item total is the discounted amount and the tax is taken out
                // of it. Example: 110 at 10 % with no discount gives total 110.00 and tax 10.00.
                if (tax_style == 1) {//含税金额
                    BigDecimal account = new BigDecimal(100).multiply(new BigDecimal(summary + "").add(divideDiscount))
                            .divide(new BigDecimal(rate + 100d + ""), 5, BigDecimal.ROUND_HALF_UP);

                    summary_total = new BigDecimal(summary + "").add(divideDiscount)
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    temMap.put("total", summary_total);

                    tax_total = new BigDecimal(rate).multiply(account)
                            .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    temMap.put("tax", tax_total);
                } else {//不含税
                    // Tax-exclusive: tax is computed on the discounted amount and added to it.
                    // Example: 90 at 20 % gives tax 18.00 and total 108.00.
                    BigDecimal account = new BigDecimal(summary + "").add(divideDiscount);
                    tax_total = new BigDecimal(rate + "").multiply(account)
                            .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    temMap.put("tax", tax_total);

                    summary_total = account.add(new BigDecimal(tax_total + ""))
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    temMap.put("total", summary_total);
                }
                // grandTotal sums the item totals. It is the percentage base in the exports and
                // the total shown on screen.
                dataActivity.grandTotal = dataActivity.grandTotal + summary_total;
            }

            // The invoice's items are only added to the full list after their tax has been
            // computed, so each map then carries both total and tax.
            listFromDB.addAll(listForTaxCalculate);
        }
        cursor.close();

        //o  concert   {key -- value}
        ArrayList<Map<String, Object>> pre_list = new ArrayList<>();
        // Aggregation runs once per distinct key, in the order of invoiceIds. It scans all item
        // maps for each key, and the name, code, unit, icon, photo and attachment come from the
        // last matching item.
        for (String id : dataActivity.invoiceIds) {
            ArrayList<String> t_i_ids = new ArrayList<>();
            String str_name = "", str_code = "", unitType = "",
                    user_photo = null, time1 = null;
            int icon = 17, dataType = 0;
            double sum_total = 0d, sum_quantity = 0d;
            double sum_tax = 0d;
            for (Map<String, Object> n_map : listFromDB) {
                final String temid = n_map.get("idStr") + "";
                if (id.equals(temid)) {
                    str_name = n_map.get("name") + "";
                    str_code = n_map.get("code") + "";
                    //发票id合集
                    final String invoiceID = n_map.get("invoiceID") + "";
                    // The ids of the invoices containing the item are kept once each, in
                    // first-seen order.
                    if (!t_i_ids.contains(invoiceID)) {
                        t_i_ids.add(invoiceID);
                    }
                    dataType = Integer.parseInt(n_map.get("dataType") + "");
                    time1 = n_map.get("attach") + "";
                    icon = Integer.parseInt(n_map.get("category_icon") + "");
                    user_photo = n_map.get("client_photo") + "";
                    unitType = n_map.get("unitType") + "";
                    sum_total += Double.parseDouble(n_map.get("total") + "");
                    double queue_n_ = Double.parseDouble(n_map.get("quantity") + "");
                    sum_tax += Double.parseDouble(n_map.get("tax") + "");
                    sum_quantity += queue_n_;
                }
            }

            // Example: a summed total of 90 over a quantity of 4 gives an average price of 22.50.
            // A quantity of 0 or below leaves the average at 0 instead of dividing.
            double sq_total = new BigDecimal(sum_total + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            double avg_price = 0d;
            if (sum_quantity > 0d) {
                avg_price = new BigDecimal(sq_total + "")
                        .divide(new BigDecimal(sum_quantity + ""), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            Map<String, Object> map = new HashMap<>();
            map.put("name", str_name);
            map.put("unitType", unitType);
            map.put("dataType", dataType);
            map.put("total", sq_total);
            map.put("quantity", sum_quantity);
            map.put("tax", sum_tax);
            map.put("avg_price", avg_price);
            map.put("code", str_code);
            // startTime and endTime hold the whole report range here, not the dates of single
            // items.
            map.put("startTime", startDate);
            map.put("endTime", endDate);
            map.put("invoiceIDs", t_i_ids);
            map.put("attach", time1);
            map.put("category_icon", icon);
            map.put("client_photo", user_photo);
            map.put("title", dataActivity.dateText.getText().toString());
            pre_list.add(map);
        }

        // reportRows is replaced only after every invoice has been processed.
        dataActivity.reportRows.clear();
        dataActivity.reportRows.addAll((ArrayList<Map<String, Object>>) pre_list.clone());
    }

    /**
     * Sales-by-period report (type 0). It covers one tax year, or all tax years when p is the last
     * index (the 0L sentinel), cuts the range into month, quarter or year buckets by groupMode,
     * and sums invoice totals, balances and taxes per bucket.
     */
    public static void buildGroupedReport(ReportDataActivity dataActivity, int p) {
        dataActivity.grandTotal = 0d;
        dataActivity.maxDailyTotal = 0d;
        ArrayList<Map<String, Object>> dataList = new ArrayList<>();

        long min, max;
        int currentYear;
        //if p is the last boundary
        if (p == dataActivity.boundaries.size() - 1) {
            max = dataActivity.boundaries.get(p);
            max = dataActivity.boundaries.get(p - 1);
            Calendar calendar = Calendar.getInstance();
            // In the all-years case the range starts one year before the first boundary, which the
            // +1 below turns into the first millisecond of the earliest tax year.
            calendar.setTimeInMillis(dataActivity.boundaries.get(0));
            currentYear = calendar.get(Calendar.YEAR);
            calendar.add(Calendar.YEAR, -1);
            min = calendar.getTimeInMillis();
        } else {
            // For a single tax year the range ends at its boundary and starts one year earlier.
            // Example: boundary 31 Mar 2025 23:59:59.999 gives a start of 31 Mar 2024
            // 23:59:59.999, which the +1 below turns into 1 Apr 2024 00:00.
            min = dataActivity.boundaries.get(p);
            max = min;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(max);
            currentYear = calendar.get(Calendar.YEAR);
            calendar.add(Calendar.YEAR, -1);
            min = calendar.getTimeInMillis();
        }
        // Moves the start from the last millisecond of the previous tax year to the first
        // millisecond of the range.
        min = min + 1;
        Log.e("get group data", new Date(min) + " - " + new Date(max));
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(min);
        // 1-based bucket counter used only for the quarter labels.
        int quarter = 1;
        Calendar endCal = Calendar.getInstance();
        while (min < max) {
            // Month mode jumps to the last day of the month and then one day further, so buckets
            // end on the first of the next month at the start's time of day. Example: 1 Apr 00:00
            // to 1 May 00:00; a tax year starting 15 Apr gives a first bucket from 15 Apr to 1
            // May.
            if (dataActivity.groupMode == 0) {
                startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                startCal.add(Calendar.DAY_OF_MONTH, 1);
            } else if (dataActivity.groupMode == 1) {
                startCal.add(Calendar.MONTH, 3);
            } else {
                startCal.add(Calendar.YEAR, 1);
            }
            long start = min;
            long end = startCal.getTimeInMillis();
            // The last bucket is cut off at the range end, which keeps it inside the tax year.
            if (end > max) {
                //max is equal to next boundary, so should add 1
                end = max + 1;
            }
            // The next bucket starts where this one ends, so buckets neither overlap nor leave
            // gaps.
            min = end;
            // Each bucket runs its own invoice query, plus one item query per invoice.
            Cursor cursor = dataActivity.database.queryInvoicesBetween(MyApplication.userId, start, end, MyApplication.companyId);
            double total_account = 0d, total_tax = 0d, total_balance = 0d;

            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                // Column 2 is the column loadClientReport treats as the balance. Here it is summed
                // into total_balance.
                double total = cursor.getDouble(2);
                int tax_style = cursor.getInt(3);
                // Here disType holds the discount style (0 = subtract) and discountState the
                // currency style (0 = percentage), the reverse of the names in buildReport. The
                // branches below test them in that order.
                int disType = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                int discountState = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                double discountMoney = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));

                ArrayList<Map<String, Object>> listForTaxCalculate = new ArrayList<>();

                total_balance += total;
                Cursor tempCursor = dataActivity.database.getItemsOfInvoice(id);
                double invoice_item_total = 0d;
                while (tempCursor.moveToNext()) {
                    double quantity = tempCursor.getDouble(tempCursor.getColumnIndex("item_quantity"));
                    double item_unit_price = tempCursor.getDouble(tempCursor.getColumnIndex("item_unit_price"));
                    double item_tax = tempCursor.getDouble(tempCursor.getColumnIndex("item_tax_rate"));
                    int item_discount_currency_style = tempCursor.getInt(tempCursor.getColumnIndex("item_discount_currency_style"));
                    int item_discount_style = tempCursor.getInt(tempCursor.getColumnIndex("item_discount_style"));
                    double item_discount_value = tempCursor.getDouble(tempCursor.getColumnIndex("item_discount_value"));

                    BigDecimal discount_value;
                    if (item_discount_style == 0) {
                        if (item_discount_currency_style == 0) {//percentage
                            //原*小项总值之和*百分比
                            BigDecimal zhi = new BigDecimal(-quantity + "").multiply(new BigDecimal(item_unit_price + ""));
                            BigDecimal re = zhi.multiply(new BigDecimal(item_discount_value + ""))
                                    .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP);

                            discount_value = re.setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            discount_value = new BigDecimal(-item_discount_value + "");
                        }
                    } else {
                        if (item_discount_currency_style == 0) {
                            //原 * 小项总值之和 * 百分比
                            BigDecimal zhi = new BigDecimal(quantity + "").multiply(new BigDecimal(item_unit_price + ""));
                            BigDecimal re = zhi.multiply(new BigDecimal(item_discount_value + ""))
                                    .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP);

                            discount_value = re.setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            discount_value = new BigDecimal(item_discount_value + "");
                        }
                    }
                    //小项总值
                    double item_total_value = new BigDecimal(quantity + "").multiply(new BigDecimal(item_unit_price + ""))
                            .add(discount_value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    invoice_item_total += item_total_value;

                    Map<String, Object> map = new HashMap<>();
                    map.put("rate", item_tax);
                    map.put("summary", item_total_value);

                    listForTaxCalculate.add(map);
                }

                tempCursor.close();

                // discount becomes a percentage of the subtotal, discountAmount the money value
                double discount = discountMoney;
                BigDecimal discountAmount;
                // Example: subtotal 200 with 10 % subtracted gives discountAmount -20.00 and
                // discount -10. A subtracted fixed 20 gives the same two values.
                if (disType == 0) {
                    if (discountState == 0) {
                        discountAmount = new BigDecimal(-invoice_item_total + "").multiply(new BigDecimal(discount + ""))
                                .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                                .setScale(2, BigDecimal.ROUND_HALF_UP);
                        discount = 0d - discount;
                    } else {
                        discount = 0d - discount;
                        discountAmount = new BigDecimal(discount + "");
                        discount = discount * 100d / invoice_item_total;
                    }
                } else if (discountState == 0) {
                    discountAmount = new BigDecimal(invoice_item_total + "").multiply(new BigDecimal(discount + ""))
                            .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    discountAmount = new BigDecimal(discount + "");
                    discount = discount * 100d / invoice_item_total;
                }

                //总影响金额
                BigDecimal amount = new BigDecimal(invoice_item_total + "");
                // amount is the discounted invoice total before tax is added.
                amount = amount.add(discountAmount);
                Log.e("subtotal", invoice_item_total + " ");
            /*
            ooooooooooo  总分割   ooooooooooooo
             */
                double all_tax = 0d;
                // Same tax rule as the other loaders: the discount share is taken first, then the
                // base (extracted from the gross amount when tax is included), then tax = rate ×
                // base / 100 to 2 places.
                for (Map<String, Object> temMap : listForTaxCalculate) {
                    double rate = (double) temMap.get("rate");
                    double summary = (double) temMap.get("summary");
                    //小项分得折扣
                    BigDecimal divideDiscount = new BigDecimal(summary + "").multiply(new BigDecimal(discount + ""))
                            .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                            .setScale(2, BigDecimal.ROUND_HALF_UP);

                    double tax;
                    if (tax_style == 1) {//含税金额
                        BigDecimal account = new BigDecimal(100).multiply(new BigDecimal(summary + "").add(divideDiscount))
                                .divide(new BigDecimal(100 + rate + ""), 5, BigDecimal.ROUND_HALF_UP);
                        tax = new BigDecimal(rate + "").multiply(account)
                                .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        temMap.put("tax_amount", tax);
                    } else {//不含税
                        BigDecimal account = new BigDecimal(summary + "").add(divideDiscount);
                        tax = new BigDecimal(rate + "").multiply(account)
                                .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        temMap.put("tax_amount", tax);
                    }
                    all_tax = all_tax + tax;
                }

                all_tax = new BigDecimal(all_tax + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                total_tax = total_tax + all_tax;

                // Tax-exclusive invoices add their rounded tax to the discounted amount, while
                // inclusive ones keep the discounted amount as their total.
                if (tax_style == 0) {//不含税
                    double pre_total = amount.add(new BigDecimal(all_tax + ""))
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    total_account = total_account + pre_total;
                } else {
                    double pre_total = amount.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    total_account = total_account + pre_total;
                }
            }

            cursor.close();
            // maxDailyTotal becomes the largest bucket total, even though the buckets here are
            // months, quarters or years.
            dataActivity.maxDailyTotal = Math.max(dataActivity.maxDailyTotal, total_account);

            Map<String, Object> map = new HashMap<>();
            // Labels: month mode keeps the bucket start for formatting, quarter mode keeps a
            // quarter number and a year, and year mode keeps the year of the bucket's last
            // millisecond.
            if (dataActivity.groupMode == 0) {
                map.put("date", start);
            } else if (dataActivity.groupMode == 1) {
                // Example: buckets 1 to 4 give Q1 to Q4 labelled with the boundary's year. In the
                // all-years range bucket 5 gives 5 % 4 = 1, labelled Q1 of the next year, because
                // the year goes up after each Q4.
                int quarterOfYear = quarter % 4;
                if (quarterOfYear == 0) {
                    quarterOfYear = 4;
                }
                map.put("quarter", quarterOfYear);
                map.put("year", currentYear);
                if (quarterOfYear == 4)
                    currentYear = 1 + currentYear;
            } else {
                // end − 1 is the last millisecond inside the bucket, so a yearly bucket ending on
                // 1 Jan 2025 00:00 is labelled 2024.
                endCal.setTimeInMillis(end - 1);
                map.put("year", endCal.get(Calendar.YEAR));
            }
            // Amounts are stored as text and the exports parse them back into numbers.
            map.put("total", total_account + "");
            map.put("balance", total_balance + "");
            map.put("tax", total_tax + "");
            map.put("startTime", start);
            map.put("endTime", end);

            dataList.add(map);
            dataActivity.grandTotal = dataActivity.grandTotal + total_account;
            quarter++;
        }

        dataActivity.reportRows.clear();
        dataActivity.reportRows.addAll((ArrayList<Map<String, Object>>) dataList.clone());
        Log.e("data suze>>>", dataActivity.reportRows.size() + " ");
    }
    public WheelView wheelView;
/**
 * Invoice journal (type 3). It runs one query per day, recomputes each invoice total and tax from
 * its items and discounts, adds one row per invoice with its number, client, dates, sent flag and
 * balance, and keeps one total per day in dailyRows.
 */
@SuppressWarnings("unchecked")
public static void loadInvoices(ReportDataActivity context, long startULongTime, long endULongTime) {
    context.maxDailyTotal = 0;
    context.grandTotal = 0;
    // Invoice number prefix, empty when missing or unparsable
    String prefix = "";
    String settingsData = context.database.getNumberingInfo(MyApplication.userId);
    if (!TextUtils.isEmpty(settingsData)) {
        try {
            JSONObject settingsObj = new JSONObject(settingsData);
            // optString returns an empty string when the key is absent, and a parse error leaves
            // prefix empty as well.
            prefix = settingsObj.optString("in_prefix");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    ArrayList<Map<String, Object>> reportRows = new ArrayList<>();
    ArrayList<Map<String, Object>> dailyRows = new ArrayList<>();

    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(startULongTime);
    long startTime = startULongTime;
    // Days advance by calendar day from the range start. The last day may extend past the range
    // end if that end is not at midnight.
    while (startTime < endULongTime) {
        c.add(Calendar.DATE, 1);
        long endTime = c.getTimeInMillis();

        String ss;
        Cursor summaryCursor = null;
        // Every invoice of the day is read, and each is then recomputed from its items.
        Cursor countCursor = context.database.queryInvoicesBetween(MyApplication.userId,
                startTime, endTime, MyApplication.companyId);
        double dayTotal = 0;
        while (countCursor.moveToNext()) {
            // Columns are read by name here, so the column order of queryInvoicesBetween does not
            // matter in this method.
            String id = countCursor.getString(countCursor.getColumnIndex("data_id"));
            long data_date = countCursor.getLong(countCursor.getColumnIndex("data_date0"));
            long dueDate = countCursor.getLong(countCursor.getColumnIndex("data_date1"));
            double balance = countCursor.getDouble(countCursor.getColumnIndex("balance_amount"));
            int in_tax_inclusive = countCursor.getInt(countCursor.getColumnIndex("in_tax_inclusive"));
            int num = countCursor.getInt(countCursor.getColumnIndex("in_number"));
            String clientName =
                    countCursor.getString(countCursor.getColumnIndex("client_name"));
            String clientID =
                    countCursor.getString(countCursor.getColumnIndex("clientID"));
            int hasSent = countCursor.getInt(countCursor.getColumnIndex("in_hasSent"));
            countCursor.getString(countCursor.getColumnIndex("in_number_id"));
            int discountCurrencyStyle = countCursor.getInt(countCursor.getColumnIndex("item_discount_currency_style"));
            int discountStyle = countCursor.getInt(countCursor.getColumnIndex("item_discount_style"));
            double discountValue = countCursor.getDouble(countCursor.getColumnIndex("item_discount_value"));
            long remindDate = countCursor.getLong(countCursor.getColumnIndex("remindDate"));
            // Calculate the items tax
            double itemsTax = 0;
            ArrayList<Map<String, Object>> taxItems = new ArrayList<>();
            ss = id;
            // One item query per invoice; the summary cursor is closed after the items have been
            // read.
            summaryCursor = context.database.getItemsOfInvoice(ss);
            double totalNet = 0;
            while (summaryCursor.moveToNext()) {
                double quantity = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_quantity"));
                double unitPrice = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_unit_price"));
                double itemTaxRate = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_tax_rate"));
                int itemDiscountCurrencyStyle = summaryCursor.getInt(summaryCursor.getColumnIndex("item_discount_currency_style"));
                int itemDiscountStyle = summaryCursor.getInt(summaryCursor.getColumnIndex("item_discount_style"));
                double itemDiscountValue = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_discount_value"));
                BigDecimal itemRealDiscountValue;
                // Same branches as the item discount in loadClientReport: style 0 subtracts,
                // currency style 0 takes a percentage of quantity × price, and the results go
                // through the app.invoice.AppUtils and CommonUtils helpers.
                if (itemDiscountStyle == 0) {
                    if (itemDiscountCurrencyStyle == 0) {
                        itemRealDiscountValue =
                                CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -quantity, ""))
                                        .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")))
                                        .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        itemRealDiscountValue =
                                new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -itemDiscountValue, ""));
                    }
                } else {
                    if (itemDiscountCurrencyStyle == 0) {
                        itemRealDiscountValue =
                                CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, ""))
                                        .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")))
                                        .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        itemRealDiscountValue =
                                new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""));
                    }
                }
                double itemNet = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, "")),
                        new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")), itemRealDiscountValue, 2, BigDecimal.ROUND_HALF_UP);
                // totalNet is the invoice subtotal. The invoice discount below is based on it.
                totalNet += itemNet;
                Map<String, Object> taxItem = new HashMap<>();
                taxItem.put("rate", itemTaxRate);
                taxItem.put("summary", itemNet);
                taxItems.add(taxItem);
            }
            summaryCursor.close();
            BigDecimal realDiscountValue;
            // The invoice discount becomes a money amount and a signed percentage. Example:
            // subtotal 200 with a subtracted 10 % gives realDiscountValue -20.00 and discountValue
            // -10.
            if (discountStyle == 0) {
                if (discountCurrencyStyle == 0) {
                    realDiscountValue = CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -totalNet, ""))
                            .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    discountValue = -discountValue;
                } else {
                    realDiscountValue = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -discountValue, ""));
                    // A fixed discount is converted into a percentage of the subtotal so that each
                    // item gets its proportional share.
                    discountValue = -discountValue * 100 / totalNet;
                }
            } else {
                if (discountCurrencyStyle == 0) {
                    realDiscountValue = CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.concatDouble(totalNet, ""))
                            .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    realDiscountValue = new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, ""));
                    discountValue = discountValue * 100 / totalNet;
                }
            }
            BigDecimal total = new BigDecimal(app.invoice.AppUtils.concatDouble(totalNet, "")).add(realDiscountValue);
            // Traverse tax items, calculate tax amount
            for (Map<String, Object> taxItem : taxItems) {
                // The maps built above store rate and summary as Double, so these casts match what
                // was put in.
                double rate = (double) taxItem.get("rate");
                double summary = (double) taxItem.get("summary");
                // This item's share of the invoice discount
                BigDecimal discount = app.invoice.AppUtils.divideAndRound(100, new BigDecimal(app.invoice.AppUtils.concatDouble(summary, "")).
                        multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal tax; // Taxable base of this item
                // Inclusive: the base is (summary + share) × 100 / (100 + rate). Exclusive: the
                // base is summary + share. In the sum below, dividing by 100 without a scale
                // cannot throw, because a decimal divided by 100 always has a finite expansion.
                if (in_tax_inclusive == 1) {
                    // Tax-inclusive: take the tax out of the discounted amount
                    tax = app.invoice.AppUtils.multiplyByInt(100, new BigDecimal(app.invoice.AppUtils.concatDouble(summary, ""))
                            .add(discount)).divide(new BigDecimal("" + (rate + 100)), 5, BigDecimal.ROUND_HALF_UP);
                } else {
                    // Tax-exclusive calculation
                    tax = new BigDecimal(app.invoice.AppUtils.concatDouble(summary, "")).add(discount);
                }
                // Accumulate tax amount
                itemsTax += new BigDecimal(app.invoice.AppUtils.concatDouble(rate, "")).multiply(tax).
                        divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            // Each item tax was rounded before being added; rounding the double sum once more
            // keeps the stored tax at two decimals.
            itemsTax = new BigDecimal(app.invoice.AppUtils.concatDouble(itemsTax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            double invoice_total;
            if (in_tax_inclusive == 0) {
                // Total price = sales + tax
                invoice_total = app.invoice.AppUtils.addAndRound(total, new BigDecimal(app.invoice.AppUtils.concatDouble(itemsTax, "")), 2, BigDecimal.ROUND_HALF_UP);
            } else {
                // Total price = sales
                invoice_total = total.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }

            // The keys of this row are the ones exportToExcel and generatePdf read for types 3 and
            // 4: prefix, invoiceNumber, clientName, invoiceDate, total, balance and tax.
            Map<String, Object> oneData = new HashMap<>();
            oneData.put("prefix", prefix);
            oneData.put("invoiceNumber", num);
            oneData.put("clientName", clientName);
            oneData.put("clientID", clientID);
            oneData.put("invoiceDate", data_date);
            oneData.put("dueDate", dueDate);
            oneData.put("hasSent", hasSent);
            oneData.put("total", invoice_total);
            oneData.put("balance", balance);
            oneData.put("tax", itemsTax);
            oneData.put("invoiceID", id);
            oneData.put("remindDate", remindDate);
            reportRows.add(oneData);
            // The same invoice total goes into both the grand total and the day total.
            context.grandTotal += invoice_total;
            dayTotal += invoice_total;
        }
        countCursor.close();
        // A day entry is added even when the day has no invoices, so the chart gets one point per
        // day.
        Map<String, Object> dailyItem = new HashMap<>();
        dailyItem.put("time", startTime);
        dailyItem.put("total", dayTotal);
        Log.e("day total", dayTotal + "");
        dailyRows.add(dailyItem);
        context.maxDailyTotal = Math.max(context.maxDailyTotal, dayTotal);
        startTime = endTime;
    }

    // Copy results back to the activity's lists
    context.reportRows.clear();
    // Both lists are replaced only after the whole range has been processed.
    context.reportRows.addAll((ArrayList<Map<String, Object>>) reportRows.clone());
    context.dailyRows.clear();
    context.dailyRows.addAll((ArrayList<Map<String, Object>>) dailyRows.clone());
}

    /**
     * Iterate bills of the specified customer within the given date range
     */
    @SuppressWarnings("unchecked")
    public static void loadClientInvoices(ReportDataActivity context, String clientID, long startULongTime, long endULongTime) {
        // Works like loadInvoices but for the client in clientID. Its rows take the client name
        // from the activity field and carry no remindDate.
        context.maxDailyTotal = 0;
        context.grandTotal = 0;
        // Invoice number prefix, empty when missing or unparsable
        String prefix = "";
        String settingsData = context.database.getNumberingInfo(MyApplication.userId);
        if (!TextUtils.isEmpty(settingsData)) {
            try {
                JSONObject settingsObj = new JSONObject(settingsData);
                prefix = settingsObj.optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ArrayList<Map<String, Object>> reportRows = new ArrayList<>();
        ArrayList<Map<String, Object>> dailyRows = new ArrayList<>();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startULongTime);
        long startTime = startULongTime;
        while (startTime < endULongTime) {
            c.add(Calendar.DATE, 1);
            long endTime = c.getTimeInMillis();

            String ss;
            Cursor summaryCursor = null;
            // The invoices are chosen by client and day only, with no user or company argument,
            // unlike queryInvoicesBetween.
            Cursor countCursor = context.database.queryClientInvoicesBetween(clientID, startTime, endTime);
            double dayTotal = 0;
            while (countCursor.moveToNext()) {
                String id = countCursor.getString(countCursor.getColumnIndex("data_id"));
                long data_date = countCursor.getLong(countCursor.getColumnIndex("data_date0"));
                long dueDate = countCursor.getLong(countCursor.getColumnIndex("data_date1"));
                double balance = countCursor.getDouble(countCursor.getColumnIndex("balance_amount"));
                int in_tax_inclusive = countCursor.getInt(countCursor.getColumnIndex("in_tax_inclusive"));
                int num = countCursor.getInt(countCursor.getColumnIndex("in_number"));
                int hasSent = countCursor.getInt(countCursor.getColumnIndex("in_hasSent"));
                countCursor.getString(countCursor.getColumnIndex("in_number_id"));
                int discountCurrencyStyle = countCursor.getInt(countCursor.getColumnIndex("item_discount_currency_style"));
                int discountStyle = countCursor.getInt(countCursor.getColumnIndex("item_discount_style"));
                double discountValue = countCursor.getDouble(countCursor.getColumnIndex("item_discount_value"));
                // Calculate the items tax
                double itemsTax = 0;
                ArrayList<Map<String, Object>> taxItems = new ArrayList<>();

                ss = id;
                // Item totals, the invoice discount and the tax follow exactly the same steps as
                // in loadInvoices.
                summaryCursor = context.database.getItemsOfInvoice(ss);
                double totalNet = 0;
                while (summaryCursor.moveToNext()) {
                    double quantity = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_quantity"));
                    double unitPrice = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_unit_price"));
                    double itemTaxRate = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_tax_rate"));
                    int itemDiscountCurrencyStyle = summaryCursor.getInt(summaryCursor.getColumnIndex("item_discount_currency_style"));
                    int itemDiscountStyle = summaryCursor.getInt(summaryCursor.getColumnIndex("item_discount_style"));
                    double itemDiscountValue = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_discount_value"));
                    BigDecimal itemRealDiscountValue;
                    if (itemDiscountStyle == 0) {
                        if (itemDiscountCurrencyStyle == 0) {
                            itemRealDiscountValue =
                                    CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -quantity, ""))
                                            .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")))
                                            .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            itemRealDiscountValue =
                                    new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -itemDiscountValue, ""));
                        }
                    } else {
                        if (itemDiscountCurrencyStyle == 0) {
                            itemRealDiscountValue =
                                    CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, ""))
                                            .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")))
                                            .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            itemRealDiscountValue =
                                    new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""));
                        }
                    }
                    double itemNet = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, "")),
                                                    new BigDecimal(app.invoice.AppUtils.concatDouble(unitPrice, "")),
                            itemRealDiscountValue, 2, BigDecimal.ROUND_HALF_UP);
                    totalNet += itemNet;
                    Map<String, Object> taxItem = new HashMap<>();
                    taxItem.put("rate", itemTaxRate);
                    taxItem.put("summary", itemNet);
                    taxItems.add(taxItem);
                }
                summaryCursor.close();
                BigDecimal realDiscountValue;
                if (discountStyle == 0) {
                    if (discountCurrencyStyle == 0) {
                        realDiscountValue = CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -totalNet, ""))
                                .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        // A subtracted percentage becomes a negative percentage for sharing out
                        // between items, for example 10 becomes -10.
                        discountValue = -discountValue;
                    } else {
                        realDiscountValue = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -discountValue, ""));
                        // A fixed discount is converted into a signed percentage of the subtotal,
                        // for example 20 on 200 becomes -10.
                        discountValue = -discountValue * 100 / totalNet;
                    }
                } else {
                    if (discountCurrencyStyle == 0) {
                        realDiscountValue = CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.concatDouble(totalNet, ""))
                                .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        realDiscountValue = new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, ""));
                        discountValue = discountValue * 100 / totalNet;
                    }
                }
                BigDecimal total = new BigDecimal(app.invoice.AppUtils.concatDouble(totalNet, "")).add(realDiscountValue);
                // Traverse tax items, calculate tax amount
                for (Map<String, Object> taxItem : taxItems) {
                    double rate = (double) taxItem.get("rate");
                    double summary = (double) taxItem.get("summary");
                    // This item's share of the invoice discount
                    BigDecimal discount = app.invoice.AppUtils.divideAndRound(100,
                            new BigDecimal(app.invoice.AppUtils.concatDouble(summary, ""))
                                    .multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discountValue, ""))),5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal tax; // Taxable base of this item
                    if (in_tax_inclusive == 1) {
                        // Tax-inclusive: take the tax out of the discounted amount
                        tax = app.invoice.AppUtils.multiplyByInt(100, new BigDecimal(app.invoice.AppUtils.concatDouble(summary, ""))
                                .add(discount)).divide(new BigDecimal("" + (100 + rate)), 5, BigDecimal.ROUND_HALF_UP);
                    } else {
                        // Tax-exclusive calculation
                        tax = new BigDecimal(app.invoice.AppUtils.concatDouble(summary, "")).add(discount);
                    }
                    // Accumulate tax amount
                    itemsTax += new BigDecimal(app.invoice.AppUtils.concatDouble(rate, "")).multiply(tax).
                            divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }
                itemsTax = new BigDecimal(app.invoice.AppUtils.concatDouble(itemsTax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                double invoice_total;
                if (in_tax_inclusive == 0) {
                    // Total price = sales + tax
                    invoice_total = app.invoice.AppUtils.addAndRound(total, new BigDecimal(app.invoice.AppUtils.concatDouble(itemsTax, "")), 2, BigDecimal.ROUND_HALF_UP);
                } else {
                    // Total price = sales
                    invoice_total = total.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }

                Map<String, Object> oneData = new HashMap<>();
                oneData.put("prefix", prefix);
                oneData.put("invoiceNumber", num);
                // The row takes the client name from the activity, set from the intent in
                // onCreate, rather than from the cursor.
                oneData.put("clientName", context.clientName);
                oneData.put("clientID", clientID);
                oneData.put("invoiceDate", data_date);
                oneData.put("dueDate", dueDate);
                oneData.put("hasSent", hasSent);
                oneData.put("total", invoice_total);
                oneData.put("balance", balance);
                oneData.put("tax", itemsTax);
                oneData.put("invoiceID", id);
                reportRows.add(oneData);
                context.grandTotal += invoice_total;
                dayTotal += invoice_total;
            }
            countCursor.close();
            Map<String, Object> dailyItem = new HashMap<>();
            dailyItem.put("time", startTime);
            dailyItem.put("total", dayTotal);
            dailyRows.add(dailyItem);
            // maxDailyTotal is the largest day total of this client's invoices.
            context.maxDailyTotal = Math.max(context.maxDailyTotal, dayTotal);
            startTime = endTime;
        }
        // Copy results back to the activity's lists
        context.reportRows.clear();
        // The rows and day totals replace the previous report only once every day has been
        // processed.
        context.reportRows.addAll((ArrayList<Map<String, Object>>) reportRows.clone());
        context.dailyRows.clear();
        context.dailyRows.addAll((ArrayList<Map<String, Object>>) dailyRows.clone());
    }

    /**
     * Net-earnings report (type 10). It walks month, quarter or year buckets of one tax year, or
     * of all years when index is the last entry, and per bucket sums invoice income, the cost of
     * type 0 items, the amount of type 1 items and tax, then stores income − cost − expense − tax
     * as the earning.
     */
    public static void buildPeriodRows(ReportDataActivity activity, int index) {
        activity.grandTotal = 0;
        activity.maxDailyTotal = 0;
        ArrayList periodRows = new ArrayList();
        // longValue is the end of the range: the chosen boundary, or now in the all-years case.
        long longValue = activity.boundaries.get(index).longValue();
        long startTime;
        int year;
        if (index == activity.boundaries.size() - 1) { //最后一项：开始时间为第一个边界往前一年再加1毫秒，结束时间为当前时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(activity.boundaries.get(0).longValue());
            year = calendar.get(Calendar.YEAR); //年
            calendar.add(Calendar.YEAR, -1);
            startTime = calendar.getTimeInMillis() + 1;
            // In the all-years case the range runs from the start of the first tax year to the
            // current time.
            longValue = System.currentTimeMillis();
        } else { //其它项：开始时间为该边界往前一年再加1毫秒，结束时间为该边界
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(longValue);
            year = calendar.get(Calendar.YEAR); //年
            calendar.add(Calendar.YEAR, -1);
            startTime = calendar.getTimeInMillis() + 1;
        }
        Calendar periodCalendar = Calendar.getInstance();
        // periodCalendar steps through bucket ends while startTime follows it one bucket behind.
        periodCalendar.setTimeInMillis(startTime);
        int periodIndex = 1;//从第一个月/季度/年
        long endTime;
        while (startTime < longValue) {
            int mode = activity.groupMode;
            if (mode == 0) {//如果是月度，结束时间为下个月的第一天
                // Month mode moves to the 1st of the next month. Example: a start on 15 Apr goes
                // to 1 Apr and then to 1 May, so the first bucket runs from 15 Apr to 1 May.
                periodCalendar.set(Calendar.DAY_OF_MONTH, 1);
                periodCalendar.add(Calendar.MONTH, 1);
            } else if (mode == 1) {//如果是季度，结束时间往后加三个月
                periodCalendar.add(Calendar.MONTH, 3);
            } else { //如果是年度，结束时间往后加一年
                periodCalendar.add(Calendar.YEAR, 1);
            }
            endTime = periodCalendar.getTimeInMillis();
            // The last bucket is cut off at the range end, giving the same half-open window as the
            // other buckets.
            if (endTime > longValue) {
                endTime = longValue + 1;
            }
            // Each bucket queries its invoices, and each invoice its items, so the number of
            // queries grows with buckets × invoices.
            Cursor allInvoice = activity.database.queryInvoicesBetween(MyApplication.userId, startTime, endTime, MyApplication.companyId);//获取时段内的发票
            double totalIncome = 0;//总收入
            double totalTax = 0;//总税
            double totalExpense = 0;//总支出
            double totalCost = 0;//总成本
            while (allInvoice.moveToNext()) {
                String invoiceID = allInvoice.getString(0);//发票ID
                int showTax = allInvoice.getInt(3);//是否含税
                // Columns 5, 6 and 7 are read by position, so they depend on the column order of
                // queryInvoicesBetween.
                int currencyStyle = allInvoice.getInt(5);//折扣类型，0=百分比，其它=金额
                int discountStyle = allInvoice.getInt(6);//折扣方向，0=减，其它=加
                double incomeDiscountValue = allInvoice.getDouble(7);//折扣值
                ArrayList arrayList2 = new ArrayList();//每个item的map数组
                Cursor queryItemCursor = activity.database.getItemsOfInvoice(invoiceID);//遍历每个收入项目
                double incomeSummary = 0;//发票小计
                while (queryItemCursor.moveToNext()) {
                    double itemQuantity = queryItemCursor.getDouble(queryItemCursor.getColumnIndex("item_quantity"));
                    double itemUnitPrice = queryItemCursor.getDouble(queryItemCursor.getColumnIndex("item_unit_price"));
                    double itemTaxRate = queryItemCursor.getDouble(queryItemCursor.getColumnIndex("item_tax_rate"));
                    int iDataType = queryItemCursor.getInt(queryItemCursor.getColumnIndex("data_type"));
                    int itemDiscountCurrencyStyle = queryItemCursor.getInt(queryItemCursor.getColumnIndex("item_discount_currency_style"));
                    int itemDiscountStyle = queryItemCursor.getInt(queryItemCursor.getColumnIndex("item_discount_style"));
                    double itemDiscountValue = queryItemCursor.getDouble(queryItemCursor.getColumnIndex("item_discount_value"));
                    BigDecimal bigDecimalOne;//每个item的折扣
                    if (itemDiscountStyle == 0) {//减
                        if (itemDiscountCurrencyStyle == 0) {//百分比
                            // The rounding argument 4 passed to the helpers is the value of
                            // BigDecimal.ROUND_HALF_UP.
                            bigDecimalOne = CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -itemQuantity, "")).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemUnitPrice, ""))).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))), 5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            bigDecimalOne = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -itemDiscountValue, ""));//金额
                        }
                    } else if (itemDiscountCurrencyStyle == 0) {
                        bigDecimalOne = CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.concatDouble(itemQuantity, "")).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemUnitPrice, ""))).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""))), 5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        bigDecimalOne = new BigDecimal(app.invoice.AppUtils.concatDouble(itemDiscountValue, ""));
                    }
                    double multiplyAddAndRound = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(app.invoice.AppUtils.concatDouble(itemQuantity, "")), new BigDecimal(app.invoice.AppUtils.concatDouble(itemUnitPrice, "")), bigDecimalOne, 2, 4);
                    incomeSummary += multiplyAddAndRound;
                    Map map = new HashMap();
                    map.put("rate", Double.valueOf(itemTaxRate));//每个item的税率
                    map.put("summary", Double.valueOf(multiplyAddAndRound));//每个item的总金额
                    arrayList2.add(map);// 添加到map数组
                    // Type 0 items add their unit cost × quantity to the cost, unrounded. Example:
                    // cost 30 × quantity 2 adds 60.
                    if (iDataType == 0) {//普通收入，计算成本
                        double itemCost = queryItemCursor.getDouble(queryItemCursor.getColumnIndex("item_cost"));
                        d5Add:
                        {
                            totalCost = itemCost * itemQuantity + totalCost;
                        }
                    } else if (iDataType == 1) {//支出收入，计算支出
                        // Type 1 items add quantity × price, rounded to 2 places, to the expense,
                        // with no item discount or tax applied.
                        double itemSubtotal = new BigDecimal(app.invoice.AppUtils.concatDouble(itemQuantity, "")).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(itemUnitPrice, ""))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        totalExpense = itemSubtotal + totalExpense;
                    }
                }
                queryItemCursor.close();
                BigDecimal bigDecimalTwo;//折扣
                if (discountStyle == 0) {//减
                    if (currencyStyle == 0) {//百分比
                        bigDecimalTwo = CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -incomeSummary, "")).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(incomeDiscountValue, ""))), 5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
                        // A subtracted percentage becomes negative, so each item's share below
                        // lowers its base.
                        incomeDiscountValue = -incomeDiscountValue;
                    } else { //金额，换算成百分比
                        incomeDiscountValue = -incomeDiscountValue;
                        bigDecimalTwo = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), incomeDiscountValue, ""));
                        // A fixed discount becomes a signed percentage of the subtotal. Example:
                        // -20 on 200 gives -10.
                        incomeDiscountValue = (incomeDiscountValue * 100) / incomeSummary;
                    }
                } else if (currencyStyle == 0) {
                    bigDecimalTwo = CommonUtils.divideWithScale(100, new BigDecimal(app.invoice.AppUtils.concatDouble(incomeSummary, "")).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(incomeDiscountValue, ""))), 5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    bigDecimalTwo = new BigDecimal(app.invoice.AppUtils.concatDouble(incomeDiscountValue, ""));
                    incomeDiscountValue = (incomeDiscountValue * 100) / incomeSummary;
                }
                // bigDecimalAdd is the discounted invoice amount before tax.
                BigDecimal bigDecimalAdd = new BigDecimal(app.invoice.AppUtils.concatDouble(incomeSummary, "")).add(bigDecimalTwo);
                double incomeDiscountValue2 = 0;//发票总税额
                Iterator it2 = arrayList2.iterator();
                while (it2.hasNext()) {
                    Map taxSummary = (Map) it2.next();
                    double doubleValue = ((Double) taxSummary.get("rate")).doubleValue();
                    double doubleValue2 = ((Double) taxSummary.get("summary")).doubleValue();
                    // Item share of the invoice discount, then the tax base (extracted from the
                    // gross amount when tax is included) and the item tax at 2 places, as in the
                    // other loaders.
                    BigDecimal bigDecimalDivideAndRound = app.invoice.AppUtils.divideAndRound(100, new BigDecimal(app.invoice.AppUtils.concatDouble(doubleValue2, "")).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(incomeDiscountValue, ""))), 5, 4).setScale(2, BigDecimal.ROUND_HALF_UP);
                    if (showTax == 1) {//含税价，换算出不含税金额
                        bigDecimalDivideAndRound = CommonUtils.multiplyBy(100, new BigDecimal(app.invoice.AppUtils.concatDouble(doubleValue2, "")).add(bigDecimalDivideAndRound)).divide(new BigDecimal("" + (100.0d + doubleValue)), 5, BigDecimal.ROUND_HALF_UP);
                    } else {
                        bigDecimalDivideAndRound = new BigDecimal(app.invoice.AppUtils.concatDouble(doubleValue2, "")).add(bigDecimalDivideAndRound);
                    }
                    double divideToDouble = CommonUtils.divideToDouble(100, new BigDecimal(app.invoice.AppUtils.concatDouble(doubleValue, "")).multiply(bigDecimalDivideAndRound), 2, 4);
                    taxSummary.put("tax_amount", Double.valueOf(divideToDouble));
                    incomeDiscountValue2 += divideToDouble;
                }
                double doubleValue3 = new BigDecimal(app.invoice.AppUtils.concatDouble(incomeDiscountValue2, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                totalTax += doubleValue3;
                // Income is the discounted amount plus tax for tax-exclusive invoices, and the
                // discounted amount alone when tax is included.
                totalIncome += showTax == 0 ? app.invoice.AppUtils.addAndRound(bigDecimalAdd, new BigDecimal(app.invoice.AppUtils.concatDouble(doubleValue3, "")), 2, 4) : bigDecimalAdd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            allInvoice.close();
            // Example: income 1100, cost 300, expense 100 and tax 100 give an earning of 600.
            double earning = totalIncome - totalCost - totalExpense - totalTax;
            // maxDailyTotal is the largest bucket earning, which sets the chart scale.
            activity.maxDailyTotal = Math.max(activity.maxDailyTotal, earning);
            Map map3 = new HashMap();
            int groupMode = activity.groupMode;
            // The labels follow the same rules as in buildGroupedReport: bucket start for months,
            // quarter number and year for quarters, and the year of the last millisecond for
            // years.
            if (groupMode == 0) {
                map3.put("date", Long.valueOf(startTime));
            } else if (groupMode == 1) {
                int quarter = periodIndex % 4;
                if (quarter == 0) {
                    quarter = 4;
                }
                map3.put("quarter", quarter);
                map3.put("year", Integer.valueOf(year));
                if (quarter == 4) {
                    year = 1 + year;
                }
            } else {
                Calendar yearCalendar = Calendar.getInstance();
                yearCalendar.setTimeInMillis(endTime - 1);
                map3.put("year", yearCalendar.get(Calendar.YEAR));
            }
            map3.put("startTime", Long.valueOf(startTime));
            map3.put("endTime", Long.valueOf(endTime));
            // total, expense and tax are stored as text while cost and earning are stored as
            // Double. The exports turn every value into text before parsing it, so both forms are
            // read the same way.
            map3.put("total", new BigDecimal(app.invoice.AppUtils.concatDouble(totalIncome, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "");
            map3.put("cost", Double.valueOf(new BigDecimal(app.invoice.AppUtils.concatDouble(totalCost, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()));
            map3.put("expense", new BigDecimal(app.invoice.AppUtils.concatDouble(totalExpense, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "");
            map3.put("tax", new BigDecimal(app.invoice.AppUtils.concatDouble(totalTax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "");
            double doubleValue4 = new BigDecimal(app.invoice.AppUtils.concatDouble(earning, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            map3.put("earning", Double.valueOf(doubleValue4));
            periodRows.add(map3);
            // grandTotal is the sum of the rounded bucket earnings.
            activity.grandTotal += doubleValue4;
            periodIndex++;
            startTime = endTime;
        }
        activity.reportRows.clear();
        activity.reportRows.addAll((ArrayList) periodRows.clone());
    }

    /**
     * Payment journal (type 9). It reads payments day by day, keeps every payment whose invoice
     * belongs to the current company in summaryList, adds the first payment of each invoice to
     * reportRows, and totals the paid amounts per day.
     */
    public static void buildInvoiceReport(ReportDataActivity activity, long start_time, long end_time) {
        ArrayList invoiceRows = new ArrayList();
        ArrayList dailyTotals = new ArrayList();
        ArrayList seenInvoiceIds = new ArrayList();
        ArrayList paymentRows = new ArrayList();

        String prefix = "";
        String inSettingJson = activity.database.getNumberingInfo(MyApplication.userId);
        if (!TextUtils.isEmpty(inSettingJson)) {
            try {
                // A numbering setting that fails to parse leaves the prefix empty.
                prefix = new JSONObject(inSettingJson).optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
                prefix = "";
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time);
        long dayEnd;
        activity.maxDailyTotal = 0;
        activity.grandTotal = 0;
        // The local grandTotal holds the current day's sum. It is added to the activity total and
        // then reset at the end of each day.
        double grandTotal = 0;
        long dayStart = start_time;
        while (dayStart < end_time) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            dayEnd = calendar.getTimeInMillis();
            // The payments query takes only the user and the day window. The company is checked
            // through the invoice lookup below.
            Cursor queyrInvoiceBook = activity.database.queryPaymentsBetween(MyApplication.userId, dayStart, dayEnd);
            while (queyrInvoiceBook.moveToNext()) {
                long date = queyrInvoiceBook.getLong(queyrInvoiceBook.getColumnIndex("data_date0"));
                String description = queyrInvoiceBook.getString(queyrInvoiceBook.getColumnIndex("data_description"));
                String father_id = queyrInvoiceBook.getString(queyrInvoiceBook.getColumnIndex("data_father_id"));
                double amount = queyrInvoiceBook.getDouble(queyrInvoiceBook.getColumnIndex("pay_amount"));
                double amountTwo = new BigDecimal(app.invoice.AppUtils.concatDouble(amount, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                // A payment whose invoice is not found for this company is skipped entirely: it is
                // neither listed nor counted in the totals.
                Cursor selectInvoiceFromID = activity.database.queryInvoiceOfCompany(father_id, MyApplication.companyId);
                if (selectInvoiceFromID.getCount() > 0) {
                    int number = app.invoice.AppUtils.getIntColumn(selectInvoiceFromID, "in_number");
                    long issue_date = selectInvoiceFromID.getLong(selectInvoiceFromID.getColumnIndex("data_date0"));
                    String client_name = selectInvoiceFromID.getString(selectInvoiceFromID.getColumnIndex("client_name"));
                    long due_date = selectInvoiceFromID.getLong(selectInvoiceFromID.getColumnIndex("data_date1"));
                    double balance_amount = selectInvoiceFromID.getDouble(selectInvoiceFromID.getColumnIndex("balance_amount"));
                    double total_amount = selectInvoiceFromID.getDouble(selectInvoiceFromID.getColumnIndex("total_amount"));
                    int compare = selectInvoiceFromID.getInt(selectInvoiceFromID.getColumnIndex("in_hasSent"));
                    long remindDate = selectInvoiceFromID.getLong(selectInvoiceFromID.getColumnIndex("remindDate"));
                    Map map = new HashMap();
                    map.put("payDate", date);
                    map.put("description", description);
                    map.put("amount", amountTwo);
                    map.put("invoiceID", father_id);
                    map.put("clientName", client_name);
                    map.put("invoiceNumber", number);
                    map.put("prefix", prefix);
                    map.put("dueDate", due_date);
                    map.put("invoiceDate", issue_date);
                    paymentRows.add(map);
                    // Every matching payment counts toward the day total, including later payments
                    // of an invoice that is already listed.
                    grandTotal += amountTwo;
                    // An invoice paid several times within the range is listed once. Its amount is
                    // that of its first payment, while summaryList keeps every payment.
                    if (!seenInvoiceIds.contains(father_id)) {
                        seenInvoiceIds.add(father_id);
                        Map map2 = new HashMap();
                        map2.put("payDate", date);
                        map2.put("description", description);
                        map2.put("amount", amountTwo);
                        map2.put("invoiceID", father_id);
                        map2.put("invoiceNumber", number);
                        map2.put("prefix", prefix);
                        map2.put("invoiceDate", issue_date);
                        map2.put("clientName", client_name);
                        map2.put("dueDate", due_date);
                        map2.put("balance", balance_amount);
                        map2.put("total", total_amount);
                        map2.put("hasSent", compare);
                        map2.put("remindDate", remindDate);
                        invoiceRows.add(map2);
                    }
                }
                selectInvoiceFromID.close();
            }
            queyrInvoiceBook.close();
            // maxDailyTotal is the largest single-day payment sum.
            activity.maxDailyTotal = Math.max(activity.maxDailyTotal, grandTotal);
            activity.grandTotal += grandTotal;
            Map dailyTotal = new HashMap();
            dailyTotal.put("total", Double.valueOf(grandTotal));
            dailyTotal.put("time", Long.valueOf(dayStart));
            dailyTotals.add(dailyTotal);
            grandTotal = 0;
            dayStart = dayEnd;
        }
        activity.dailyRows.clear();
        activity.dailyRows.addAll((ArrayList) dailyTotals.clone());
        activity.reportRows.clear();
        activity.reportRows.addAll((ArrayList) invoiceRows.clone());
        // summaryList gets every payment row, which message 0 passes on with refreshPayments.
        activity.summaryList.clear();
        activity.summaryList.addAll((ArrayList) paymentRows.clone());
    }

    /**
     * Time-entry journal (type 8). It reads entries day by day, adds their durations in seconds to
     * a per-day total, lists each entry once in reportRows and keeps the day's hours and minutes
     * in dailyRows. grandTotal and maxDailyTotal are in seconds.
     */
    public static void buildTimeEntryReport(ReportDataActivity activity, long start_time, long end_time) {
        ArrayList entryRows = new ArrayList();
        ArrayList dailyTimes = new ArrayList();
        ArrayList seenEntryIds = new ArrayList();
        activity.maxDailyTotal = 0;
        activity.grandTotal = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time);
        long dayStart = start_time;
        while (dayStart < end_time) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            long dayEnd = calendar.getTimeInMillis();
            // Entries are queried per day window. An entry returned for several days is listed
            // once but adds its duration each time it is returned.
            Cursor cur = activity.database.queryTimeEntriesBetween(MyApplication.userId, dayStart, dayEnd, MyApplication.companyId);
            long totalTime = 0;
            while (cur.moveToNext()) {
                String data_id = cur.getString(cur.getColumnIndex("data_id"));
                long date0 = cur.getLong(cur.getColumnIndex("data_date0"));
                long date1 = cur.getLong(cur.getColumnIndex("data_date1"));
                String description = cur.getString(cur.getColumnIndex("data_description"));
                String client_name = cur.getString(cur.getColumnIndex("client_name"));
                int isAllDay = cur.getInt(cur.getColumnIndex("item_time_isAllDay"));
                String client_photo = cur.getString(cur.getColumnIndex("client_photo_id"));
                String attachment = cur.getString(cur.getColumnIndex("item_e_attachment"));
                if (isAllDay == 0) {
                    // A timed entry adds its length in seconds, clipped to the whole report range
                    // rather than to the day. Example: 09:00 to 10:30 inside the range adds 5400.
                    totalTime = (Math.min(end_time, date1) - Math.max(start_time, date0)) / 1000 + totalTime;
                } else {
                    // 全天条目：按天数计时，先把起止时间都归零到当天0点
                    Calendar startDay = Calendar.getInstance();
                    // Both ends are set to midnight so that the loop below counts calendar days
                    // only, whatever the times of day.
                    startDay.setTimeInMillis(date0);
                    startDay.set(Calendar.HOUR_OF_DAY, 0);
                    startDay.set(Calendar.MINUTE, 0);
                    startDay.set(Calendar.SECOND, 0);
                    startDay.set(Calendar.MILLISECOND, 0);
                    Calendar endDay = Calendar.getInstance();
                    endDay.setTimeInMillis(date1);
                    endDay.set(Calendar.HOUR_OF_DAY, 0);
                    endDay.set(Calendar.MINUTE, 0);
                    endDay.set(Calendar.SECOND, 0);
                    endDay.set(Calendar.MILLISECOND, 0);
                    // days starts at 1 so both ends count. Example: 3 Mar to 5 Mar takes two
                    // steps, giving 3 days or 259200 seconds.
                    int days = 1;
                    while (startDay.getTimeInMillis() < endDay.getTimeInMillis()) {
                        startDay.add(Calendar.DAY_OF_MONTH, 1);
                        days++;
                    }
                    totalTime += (long) (days * 24 * 3600);
                }
                // seenEntryIds keeps one row per entry across every day of the range.
                if (!seenEntryIds.contains(data_id)) {
                    seenEntryIds.add(data_id);
                    Map map = new HashMap();
                    map.put("description", description);
                    map.put("dateStart", date0);
                    map.put("dateEnd", date1);
                    map.put("clientName", client_name);
                    map.put("isAllDay", isAllDay);
                    map.put("data_id", data_id);
                    map.put("client_photo", client_photo);
                    map.put("attachment", attachment);
                    entryRows.add(map);
                }
            }
            cur.close();
            activity.maxDailyTotal = Math.max(activity.maxDailyTotal, (double) totalTime);
            activity.grandTotal += (double) totalTime;
            // Example: 5400 seconds give hour 1 and minute 30. Leftover seconds are dropped.
            int hour = (int) (totalTime / 3600);
            int minute = (int) ((totalTime % 3600) / 60);
            Log.e("time entry report", hour + "  " + minute);
            Map dailyTime = new HashMap();
            dailyTime.put("hour", hour);
            dailyTime.put("minute", minute);
            dailyTime.put("time", dayStart);
            dailyTimes.add(dailyTime);
            dayStart = dayEnd;
        }
        activity.reportRows.clear();
        activity.reportRows.addAll((ArrayList) entryRows.clone());
        activity.dailyRows.clear();
        activity.dailyRows.addAll((ArrayList) dailyTimes.clone());
    }

    /**
     * Range dialog for types 1, 2 and 6, with month, quarter and year tabs. Month mode picks a
     * calendar month; quarter and year modes pick within the tax years of clientRows, with an
     * "all" entry in year mode. Done computes lastStartTime and lastEndTime, sets dateText and
     * reruns the loader.
     */
    public final void showDateDialog() {
        Log.e("groupType",groupMode+"  ");


        View contentView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_date_wheel_view, null);

        // The three wheels share one layout. The chosen tab decides which of them is shown and
        // which list the year wheel holds.
        monthWheel = contentView.findViewById(R.id.wheel_1);
        quarterWheel = contentView.findViewById(R.id.wheel_2);
        yearWheel = contentView.findViewById(R.id.wheel_3);
        TextView taxYearText = contentView.findViewById(R.id.tax_year_tv);

        monthTab = contentView.findViewById(R.id.tab_month);
        quarterTab = contentView.findViewById(R.id.tab_quarter);
        yearTab = contentView.findViewById(R.id.tab_year);

        monthWheel.setCyclic(false);
        quarterWheel.setCyclic(false);
        yearWheel.setCyclic(false);
        monthWheel.setTextSize(19f);
        quarterWheel.setTextSize(19f);
        yearWheel.setTextSize(19f);

        // The dialog opens on the tab of the current groupMode.
        highlightTab(groupMode);

        List<String> months = Arrays.asList(
                getResources().getStringArray(R.array.month_array)
        );
        monthWheel.setAdapter(new app.wheel.ArrayWheelAdapter(months, 6));

        // The month wheel is only moved if the stored index exists in the month array.
        if(months.size() > selectedMonth) monthWheel.setCurrentItem(selectedMonth);


        List<String> quarters = new ArrayList<>();

        quarters.add("Q1");
        quarters.add("Q2");
        quarters.add("Q3");
        quarters.add("Q4");

        quarterWheel.setAdapter(new app.wheel.ArrayWheelAdapter(quarters, 6));
        // The quarter wheel always has four entries, so any index from 0 to 3 is valid here.
        quarterWheel.setCurrentItem(currentQuarter);


        // taxYears is created once and captured by the year-tab listener and the year wheel
        // listener. The tab fills the same instance again, so both listeners always see the
        // current list.
        ArrayList<String> taxYears = new ArrayList<>();


        // If selectedYear is not among the years, it is replaced by
        // CommonUtils.getFromEnd(calendarYears, 1); the month tab listener, in the same case,
        // takes the last and latest year. The wheel is only moved when the year is found.
        if (groupMode == 0) {
            yearWheel.setAdapter(new app.wheel.ArrayWheelAdapter(calendarYears, 6));
            if (calendarYears.size() > 0) {
                if (calendarYears.contains(selectedYear)) {
                    yearWheel.setCurrentItem(calendarYears.indexOf(selectedYear));
                } else {
                    selectedYear = (int) CommonUtils.getFromEnd(calendarYears, 1);
                }
            }

            monthWheel.setVisibility(View.VISIBLE);
            quarterWheel.setVisibility(View.GONE);
            taxYearText.setVisibility(View.GONE);


        } else if (groupMode == 1) {
            // Quarter mode lists the tax-year labels, whose positions match boundaries, which Done
            // relies on to find the year's end.
            yearWheel.setAdapter(new app.wheel.ArrayWheelAdapter(clientRows, 6));
            if (clientRows.size() > 0) {
                if (clientRows.contains(lastYear)) {
                    yearWheel.setCurrentItem(clientRows.indexOf(lastYear));
                } else {
                    lastYear = (int) CommonUtils.getFromEnd(clientRows, 1);
                }
            }

            monthWheel.setVisibility(View.GONE);
            quarterWheel.setVisibility(View.VISIBLE);
            taxYearText.setVisibility(View.VISIBLE);

        } else if (groupMode == 2) {


            // Year mode lists the tax years as text followed by the localized "all" entry, so the
            // last position means all tax years.
            for (int j = 0; j < clientRows.size(); j++) {

                taxYears.add(clientRows.get(j) + "");

            }
            taxYears.add(getResources().getString(R.string.all));
            String startYearText = lastYear + "";
            // lastYear 0 stands for all tax years, so the "all" entry is the one preselected.
            if(lastYear == 0) startYearText = getResources().getString(R.string.all);

            yearWheel.setAdapter(new app.wheel.ArrayWheelAdapter(taxYears, 6));

            if(taxYears.size() > 1){
                if(taxYears.contains(startYearText)){
                    yearWheel.setCurrentItem(taxYears.indexOf(startYearText));
                }else{
                    lastYear = Integer.parseInt((String)CommonUtils.getFromEnd(taxYears, 2));

                }
            }



            monthWheel.setVisibility(View.GONE);
            quarterWheel.setVisibility(View.GONE);


            taxYearText.setVisibility(View.VISIBLE);

        }

        // From here on only the tabs change pendingGroupType, and groupMode changes only when Done
        // is pressed.
        pendingGroupType = groupMode;

        // Each tab shows its wheels and reloads the year wheel with its own list, picking the
        // stored year or a fallback when that year is missing.
        monthTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 0;
                monthWheel.setVisibility(View.VISIBLE);
                quarterWheel.setVisibility(View.GONE);
                taxYearText.setVisibility(View.GONE);
                yearWheel.setAdapter(new app.wheel.ArrayWheelAdapter(calendarYears, 6));
                if(calendarYears.size() > 0) {
                    if(calendarYears.contains(selectedYear)){
                        yearWheel.setCurrentItem(calendarYears.indexOf(selectedYear));
                    }else {
                        selectedYear = (int) calendarYears.get(calendarYears.size() - 1);
                    }
                }


                highlightTab(pendingGroupType);
            }
        });

        quarterTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 1;
                monthWheel.setVisibility(View.GONE);
                quarterWheel.setVisibility(View.VISIBLE);
                taxYearText.setVisibility(View.VISIBLE);
                // lastYear 0 (all) has no quarters, so the quarter tab replaces it with a real tax
                // year before looking it up.
                if(lastYear == 0) lastYear = (int)CommonUtils.getFromEnd(clientRows, 1);
                yearWheel.setAdapter(new app.wheel.ArrayWheelAdapter(clientRows, 6));
                if(clientRows.size() > 0) {
                    if(clientRows.contains(lastYear)){
                        yearWheel.setCurrentItem(clientRows.indexOf(lastYear));
                    }else {
                        lastYear = (int)CommonUtils.getFromEnd(clientRows, 1);
                    }
                }
                highlightTab(pendingGroupType);
            }
        });

        yearTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 2;
                monthWheel.setVisibility(View.GONE);
                quarterWheel.setVisibility(View.GONE);
                taxYearText.setVisibility(View.VISIBLE);

                // The list is cleared and refilled in place rather than replaced, which keeps the
                // wheel listener's captured reference valid.
                taxYears.clear();


                for (int j = 0; j < clientRows.size(); j++) {

                    taxYears.add(clientRows.get(j) + "");

                }
                taxYears.add(getResources().getString(R.string.all));
                String startYearText = lastYear + "";
                if(lastYear == 0) startYearText = getResources().getString(R.string.all);



                yearWheel.setAdapter(new app.wheel.ArrayWheelAdapter(taxYears, 6));

                if(taxYears.size() > 1){
                    if(taxYears.contains(startYearText)){
                        yearWheel.setCurrentItem(taxYears.indexOf(startYearText));
                    }else{
                        // Fallback when the stored year is missing: the entry just before "all",
                        // which is the latest tax year.
                        lastYear = Integer.parseInt(taxYears.get(taxYears.size() - 2));

                    }
                }

                highlightTab(pendingGroupType);
            }
        });


        // The wheel listeners write their fields as soon as a wheel turns. selectedMonth,
        // currentQuarter, selectedYear and lastYear therefore keep the last positions even after
        // Cancel; only groupMode waits for Done.
        monthWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int i) {
                selectedMonth = i;
                Log.e("selectMonth 11",selectedMonth+"  ");
            }
        });

        quarterWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int i) {

                currentQuarter = i;

            }
        });


        yearWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int i) {
                // The same wheel index refers to a different list depending on the pending tab:
                // calendarYears for months, clientRows for quarters and taxYears for years.
                if (pendingGroupType == 0) {

                    selectedYear = (int) calendarYears.get(i);
                } else if (pendingGroupType == 1) {

                    if (i < clientRows.size()) {

                      lastYear = (int) clientRows.get(i);

                    } else {

                        lastYear = 0;//0 means all
                    }



                } else {
                    // In year mode every index before the last is a year given as text, and the
                    // last index is "all", stored as 0.
                    if (i < taxYears.size() - 1) {

                        lastYear = Integer.parseInt(taxYears.get(i));
                    } else {
                        lastYear = 0;//0 means all
                    }


                }

                Log.e("selectYear",selectedYear+" --- "+lastYear);
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(contentView);


        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar calendar = Calendar.getInstance();

                // Every mode produces a half-open range: lastEndTime is the first millisecond
                // after the chosen period.
                switch (pendingGroupType) {
                    case 0:
                        // Month mode: from the 1st of the chosen month at 00:00 to the 1st of the
                        // next month.
                        calendar.set(Calendar.YEAR, selectedYear);
                        calendar.set(Calendar.MONTH, selectedMonth);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        lastStartTime = calendar.getTimeInMillis();
                        calendar.add(Calendar.MONTH, 1);
                        lastEndTime = calendar.getTimeInMillis();
                        dateText.setText(AppUtils.formatMonthYear(lastStartTime));
                        break;
                    case 1:
                        // The boundary + 1 ms is the start of the next tax year. Going back 3 × (4
                        // − currentQuarter) months gives the quarter's start. Example: boundary 31
                        // Mar 2025 23:59:59.999 and index 0 give 1 Apr 2024 to 1 Jul 2024, and
                        // index 3 gives 1 Jan 2025 to 1 Apr 2025.
                        lastEndTime = boundaries.get(clientRows.indexOf(lastYear)) + 1;
                        calendar.setTimeInMillis(lastEndTime);
                        // step back from the tax year end to the start of the chosen quarter,
                        // which ends three months later
                        calendar.add(Calendar.MONTH, -3 * (4 - currentQuarter));
                        lastStartTime = calendar.getTimeInMillis();
                        calendar.add(Calendar.MONTH, 3);
                        lastEndTime = calendar.getTimeInMillis();
                        dateText.setText("Q" + (currentQuarter + 1) + " " + lastYear + " " + getResources().getString(R.string.tax_year));
                        Log.e("quarter date", dateText.getText() + "  ");

                        break;
                    case 2:

                        // All tax years: the end comes from the boundary picked by
                        // CommonUtils.getFromEnd(boundaries, 2), + 1 ms, and the start is one year
                        // before the first boundary.
                        if(lastYear == 0){
                            lastEndTime = (long)CommonUtils.getFromEnd(boundaries, 2) + 1;
                            calendar.setTimeInMillis(boundaries.get(0));
                            calendar.add(Calendar.YEAR, -1);
                            lastStartTime = calendar.getTimeInMillis();
                            dateText.setText(getResources().getString(R.string.all) + " " + getResources().getString(R.string.tax_year));

                        }else {

                            // A single tax year runs from the year before its boundary + 1 ms to
                            // that boundary + 1 ms. Example: 1 Apr 2024 to 1 Apr 2025.
                            lastEndTime = boundaries.get(clientRows.indexOf(lastYear)) + 1;
                            calendar.setTimeInMillis(lastEndTime);
                            calendar.add(Calendar.YEAR, -1);
                            lastStartTime = calendar.getTimeInMillis();
                            dateText.setText(lastYear + " " + getResources().getString(R.string.tax_year));

                        }


                        break;
                }
                // groupMode is set before the loader is submitted, so the handler and the exports
                // see the new grouping.
                groupMode = pendingGroupType;

                // Only the three types that open this dialog are reloaded. The handler then
                // refreshes the views with message 0.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (reportType == 1) {
                            loadClientReport(ReportDataActivity.this, lastStartTime, lastEndTime);
                        }else if (reportType == 2) {
                            buildReport(ReportDataActivity.this, lastStartTime, lastEndTime);
                        }else if (reportType == 6) {
                            loadCategoryReport(ReportDataActivity.this, lastStartTime, lastEndTime);
                        }




                        messageHandler.sendEmptyMessage(0);
                    }
                });

            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog alert = builder.create();

        alert.show();

    }

    public WheelView wheel_month;

    //##########Var decl for export excel#############################################
    public WritableCellFormat format_title = null;//report title cell format
    public WritableCellFormat format_payButton_title = null;//column header cell format
    public WritableCellFormat format_center_cell = null;//data cell format

    /**
     * Writes the rows of the selected report into an Excel workbook and returns the file path.
     */
    public final String exportToExcel() throws IOException, WriteException {
        // The cell formats are built again on every export, before any cell is written.
        initExcelFormats();

        ArrayList<String> titleCells = new ArrayList<>();

        // The file goes to basePath/Files, which is created when missing.
        String staPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.basePath, "/Files");
        File file = new File(staPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The file name is fixed, so each export deletes and replaces the previous spreadsheet.
        File resultExcel = new File(file, "invoice_excel.xls");
        if (resultExcel.exists()) {
            resultExcel.delete();
        }

        resultExcel.createNewFile();
        WritableWorkbook book = Workbook.createWorkbook(resultExcel);
        WritableSheet ws;

        // Every case writes the same layout: row 0 is a merged title, row 1 holds the headers,
        // data starts at row 2 and the totals follow the last data row. The keys read in each case
        // must match the keys of the loader for that type.
        switch (reportType){
            case 0:{
                titleCells.add(getResources().getString(R.string.date));
                titleCells.add(getResources().getString(R.string.sales));
                titleCells.add(getResources().getString(R.string.paid_amount));
                titleCells.add(getResources().getString(R.string.owed_amount));
                titleCells.add(getResources().getString(R.string.tax));
                //get current sheet
                ws = app.outline.TextAndExportUtils.createSheet(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                // The title reads as the report title followed by the date label in parentheses,
                // built from titleText and dateText.
                StringBuilder builder = new StringBuilder();
                app.outline.TextAndExportUtils.appendText(titleText, builder, "(");
                String titleReport = app.outline.TextAndExportUtils.appendTextString(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                // The loop advances i to the value setColumnWidth returns, which must be the next
                // column index for every header to be written once and for the loop to end.
                for (int i = 0; i < titleCells.size(); i = app.outline.TextAndExportUtils.setColumnWidth(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                // m is found with indexOf. With no rows it stays 0, so the total lands on row 3
                // and row 2 stays empty.
                int m = 0;

                double page_total = 0;
                double page_paid = 0;
                double page_balance = 0;
                double total_tax = 0;

                for (Map<String, Object> object : reportRows) {
                    m = reportRows.indexOf(object);

                    String label;
                    if (groupMode == 0) {
                        // groupMode 0 needs a millisecond timestamp under "date". A missing key
                        // becomes the text "null" here, and parseLong then throws
                        // NumberFormatException.
                        label = AppUtils.formatMonthYear(Long.parseLong("" + object.get("date")));
                    } else if (groupMode == 1) {
                        label = StringAndPrefsUtils.builderOf("Q").append(object.get("quarter")).append(" ").append(object.get("year")).toString();
                    } else {
                        label = CommonUtils.appendMapValue(object, "year", new StringBuilder(), "");
                    }
                    double t = CommonUtils.parseMapDouble(object, "total", new StringBuilder(), "");
                    double p = CommonUtils.parseMapDouble(object, "balance", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.parseMapDouble(object, "tax", new StringBuilder(), "");

                    // Paid is derived as total − balance. Example: total 108 and balance 40 give
                    // 68 paid.
                    double paid = t - p;
                    page_balance += p;
                    total_tax += tx;
                    page_total += t;
                    page_paid += paid;

                    ws.addCell(new Label(0, m + 2, label, format_center_cell));
                    String addRecord = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(1, m + 2, addRecord, format_center_cell));
                    String paidA = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, paid);
                    ws.addCell(new Label(2, m + 2, paidA, format_center_cell));
                    String balanceText = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, p);
                    ws.addCell(new Label(3, m + 2, balanceText, format_center_cell));
                    String descriptA = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(4, m + 2, descriptA, format_center_cell));
                }

                // The totals row sums the exported values rather than using grandTotal.
                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                String gtotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(1, m + 3, gtotal, format_center_cell));
                String gPaid = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_paid);
                ws.addCell(new Label(2, m + 3, gPaid, format_center_cell));
                String gdue = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_balance);
                ws.addCell(new Label(3, m + 3, gdue, format_center_cell));
                String gTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                // The last cell goes through addCellAndClose together with the workbook; no other
                // call in this case writes or closes book.
                app.outline.TextAndExportUtils.addCellAndClose(ws, new Label(4, m + 3, gTax, format_center_cell), book);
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
                ws = app.outline.TextAndExportUtils.createSheet(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                app.outline.TextAndExportUtils.appendText(titleText, builder, "(");
                String titleReport = app.outline.TextAndExportUtils.appendTextString(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = app.outline.TextAndExportUtils.setColumnWidth(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                int m = 0;

                double page_total = 0;
                double page_paid = 0;
                double page_balance = 0;
                double total_tax = 0;

                // Percentages use grandTotal as their base; message 0 has already rounded it to 2
                // places.
                for (Map<String, Object> object : reportRows) {
                    m = reportRows.indexOf(object);
                    String model = CommonUtils.appendMapValue(object, "name", new StringBuilder(), "");
                    double t = CommonUtils.parseMapDouble(object, "total", new StringBuilder(), "");
                    double b = CommonUtils.parseMapDouble(object, "balance", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.parseMapDouble(object, "tax", new StringBuilder(), "");
                    //get percent
                    BigDecimal x = new BigDecimal(100 * t + "");
                    // Example: a client total of 54 against a grandTotal of 216 gives 5400 / 216 =
                    // 25.00 %. A grandTotal of 0 makes divide throw ArithmeticException, which
                    // onOptionsItemSelected catches and reports with the no_file toast.
                    BigDecimal y = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), grandTotal, ""));
                    int round = BigDecimal.ROUND_HALF_UP;
                    double percent = (x.divide(y,2,round)).doubleValue();

                    double paid = t - b;
                    page_paid += paid;
                    page_balance += b;
                    total_tax += tx;
                    page_total += t;

                    ws.addCell(new Label(0,m + 2  , model, format_center_cell));

                    String dateTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(1, m + 2, dateTotal, format_center_cell));
                    ws.addCell(new Label(2, m + 2, app.invoice.AppUtils.concatDouble(percent,"%"), format_center_cell));
                    String paidTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, paid);
                    ws.addCell(new Label(3, m + 2, paidTotal, format_center_cell));
                    String balanceTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, b);
                    ws.addCell(new Label(4, m + 2, balanceTotal, format_center_cell));
                    String descripTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(5, m + 2, descripTax, format_center_cell));
                }

                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                String gTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(1, m + 3, gTotal, format_center_cell));
                // The total row always shows 100 % rather than the sum of the rounded percentages.
                String gPT = "100%";
                ws.addCell(new Label(2, m + 3, gPT, format_center_cell));
                String gPaid = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_paid);
                ws.addCell(new Label(3, m + 3, gPaid, format_center_cell));
                String gBalance = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_balance);
                ws.addCell(new Label(4, m + 3, gBalance, format_center_cell));
                String gTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                app.outline.TextAndExportUtils.addCellAndClose(ws, new Label(5, m + 3, gTax, format_center_cell), book);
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
                ws = app.outline.TextAndExportUtils.createSheet(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                app.outline.TextAndExportUtils.appendText(titleText, builder, "(");
                String titleReport = app.outline.TextAndExportUtils.appendTextString(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = app.outline.TextAndExportUtils.setColumnWidth(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                double average = 0;
                double page_total = 0;
                double units = 0;
                double tax = 0;

                // m starts at -1 and is increased per row. With no rows the totals land directly
                // on row 2.
                int m = -1;
                for (Map<String, Object> object : reportRows) {
                    m++;
                    String model = CommonUtils.appendMapValue(object, "name", new StringBuilder(), "");
                    double t = CommonUtils.parseMapDouble(object, "total", new StringBuilder(), "");
                    //qnty
                    double qnty = CommonUtils.parseMapDouble(object, "quantity", new StringBuilder(), "");
                    //Avg price
                    double avg_p = CommonUtils.parseMapDouble(object, "avg_price", new StringBuilder(), "");
                    //unitType
                    String type = CommonUtils.appendMapValue(object, "unitType", new StringBuilder(), "");
                    //tax
                    double t_tax = CommonUtils.parseMapDouble(object, "tax", new StringBuilder(), "");

                    //get percent
                    BigDecimal x1 = new BigDecimal(100 * t + "");
                    BigDecimal y1 = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), grandTotal, ""));
                    // 4 is the value of BigDecimal.ROUND_HALF_UP, the rounding used by the other
                    // percentages.
                    int round = 4;
                    double percent = (x1.divide(y1,2,round)).doubleValue();

                    tax += t_tax;
                    units += qnty;
                    // The average-price column in the total row is the sum of the rows' average
                    // prices.
                    average += avg_p;
                    page_total += t;

                    ws.addCell(new Label(0, m + 2, model, format_center_cell));

                    String dateText = CommonUtils.appendDouble(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(1, m + 2, dateText, format_center_cell));
                    ws.addCell(new Label(2, m + 2, app.invoice.AppUtils.concatDouble(percent,"%"), format_center_cell));
                    ws.addCell(new Label(3, m + 2, type, format_center_cell));
                    ws.addCell(new Label(4, m + 2, app.invoice.AppUtils.concatDouble(qnty, ""), format_center_cell));
                    String avg = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, avg_p);
                    ws.addCell(new Label(5, m + 2, avg, format_center_cell));
                    String descripTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, t_tax);
                    ws.addCell(new Label(6, m + 2, descripTax, format_center_cell));

                }

                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                String staLabel = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(1, m + 3, staLabel, format_center_cell));
                ws.addCell(new Label(2, m + 3, "100%", format_center_cell));
                ws.addCell(new Label(3, m + 3, "-", format_center_cell));
                ws.addCell(new Label(4, m + 3, app.invoice.AppUtils.concatDouble(units, ""), format_center_cell));
                String aver = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, average);

                ws.addCell(new Label(5, m + 3, aver, format_center_cell));
                String taxA = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, tax);
                app.outline.TextAndExportUtils.addCellAndClose(ws, new Label(6, m + 3, taxA, format_center_cell), book);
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
                ws = app.outline.TextAndExportUtils.createSheet(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                app.outline.TextAndExportUtils.appendText(titleText, builder, "(");
                String titleReport = app.outline.TextAndExportUtils.appendTextString(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = app.outline.TextAndExportUtils.setColumnWidth(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                int m = 0;

                double page_total = 0;
                double page_paid = 0;
                double page_balance = 0;
                double total_tax = 0;

                // Invoice journal layout: one row per invoice, with its date, prefixed number,
                // client, total, paid, owed and tax.
                for (Map<String, Object> object : reportRows) {
                    m = reportRows.indexOf(object);
                    String prefix = CommonUtils.appendMapValue(object, "prefix", new StringBuilder(), "");
                    String invoiceNumber = CommonUtils.appendMapValue(object, "invoiceNumber", new StringBuilder(), "");
                    String model = CommonUtils.appendMapValue(object, "clientName", new StringBuilder(), "");
                    long d = CommonUtils.parseMapLong(object, "invoiceDate", new StringBuilder(), "");

                    double t = CommonUtils.parseMapDouble(object, "total", new StringBuilder(), "");
                    double b = CommonUtils.parseMapDouble(object, "balance", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.parseMapDouble(object, "tax", new StringBuilder(), "");

                    double paid = t - b;
                    total_tax += tx;
                    page_total += t;
                    page_paid += paid;
                    page_balance += b;


                    // The invoice date is stored in milliseconds and formatted with
                    // AppUtils.formatWeekdayDate.
                    ws.addCell(new Label(0, m + 2, AppUtils.formatWeekdayDate(d), format_center_cell));
                    // The invoice number is shown with the prefix from the numbering settings in
                    // front of it.
                    ws.addCell(new Label(1, m + 2  , CommonUtils.concat(prefix, invoiceNumber), format_center_cell));
                    ws.addCell(new Label(2, m + 2  , model, format_center_cell));

                    String dateTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(3, m + 2, dateTotal, format_center_cell));
                    String paidTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, paid);
                    ws.addCell(new Label(4, m + 2, paidTotal, format_center_cell));
                    String balanceTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, b);
                    ws.addCell(new Label(5, m + 2, balanceTotal, format_center_cell));
                    String descripTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(6, m + 2, descripTax, format_center_cell));
                }

                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                ws.addCell(new Label(1, m + 3, "-", format_center_cell));
                ws.addCell(new Label(2, m + 3, "-", format_center_cell));
                String gTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(3, m + 3, gTotal, format_center_cell));
                String gPaid = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_paid);
                ws.addCell(new Label(4, m + 3, gPaid, format_center_cell));
                String gBalance = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_balance);
                ws.addCell(new Label(5, m + 3, gBalance, format_center_cell));
                String gTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                app.outline.TextAndExportUtils.addCellAndClose(ws, new Label(6, m + 3, gTax, format_center_cell), book);
                break;
            }

            case 4: {
                titleCells.add(getResources().getString(R.string.invoice) + "#");
                titleCells.add(getResources().getString(R.string.sales));
                titleCells.add(getResources().getString(R.string.paid_amount));
                titleCells.add(getResources().getString(R.string.owed_amount));
                titleCells.add(getResources().getString(R.string.tax));
                //get current sheet
                ws = app.outline.TextAndExportUtils.createSheet(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                app.outline.TextAndExportUtils.appendText(titleText, builder, "(");
                String titleReport = app.outline.TextAndExportUtils.appendTextString(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = app.outline.TextAndExportUtils.setColumnWidth(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                double total_tax = 0;
                double page_total = 0;
                double page_paid = 0;
                double page_balance = 0;

                int m = -1;
                // Client invoices use the same layout without a client column, since every row
                // belongs to the one client.
                for (Map<String, Object> object : reportRows) {
                    m++;
                    String prefix = CommonUtils.appendMapValue(object, "prefix", new StringBuilder(), "");
                    String invoiceNumber = CommonUtils.appendMapValue(object, "invoiceNumber", new StringBuilder(), "");
                    Objects.toString(object.get("clientName"));
                    long d = CommonUtils.parseMapLong(object, "invoiceDate", new StringBuilder(), "");

                    double t = CommonUtils.parseMapDouble(object, "total", new StringBuilder(), "");
                    double b = CommonUtils.parseMapDouble(object, "balance", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.parseMapDouble(object, "tax", new StringBuilder(), "");

                    double paid = t - b;
                    total_tax += tx;
                    page_total += t;
                    page_paid += paid;
                    page_balance += b;


                    ws.addCell(new Label(0, m + 2, AppUtils.formatWeekdayDate(d), format_center_cell));
                    // Same prefixed invoice number as in the invoice journal.
                    ws.addCell(new Label(1, m + 2, CommonUtils.concat(prefix, invoiceNumber), format_center_cell));

                    String dateTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(2, m + 2, dateTotal, format_center_cell));
                    String paidTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, paid);
                    ws.addCell(new Label(3, m + 2, paidTotal, format_center_cell));
                    String balanceTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, b);
                    ws.addCell(new Label(4, m + 2, balanceTotal, format_center_cell));
                    String descripTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(5, m + 2, descripTax, format_center_cell));
                }
                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                ws.addCell(new Label(1, m + 3, "-", format_center_cell));
                String gTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(2, m + 3, gTotal, format_center_cell));
                String gPaid = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_paid);
                ws.addCell(new Label(3, m + 3, gPaid, format_center_cell));
                String gBalance = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_balance);
                ws.addCell(new Label(4, m + 3, gBalance, format_center_cell));
                String gTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                app.outline.TextAndExportUtils.addCellAndClose(ws, new Label(5, m + 3, gTax, format_center_cell), book);
            break;
        }

            case 6:{
                titleCells.add(getResources().getString(R.string.category));
                titleCells.add(getResources().getString(R.string.expense_qty));
                titleCells.add(getResources().getString(R.string.total_amount));
                titleCells.add(getResources().getString(R.string.tax));
                //get current sheet
                ws = app.outline.TextAndExportUtils.createSheet(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                app.outline.TextAndExportUtils.appendText(titleText, builder, "(");
                String titleReport = app.outline.TextAndExportUtils.appendTextString(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = app.outline.TextAndExportUtils.setColumnWidth(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }
                int qnty = 0;
                double page_total = 0;
                double total_tax = 0;

                int m = -1;
                // The category rows come from loadCategoryReport, and the tax column reads the
                // total_tax key.
                for (Map<String, Object> object : reportRows) {
                    m++;
                    String model = CommonUtils.appendMapValue(object, "cate_name", new StringBuilder(), "");
                    double t = CommonUtils.parseMapDouble(object, "total", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.parseMapDouble(object, "total_tax", new StringBuilder(), "");

                    // count is the number of expenses in the category. The total row adds these
                    // counts up.
                    int q = CommonUtils.parseMapInt(object, "count", new StringBuilder(), "");


                    total_tax +=tx;
                    page_total += t;


                    ws.addCell(new Label(0, m + 2, model, format_center_cell));

                    ws.addCell(new Label(1, m + 2, "" + q, format_center_cell));
                    String dateTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, t);
                    ws.addCell(new Label(2, m + 2, dateTotal, format_center_cell));
                    String descripTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(3, m + 2, descripTax, format_center_cell));
                    qnty +=q;
                }
                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                ws.addCell(new Label(1, m + 3, "" + qnty, format_center_cell));
                String gTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(2, m + 3, gTotal, format_center_cell));
                String gTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                app.outline.TextAndExportUtils.addCellAndClose(ws, new Label(3, m + 3, gTax, format_center_cell), book);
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
            ws = app.outline.TextAndExportUtils.createSheet(titleText, book, 0);
            //merge title cells
            ws.mergeCells(0, 0, titleCells.size() - 1, 0);

            StringBuilder builder = new StringBuilder();
            app.outline.TextAndExportUtils.appendText(titleText, builder, "(");
            String titleReport = app.outline.TextAndExportUtils.appendTextString(dateText, builder, ")");

            ws.addCell(new Label(0, 0, titleReport, format_title));

            ws.setRowView(0, 450);

            for (int i = 0; i < titleCells.size(); i = app.outline.TextAndExportUtils.setColumnWidth(titleCells.get(i), 10, ws, i, i, 1)) {
                ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
            }

            double page_total = 0;
            double total_tax = 0;

            int m = -1;
            // The expense rows come from loadDailyReport, which stores the money value under
            // amount and the date in milliseconds under date.
            for (Map<String, Object> object : reportRows) {
                m++;
                String model = CommonUtils.appendMapValue(object, "name", new StringBuilder(), "");
                double t = CommonUtils.parseMapDouble(object, "amount", new StringBuilder(), "");
                String cat_name = CommonUtils.appendMapValue(object, "cate_name", new StringBuilder(), "");
                String note = CommonUtils.appendMapValue(object, "description", new StringBuilder(), "");
                //date
                long date = CommonUtils.parseMapLong(object, "date", new StringBuilder(), "");
                //tax
                double tx = CommonUtils.parseMapDouble(object, "tax", new StringBuilder(), "");


                page_total += t;
                total_tax +=tx;


                ws.addCell(new Label(0, m + 2, AppUtils.formatWeekdayDate(date), format_center_cell));

                ws.addCell(new Label(1, m + 2, model, format_center_cell));
                ws.addCell(new Label(2, m + 2, cat_name, format_center_cell));
                String dateTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, t);
                ws.addCell(new Label(3, m + 2, dateTotal, format_center_cell));
                String descripTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, tx);
                ws.addCell(new Label(4, m + 2, descripTax, format_center_cell));
                ws.addCell(new Label(5, m + 2, note, format_center_cell));
                }

            ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
            ws.addCell(new Label(1, m + 3, "-", format_center_cell));
            ws.addCell(new Label(2, m + 3, "-", format_center_cell));
            String gTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_total);
            ws.addCell(new Label(3, m + 3, gTotal, format_center_cell));
            String gTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, total_tax);
            ws.addCell(new Label(4, m + 3, gTax, format_center_cell));
            app.outline.TextAndExportUtils.addCellAndClose(ws, new Label(5, m + 3, "-", format_center_cell), book);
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
                ws = app.outline.TextAndExportUtils.createSheet(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                app.outline.TextAndExportUtils.appendText(titleText, builder, "(");
                String titleReport = app.outline.TextAndExportUtils.appendTextString(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = app.outline.TextAndExportUtils.setColumnWidth(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                int min = 0;
                int hours = 0;

                int m = -1;
                for (Map<String, Object> object : reportRows) {
                    m++;
                    String note = CommonUtils.appendMapValue(object, "description", new StringBuilder(), "");

                    //date
                    long dateStar = CommonUtils.parseMapLong(object, "dateStart", new StringBuilder(), "");
                    long dateEnd = CommonUtils.parseMapLong(object, "dateEnd", new StringBuilder(), "");

                    String client = CommonUtils.appendMapValue(object, "clientName", new StringBuilder(), "");

                    int is_allDay = CommonUtils.parseMapInt(object, "isAllDay", new StringBuilder(), "");

                    //format date Date
                    ws.addCell(new Label(0, m + 2, AppUtils.formatWeekdayDate(dateStar), format_center_cell));

                    ws.addCell(new Label(1, m + 2, client, format_center_cell));
                    // Timed entries show the start time, and all-day entries show the start date.
                    if(is_allDay == 0){
                        ws.addCell(new Label(2, m + 2, AppUtils.formatTime(dateStar), format_center_cell));

                    }else {
                        ws.addCell(new Label(2, m + 2, AppUtils.formatMediumDateAlt(dateStar), format_center_cell));
                    }

                    // Same-day detection compares the formatted start and end dates as text. A
                    // timed entry ending on another day shows month, day and time.
                    if(is_allDay == 0){
                        //If started and ended on the same day
                        if(AppUtils.formatMediumDateAlt(dateStar).equals(AppUtils.formatMediumDateAlt(dateEnd))){
                            //format end time
                            ws.addCell(new Label(3, m + 2, AppUtils.formatTime(dateEnd), format_center_cell));
                        }else{
                            ws.addCell(new Label(3, m + 2, AppUtils.formatMonthDayTime(dateEnd), format_center_cell));
                        }
                    }else {
                        ws.addCell(new Label(3, m + 2, AppUtils.formatMediumDateAlt(dateEnd), format_center_cell));
                    }
                    //duration
                    if(is_allDay == 0){
                        // The duration is truncated to whole minutes. Example: 90.5 minutes give
                        // 1h 30m.
                        long seconds = (dateEnd - dateStar) / 1000;
                        int hour = (int) (seconds / 3600);
                        int minute = (int) ((seconds % 3600) / 60);
                        String durFormat;
                        // The hour part is left out below one hour and the minute part when it is
                        // 0, so an entry under a minute shows an empty duration.
                        if (hour > 0) {
                            durFormat = hour + "h";
                        } else {
                            durFormat = "";
                        }
                        if (minute > 0) {
                            durFormat = durFormat + " " + minute + "m";
                        }
                        hours += hour;
                        min += minute;
                        ws.addCell(new Label(4, m + 2, durFormat, format_center_cell));
                    }else {
                        Calendar cal_start = Calendar.getInstance();
                        cal_start.setTimeInMillis(dateStar);
                        int days = 0;
                        cal_start.set(Calendar.HOUR_OF_DAY, 0);
                        cal_start.set(Calendar.MINUTE, 0);
                        cal_start.set(Calendar.SECOND, 0);
                        cal_start.set(Calendar.MILLISECOND, 0);

                        Calendar cal_end = (Calendar) cal_start.clone();
                        cal_end.setTimeInMillis(dateEnd);
                        cal_end.set(Calendar.HOUR_OF_DAY, 0);
                        cal_end.set(Calendar.MINUTE, 0);
                        cal_end.set(Calendar.SECOND, 0);
                        cal_end.set(Calendar.MILLISECOND, 0);

                        // Counts midnights between the two days. One more is added after the loop
                        // so that both ends count, as buildTimeEntryReport does.
                        while (cal_start.getTimeInMillis() < cal_end.getTimeInMillis()) {
                            cal_start.add(Calendar.DAY_OF_MONTH, 1);
                            days++;
                        }

                        //both the first and the last day count
                        days += 1;

                        ws.addCell(new Label(4, m + 2, days + "d", format_center_cell));

                        // All-day entries add 24 hours per day to the total.
                        hours = days * 24 + hours;
                    }
                    ws.addCell(new Label(5, m + 2, note, format_center_cell));
                }
                // Minutes are carried into hours. Example: 50m + 20m give 70 minutes, shown as 1h
                // 10m.
                hours += (min / 60);
                min = min % 60;
                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                ws.addCell(new Label(1, m + 3, "-", format_center_cell));
                ws.addCell(new Label(2, m + 3, "-", format_center_cell));
                ws.addCell(new Label(3, m + 3, "-", format_center_cell));
                String duration  = hours + "h"+" "+min + "m";
                ws.addCell(new Label(4, m + 3, duration, format_center_cell));
                app.outline.TextAndExportUtils.addCellAndClose(ws, new Label(5, m + 3, "-", format_center_cell), book);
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
                ws = app.outline.TextAndExportUtils.createSheet(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                app.outline.TextAndExportUtils.appendText(titleText, builder, "(");
                String titleReport = app.outline.TextAndExportUtils.appendTextString(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = app.outline.TextAndExportUtils.setColumnWidth(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                double page_total = 0;
                int m = -1;
                // The payment sheet reads reportRows, which has one row per invoice holding the
                // amount of its first payment in the range. summaryList, which holds every
                // payment, is not used here.
                for (Map<String, Object> object : reportRows) {
                    m++;

                    //date
                    long dateStar = CommonUtils.parseMapLong(object, "payDate", new StringBuilder(), "");

                    String note = CommonUtils.appendMapValue(object, "description", new StringBuilder(), "");

                    double paid = CommonUtils.parseMapDouble(object, "amount", new StringBuilder(), "");

                    String invoiceNumber = CommonUtils.appendMapValue(object, "invoiceNumber", new StringBuilder(), "");

                    String prefix = CommonUtils.appendMapValue(object, "prefix", new StringBuilder(), "");


                    //Invoice date
                    long date = CommonUtils.parseMapLong(object, "invoiceDate", new StringBuilder(), "");


                    String client = CommonUtils.appendMapValue(object, "clientName", new StringBuilder(), "");

                    page_total += paid;


                    //format date Date
                    ws.addCell(new Label(0, m + 2, AppUtils.formatWeekdayDate(dateStar), format_center_cell));

                    ws.addCell(new Label(1, m + 2, client, format_center_cell));
                    ws.addCell(new Label(2, m + 2, CommonUtils.concat(prefix,invoiceNumber), format_center_cell));
                    ws.addCell(new Label(3, m + 2, AppUtils.formatWeekdayDate(date), format_center_cell));
                    ws.addCell(new Label(4, m + 2, app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, paid), format_center_cell));
                    ws.addCell(new Label(5, m + 2, note, format_center_cell));
                }
                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                ws.addCell(new Label(1, m + 3, "-", format_center_cell));
                ws.addCell(new Label(2, m + 3, "-", format_center_cell));
                ws.addCell(new Label(3, m + 3, "-", format_center_cell));
                String total  =  app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(4, m + 3, total, format_center_cell));
                app.outline.TextAndExportUtils.addCellAndClose(ws, new Label(5, m + 3, "-", format_center_cell), book);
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
                ws = app.outline.TextAndExportUtils.createSheet(titleText, book, 0);
                //merge title cells
                ws.mergeCells(0, 0, titleCells.size() - 1, 0);

                StringBuilder builder = new StringBuilder();
                app.outline.TextAndExportUtils.appendText(titleText, builder, "(");
                String titleReport = app.outline.TextAndExportUtils.appendTextString(dateText, builder, ")");

                ws.addCell(new Label(0, 0, titleReport, format_title));

                ws.setRowView(0, 450);

                for (int i = 0; i < titleCells.size(); i = app.outline.TextAndExportUtils.setColumnWidth(titleCells.get(i), 10, ws, i, i, 1)) {
                    ws.addCell(new Label(i, 1, titleCells.get(i), format_payButton_title));
                }

                double total_tax = 0, page_NE = 0, page_total = 0, page_cost = 0, page_expense = 0;

                int m = -1;
                for (Map<String, Object> object : reportRows) {
                    m++;

                    String label;
                    // The period labels follow groupMode as in case 0, but quarter labels here
                    // show no year.
                    if (groupMode == 0) {
                        label = AppUtils.formatMonthYear(Long.parseLong("" + object.get("date")));
                    } else if (groupMode == 1) {
                        label = StringAndPrefsUtils.builderOf("Q").append(object.get("quarter")).toString();
                    } else {
                        label = CommonUtils.appendMapValue(object, "year", new StringBuilder(), "");
                    }
                    double t = CommonUtils.parseMapDouble(object, "total", new StringBuilder(), "");
                    //cost
                    double cost = CommonUtils.parseMapDouble(object, "cost", new StringBuilder(), "");
                    //expense
                    double expense = CommonUtils.parseMapDouble(object, "expense", new StringBuilder(), "");
                    //tax
                    double tx = CommonUtils.parseMapDouble(object, "tax", new StringBuilder(), "");
                    //net earnings
                    double earn = CommonUtils.parseMapDouble(object, "earning", new StringBuilder(), "");


                    page_expense += expense;
                    total_tax += tx;
                    page_NE += earn;
                    page_total += t;
                    page_cost += cost;


                    //format date Date
                    ws.addCell(new Label(0, m + 2, label, format_center_cell));
                    //total
                    ws.addCell(new Label(1, m + 2, app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, t), format_center_cell));
                    //cost
                    ws.addCell(new Label(2, m + 2, app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, cost), format_center_cell));
                    String paidA = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, expense);
                    ws.addCell(new Label(3, m + 2, paidA, format_center_cell));
                    String balanceText = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, tx);
                    ws.addCell(new Label(4, m + 2, balanceText, format_center_cell));
                    String descriptA = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, earn);
                    ws.addCell(new Label(5, m + 2, descriptA, format_center_cell));
                }
                ws.addCell(new Label(0, m + 3, getResources().getString(R.string.total), format_center_cell));
                String total = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_total);
                ws.addCell(new Label(1, m + 3, total, format_center_cell));
                String localTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_cost);
                ws.addCell(new Label(2, m + 3, localTotal, format_center_cell));
                String foreignTotal = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_expense);
                ws.addCell(new Label(3, m + 3, foreignTotal, format_center_cell));
                String gTax = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, total_tax);
                ws.addCell(new Label(4, m + 3, gTax, format_center_cell));
                String TNE = app.outline.TextAndExportUtils.amountText(new StringBuilder(), MyApplication.currencySymbol, page_NE);
                app.outline.TextAndExportUtils.addCellAndClose(ws, new Label(5, m + 3, TNE, format_center_cell), book);
                break;
            }

            default:
                break;
        }

        // The path is returned for every type, including types without a case, whose workbook gets
        // no sheet from this method.
        return resultExcel.getPath();
    }
    public ReportData reportData;

    // Shows a month/year picker and reloads the report for the chosen month.
    public final void showPeriodDialog() {
        // Month dialog for types 3, 4, 7, 8 and 9. It picks a calendar month and reruns the loader
        // for the range from that month's first day to the next month's first day.
        Log.e("select data>??,", selectedMonth+" "+selectedYear);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_month_chose, null);
        // dayWheel2 holds the month names and dayWheel the calendar years.
        dayWheel2 = content.findViewById(R.id.month_wheel);
        dayWheel = content.findViewById(R.id.year_wheel);
        dayWheel2.setTextSize(19f);
        dayWheel.setTextSize(19f);
        dayWheel2.setCyclic(false);
        dayWheel.setCyclic(false);

        String[] months = getResources().getStringArray(R.array.month_array);
        List<String> monthsList = Arrays.asList(months);

        dayWheel2.setAdapter(new ArrayWheelAdapter(monthsList, 6));
        dayWheel2.setCurrentItem(selectedMonth);

        //calendar years
        if (calendarYears.size() <= 0) {
            // When no year has been loaded, the current year is added so the wheel has at least
            // one entry.
            final Calendar calendar = Calendar.getInstance();
            int startYear = calendar.get(Calendar.YEAR);
            calendarYears.add(startYear);
        }
        dayWheel.setAdapter(new ArrayWheelAdapter(calendarYears, 6));
        dayWheel.setCurrentItem(calendarYears.indexOf(selectedYear));
        dayWheel2.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // Like the other dialogs, the wheels store their picks right away, so Cancel keeps
                // the last wheel positions.
                selectedMonth = index;
            }
        });
        dayWheel.setOnItemSelectedListener(new WheelSelectListener() {
            @Override
            public void onItemSelected(int index) {
                selectedYear = (int) calendarYears.get(index);
            }
        });
        dialogBuilder.setView(content);
        dialogBuilder.setTitle(R.string.choose_time);
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dInterface, int i) {
                // Builds the first of the chosen month at 00:00 as start, and the first of the
                // following month as end.
                final Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, selectedYear);
                cal.set(Calendar.MONTH, selectedMonth);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                // start is the value returned by CommonUtils.setCalendarTime once seconds and
                // milliseconds have been passed as 0.
                final long start = CommonUtils.setCalendarTime(cal, Calendar.SECOND, 0,
                    Calendar.MILLISECOND, 0);
                cal.add(Calendar.MONTH, 1);
                final long end = cal.getTimeInMillis();

                dateText.setText(AppUtils.formatMonthYear(start));
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Each journal type runs its own loader on the executor. Message 0 follows
                        // it on the same task, so it always comes after the data.
                        if (reportType == 3)
                            loadInvoices(ReportDataActivity.this, start, end);
                        else if (reportType == 4) {
                            loadClientInvoices(ReportDataActivity.this, clientId, start, end);
                        } else if (reportType == 7) {
                            loadDailyReport(ReportDataActivity.this, start, end);
                        } else if (reportType == 8) {
                            buildTimeEntryReport(ReportDataActivity.this, start, end);
                        } else if (reportType == 9) {
                            buildInvoiceReport(ReportDataActivity.this, start, end);
                        }
                        messageHandler.sendEmptyMessage(0);
                    }
                });
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
    public TextView infoText;

    /**
     * Writes the current report to basePath/Files/invoice_print.pdf as title, date label,
     * generation date and company, then one table whose columns depend on reportType. It returns
     * the path, and stores pageCount, or returns null if anything throws.
     */
    public final String generatePdf() {
        // The company name stays empty when no main company is found.
        CompanyInfo company = database.getMainCompany(MyApplication.userId);
        String companyName = company != null ? company.getName() : "";
        String path = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), basePath, "/Files");
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        // The file name is fixed, so every print replaces the previous PDF.
        File file = new File(dir, "invoice_print.pdf");
        if (file.exists()) file.delete();
        FileOutputStream outputStream = null;
        try {
            // A4 with 2-point side margins and 16-point top and bottom margins.
            Document document = new Document(PageSize.A4, 2, 2, 16, 16);
            outputStream = new FileOutputStream(file);
            // The writer is bound to the document here, so everything added after open goes into
            // outputStream.
            PdfWriter.getInstance(document, outputStream);
            document.open();

            Font titleFont = new Font();
            titleFont.setStyle(Font.BOLD);
            titleFont.setColor(new BaseColor(getResources().getColor(R.color.text_color)));
            titleFont.setSize(32);

            // A one-column table with no border is used just to center the title.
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

            // The second table has two columns: generation date on the left and company name on
            // the right. The same cell object is reused; PdfPTable.addCell copies a PdfPCell, so
            // changing its alignment afterwards only affects the next cell.
            PdfPTable genTable = new PdfPTable(2);
            genTable.setSpacingBefore(8);
            long now = System.currentTimeMillis();

            PdfPCell tableCell = new PdfPCell();
            tableCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            tableCell.setBorder(Rectangle.NO_BORDER);
            String genDateText = getResources().getString(R.string.generate_date) + AppUtils.formatMediumDateAlt(now);
            tableCell.setPhrase(new Phrase(genDateText, companyFont));
            genTable.addCell(tableCell);

            tableCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            tableCell.setPhrase(new Phrase(companyName, companyFont));
            genTable.addCell(tableCell);
            document.add(genTable);

            // tableHead is one cell template reused for the headers and for every data cell. It
            // gets a new phrase before each addCell.
            PdfPCell tableHead = new PdfPCell();
            tableHead.setHorizontalAlignment(Element.ALIGN_CENTER);
            tableHead.setPaddingTop(4);
            tableHead.setPaddingBottom(4);
            tableHead.setBorderWidth(1f);
            tableHead.setBorderColor(new BaseColor(getResources().getColor(R.color.line_color)));
            tableHead.setBackgroundColor(new BaseColor(getResources().getColor(R.color.ripple_color)));

            // Render current table data based on report type
            PdfPTable dataTable;
            // Each case adds the header cells, clears the header background so the body cells have
            // none, then adds one line per row and a totals line. The number of columns passed to
            // PdfPTable must equal the cells added per line.
            switch (reportType) {
                case 0: { // Sales by period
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
                    tableHead.setBackgroundColor(null);

                    double paidSum = 0, balanceSum = 0, taxSum = 0;
                    for (Map<String, Object> mc : reportRows) {
                        String label;
                        if (groupMode == 0) {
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
                        double paid = total - balance;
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
                    // The sales total of this table is grandTotal, already rounded by message 0,
                    // rather than the sum of the rows.
                    String gt = "" + grandTotal;
                    gt = new BigDecimal(gt).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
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
                        // The percentage base is grandTotal. A grandTotal of 0 makes divide throw
                        // ArithmeticException, the catch below makes the method return null, and
                        // message 1 then shows the no_file toast.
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
                        // The percentage is kept as a double, so 25.00 prints as 25.0.
                        double pct = new BigDecimal((total * 100.0) + "").divide(new BigDecimal(grandTotal + ""), 2, RoundingMode.HALF_UP).doubleValue();
                        String totalV = new BigDecimal(total + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String qtyV = new BigDecimal(qty + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String taxV = new BigDecimal(tax + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        String avgV = new BigDecimal(avg + "").setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                        totalSalesSum += total;
                        totalQtySum += qty;
                        // The average-price total is the sum of the rows' average prices, as in
                        // the Excel export.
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
                    String ta = "" + totalAvgSum;
                    ta = new BigDecimal(ta).setScale(2, RoundingMode.HALF_UP).toEngineeringString();
                    String totalLabel = getResources().getString(R.string.total);
                    tableHead.setPhrase(new Phrase(totalLabel, totalFont));
                    dataTable.addCell(tableHead);
                    tableHead.setPhrase(new Phrase(MyApplication.currencySymbol + ts, totalFont));
                    dataTable.addCell(tableHead);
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
                    // pa holds the owed sum and tp the paid sum. The totals line adds them in the
                    // order of the paid and owed columns.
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

                    // This case reads due_today, due_30, due_60, due_90, due_over_90 and subTotal
                    // from each row.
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

                    // Hours and minutes are summed separately and minutes are carried into hours
                    // at the end, as in the Excel export.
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
                            // Timed entries are shown as "1h 30m". When the hours are 0 only "
                            // 30m" is left, and an entry under a minute shows an empty string.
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
                            Calendar endCal = (Calendar) startCal.clone();
                            endCal.setTimeInMillis(dateEnd);
                            endCal.set(Calendar.HOUR_OF_DAY, 0);
                            endCal.set(Calendar.MINUTE, 0);
                            endCal.set(Calendar.SECOND, 0);
                            endCal.set(Calendar.MILLISECOND, 0);
                            int day = 0;
                            while (startCal.getTimeInMillis() < endCal.getTimeInMillis()) {
                                startCal.add(Calendar.DATE, 1);
                                day += 1;
                            }
                            day += 1;
                            minutes = day + "d";
                            totalHours += day * 24;
                        }
                        tableHead.setPhrase(new Phrase(minutes, companyFont));
                        dataTable.addCell(tableHead);
                        tableHead.setPhrase(new Phrase(mark, companyFont));
                        dataTable.addCell(tableHead);
                    }
                    // Example: 50 and 20 minutes carry to 1h 10m.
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
                        // The payment table uses reportRows, one row per invoice with its first
                        // payment, like the Excel export.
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
                            // Quarter labels here show only the quarter, without the year.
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
                default: dataTable = genTable; break;
            }
            // Closing the document also closes outputStream, because the writer closes its stream
            // by default.
            document.add(dataTable);
            document.close();

            // The finished file is read back to count its pages, which message 1 passes to
            // InvoicePrintAdapter.
            PdfReader pdfReader = new PdfReader(file.getPath());
            pageCount = pdfReader.getNumberOfPages();
            pdfReader.close();
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
    public WritableFont headerFont = null, headerFont2 = null;

    public String photoUrl;

    /**
     * Tax-year dialog for types 0 and 10. It picks a boundary from the horizontal list, which
     * includes the trailing 0L meaning all tax years, and the month, quarter or year grouping,
     * then reruns buildGroupedReport or buildPeriodRows for that boundary.
     */
    public final void showTaxYearDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_chose_tax_year, null);
        RecyclerView listView = view.findViewById(R.id.listView);
        monthItem = view.findViewById(R.id.item_month);
        quarterItem = view.findViewById(R.id.item_quarter);
        yearItem = view.findViewById(R.id.item_year);

        monthItem.setTitle(getResources().getString(R.string.month));
        quarterItem.setTitle(getResources().getString(R.string.quarter));
        yearItem.setTitle(getResources().getString(R.string.year));


        // The grouping buttons start on the current groupMode.
        checkModeButton(groupMode);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        listView.setLayoutManager(layoutManager);
        // The adapter shows every entry of boundaries, including the trailing 0L, so "all tax
        // years" can be picked like any year.
        dataLoader = new YearAdapter(this, boundaries);
        // Default to the second-to-last entry; the last one is the 0L sentinel
        if (boundaries.size() > 1 && selectedId < 0) {
            selectedId = boundaries.get(boundaries.size() - 2);
            Log.e("checkyear", selectedId + "");
        }
        // The adapter highlights the boundary equal to selectedYear, which is set from selectedId
        // here.
        dataLoader.selectedYear = selectedId;
        listView.setAdapter(dataLoader);
        // Tapping a year sets selectedId at once, so it keeps that value even if the dialog is
        // cancelled.
        dataLoader.listener = new YearAdapter.YearSelectListener() {
            @Override
            public void onSelect(int position) {
                selectedId = boundaries.get(position);
                dataLoader.selectedYear = selectedId;
                dataLoader.notifyDataSetChanged();
            }
        };

        monthItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons change only pendingGroupType, which Done copies into groupMode.
                pendingGroupType = 0;
                checkModeButton(0);
            }
        });

        quarterItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 1;
                checkModeButton(1);
            }
        });

        yearItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGroupType = 2;
                checkModeButton(2);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The titles are updated on the main thread before the loader starts, so the
                // heading matches the data that will arrive.
                groupMode = pendingGroupType;
                updateTitles(selectedId, groupMode);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // indexOf compares boxed Long values. selectedId 0 finds the trailing
                        // sentinel, and its last index makes the builders cover all tax years.
                        if (reportType == 0) {
                            buildGroupedReport(ReportDataActivity.this, boundaries.indexOf(selectedId));
                        } else if (reportType == 10) {
                            buildPeriodRows(ReportDataActivity.this, boundaries.indexOf(selectedId));
                        }
                        messageHandler.sendEmptyMessage(0);
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Builds the three cell formats used by exportToExcel: a 14-point bold centered title on a
     * light background, 10-point bold gray headers, and 10-point centered data cells, all with
     * thin borders.
     */
    public final void initExcelFormats() {
        try {
            headerFont = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
            headerFont.setColour(Colour.LIGHT_BLUE);
            format_title = new WritableCellFormat(headerFont);
            format_title.setAlignment(Alignment.CENTRE);
            format_title.setBorder(Border.ALL, BorderLineStyle.THIN);
            format_title.setBackground(Colour.VERY_LIGHT_YELLOW);

            headerFont2 = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
            format_payButton_title = new WritableCellFormat(headerFont2);
            format_payButton_title.setAlignment(Alignment.CENTRE);
            format_payButton_title.setBorder(Border.ALL, BorderLineStyle.THIN);
            format_payButton_title.setBackground(Colour.GRAY_25);

            font = new WritableFont(WritableFont.ARIAL, 10);
            format_center_cell = new WritableCellFormat(font);
            format_center_cell.setAlignment(Alignment.CENTRE);
            format_center_cell.setBorder(Border.ALL, BorderLineStyle.THIN);

        } catch (WriteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initial load for the current reportType. Types 0 and 10 load the latest tax year; the other
     * types set the title and date label and load the current calendar month. Every case runs its
     * loader on the executor and then sends message 0.
     */
    public final void loadReport() {
        switch (reportType) {
            case 0:
                // The selected boundary is taken with CommonUtils.getFromEnd(boundaries, 2). The
                // loader call below uses index size − 2, the latest tax year before the trailing
                // 0L.
                selectedId = (Long) CommonUtils.getFromEnd(boundaries, 2);
                updateTitles(selectedId, groupMode);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildGroupedReport(ReportDataActivity.this, boundaries.size() - 2);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 1:
                // Month range: from the 1st of the current month at 00:00 to the 1st of the next
                // month.
                titleText.setText(getResources().getString(R.string.sales_by_client));
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end = calendar.getTimeInMillis();
                final String periodString = AppUtils.formatMonthYear(start);
                dateText.setText(periodString);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadClientReport(ReportDataActivity.this, start, end);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 2:
                titleText.setText(getResources().getString(R.string.sales_by_item));
                calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start2 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end2 = calendar.getTimeInMillis();
                final String periodString2 = AppUtils.formatMonthYear(start2);
                dateText.setText(periodString2);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildReport(ReportDataActivity.this, start2, end2);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 3:
                titleText.setText(getResources().getString(R.string.invoice_journal));
                calendar = Calendar.getInstance();
                // The journal types store the current month and year so that showPeriodDialog
                // opens on them.
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start3 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end3 = calendar.getTimeInMillis();
                final String periodString3 = AppUtils.formatMonthYear(start3);
                dateText.setText(periodString3);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadInvoices(ReportDataActivity.this, start3, end3);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 4:
                // The client report shows the client name as its title, and the client photo from
                // basePath/Image/crop when that file exists.
                titleText.setText(clientName);
                if (!TextUtils.isEmpty(photoUrl)) {
                    String photoPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(basePath)
                            .append("/Image/crop/"), photoUrl, ".jpg");
                    if (CommonUtils.fileExists(photoPath)) {
                        Bitmap bmp = BitmapFactory.decodeFile(photoPath);
                        avatarView.setImageBitmap(bmp);
                    }
                }
                calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start4 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end4 = calendar.getTimeInMillis();
                final String periodString4 = AppUtils.formatMonthYear(start4);
                dateText.setText(periodString4);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadClientInvoices(ReportDataActivity.this, clientId, start4, end4);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 6:
                titleText.setText(getResources().getString(R.string.expense_by_category));
                calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start5 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end5 = calendar.getTimeInMillis();
                final String periodString5 = AppUtils.formatMonthYear(start5);
                dateText.setText(periodString5);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadCategoryReport(ReportDataActivity.this, start5, end5);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 7:
                titleText.setText(getResources().getString(R.string.expense_journal));
                calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start6 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end6 = calendar.getTimeInMillis();
                final String periodString6 = AppUtils.formatMonthYear(start6);
                dateText.setText(periodString6);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadDailyReport(ReportDataActivity.this, start6, end6);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 8:
                titleText.setText(getResources().getString(R.string.time_entry_journal));
                calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start7 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end7 = calendar.getTimeInMillis();
                final String periodString7 = AppUtils.formatMonthYear(start7);
                dateText.setText(periodString7);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildTimeEntryReport(ReportDataActivity.this, start7, end7);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            case 9:
                titleText.setText(getResources().getString(R.string.payment_journal));
                calendar = Calendar.getInstance();
                selectedYear = calendar.get(Calendar.YEAR);
                selectedMonth = calendar.get(Calendar.MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                final long start8 = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MONTH, 1);
                final long end8 = calendar.getTimeInMillis();
                final String periodString8 = AppUtils.formatMonthYear(start8);
                dateText.setText(periodString8);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildInvoiceReport(ReportDataActivity.this, start8, end8);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            // Net earnings starts on the latest tax year, like type 0.
            case 10:
                selectedId = (Long) CommonUtils.getFromEnd(boundaries, 2);
                updateTitles(selectedId, groupMode);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        buildPeriodRows(ReportDataActivity.this, boundaries.size() - 2);
                        messageHandler.sendEmptyMessage(0);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds calendarYears, boundaries and clientRows from the tax-year start setting and from
     * the first and last record dates. It also sets selectedMonth, selectedYear, currentQuarter
     * and lastYear for today. loadReport depends on boundaries, so this must run first.
     */
    public final void loadYearList() {
        calendarYears.clear();
        boundaries.clear();
        clientRows.clear();

        // The tax-year start is stored as "month-day" text, for example "4-1" for April 1, which
        // becomes fiscalStartMonth 3 and fiscalStartDay 1.
        String jsonStr = database.getTaxSettings(MyApplication.userId);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                String startDate = jsonObj.optString("start");
                if (!TextUtils.isEmpty(startDate)) {
                    String[] parts = startDate.split("-");
                    fiscalStartMonth = Integer.parseInt(parts[0]) - 1;
                    fiscalStartDay = Integer.parseInt(parts[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Calendar calendar = Calendar.getInstance();
        // currentTime is read before the calendar is moved to midnight, so it is the actual
        // current time.
        final long currentTime = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        selectedMonth = calendar.get(Calendar.MONTH);
        selectedYear = calendar.get(Calendar.YEAR);

        // calendar now holds this calendar year's tax-year start, and fiscalStartCal keeps a copy
        // of it.
        calendar.set(Calendar.MONTH, fiscalStartMonth);
        calendar.set(Calendar.DAY_OF_MONTH, fiscalStartDay);
        Calendar fiscalStartCal = (Calendar) calendar.clone();

        for (int i = 0; i < 4; i++) {
            calendar.add(Calendar.MONTH, (i + 1) * 3);
            if (calendar.getTimeInMillis() > currentTime) {
                currentQuarter = i ;
                break;
            }
        }

        // lastYear is the year of the last millisecond of the tax year starting this calendar
        // year. Example: a start of 1 Apr in 2025 gives 31 Mar 2026 and so 2026; a start of 1 Jan
        // gives 2025.
        fiscalStartCal.add(Calendar.YEAR, 1);
        fiscalStartCal.add(Calendar.MILLISECOND, -1);
        lastYear = fiscalStartCal.get(Calendar.YEAR);
        // Calendar quarter of today. Example: August (month index 7) gives 2, shown as Q3.
        currentQuarter = selectedMonth / 3;

        // The first and last record dates come from different queries depending on reportType.
        if (reportType == 6) {
            startTime = database.getFirstInvoiceDate(MyApplication.userId, MyApplication.userId);
            endTime = database.getLastInvoiceDate(MyApplication.userId, MyApplication.userId);
        } else if (reportType == 8) {
            startTime = database.getFirstExpenseDate(MyApplication.userId, MyApplication.userId);
            endTime = database.getLastExpenseDate(MyApplication.userId, MyApplication.userId);
        } else {
            startTime = database.getFirstDate(MyApplication.userId, MyApplication.userId);
            endTime = database.getLastDate(MyApplication.userId, MyApplication.userId);
        }

        // The range always reaches at least today, so the current tax year always has a boundary.
        if (endTime < currentTime) {
            endTime = currentTime;
        }
        // With no records the range starts and ends today.
        if (startTime == 0) {
            startTime = endTime;
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(startTime);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        long startDay = CommonUtils.setCalendarTime(cal1, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
        int startYear = cal1.get(Calendar.YEAR);

        // cal1 moves to the tax-year start in the calendar year of the first record.
        cal1.set(Calendar.MONTH, fiscalStartMonth);
        cal1.set(Calendar.DAY_OF_MONTH, fiscalStartDay);
        long fiscalStartTime = cal1.getTimeInMillis();

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(endTime);
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        long endDay = CommonUtils.setCalendarTime(cal2, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
        int endYear = cal2.get(Calendar.YEAR);

        // Every calendar year from the first record's year to the end year, for the month wheels.
        for (int i = startYear; i <= endYear; i++) {
            calendarYears.add(i);
        }

        // Each boundary is the last millisecond of a fiscal year
        if (endDay == fiscalStartTime) {
            cal1.add(Calendar.MONTH, 12);
            cal1.add(Calendar.MILLISECOND, -1);
            long boundary = cal1.getTimeInMillis();
            int year = cal1.get(Calendar.YEAR);
            clientRows.add(year);
            boundaries.add(boundary);
        } else {
            // A first record earlier in its year than the tax-year start falls into the previous
            // tax year, whose boundary is the millisecond before that start. Example: a start of 1
            // Apr and a first record on 10 Feb 2023 give 31 Mar 2023 23:59:59.999, labelled 2023.
            if (startDay < fiscalStartTime) {
                Calendar tempCal = (Calendar) cal1.clone();
                tempCal.add(Calendar.MILLISECOND, -1);
                long boundary = tempCal.getTimeInMillis();
                int year = tempCal.get(Calendar.YEAR);
                clientRows.add(year);
                boundaries.add(boundary);
            }
            // Example: tax-year start 1 Apr, first record 10 Jun 2023, today 1 Aug 2025. The loop
            // adds the boundaries of 31 Mar 2024, 2025 and 2026 with labels 2024, 2025 and 2026,
            // and stops once the next start, 1 Apr 2026, is not before today.
            while (fiscalStartTime < endDay) {
                cal1.add(Calendar.MONTH, 12);
                cal1.add(Calendar.MILLISECOND, -1);
                long boundary = cal1.getTimeInMillis();
                int year = cal1.get(Calendar.YEAR);
                clientRows.add(year);
                boundaries.add(boundary);
                // Adding the millisecond back gives the start of the next tax year for the next
                // pass.
                cal1.add(Calendar.MILLISECOND, 1);
                fiscalStartTime = cal1.getTimeInMillis();
            }
        }
        // The trailing 0L is only added when at least one boundary exists. onCreate and
        // onActivityResult load a report only in that case.
        if (boundaries.size() > 0) {
            boundaries.add(0l);
        }
        Log.e("year list", boundaries.size() + " \n" + boundaries.toString());
    }

    /**
     * Marks the month, quarter or year tab of showDateDialog as selected by text color and
     * background.
     */
    public final void highlightTab(int mode) {
        switch (mode) {
            case 0:
                monthTab.setTextColor(getResources().getColor(R.color.text_color));
                monthTab.setBackground(getResources().getDrawable(R.drawable.white_switch_bt));
                quarterTab.setTextColor(getResources().getColor(R.color.title_gray));
                quarterTab.setBackground(null);
                yearTab.setTextColor(getResources().getColor(R.color.title_gray));
                yearTab.setBackground(null);
                break;
            case 1:
                monthTab.setTextColor(getResources().getColor(R.color.title_gray));
                monthTab.setBackground(null);
                quarterTab.setTextColor(getResources().getColor(R.color.title_gray));
                quarterTab.setBackground(getResources().getDrawable(R.drawable.white_switch_bt));
                yearTab.setTextColor(getResources().getColor(R.color.title_gray));
                yearTab.setBackground(null);
                break;
            case 2:
                monthTab.setTextColor(getResources().getColor(R.color.title_gray));
                monthTab.setBackground(null);
                quarterTab.setTextColor(getResources().getColor(R.color.title_gray));
                quarterTab.setBackground(null);
                yearTab.setTextColor(getResources().getColor(R.color.text_color));
                yearTab.setBackground(getResources().getDrawable(R.drawable.white_switch_bt));
                break;
        }
    }
    public TextView dialogTitleText, dialogCancelText, dialogConfirmText;
    public WheelView leftWheel, middleWheel, rightWheel;
    public int chartYear = 0;

    /**
     * Checks exactly one of the three grouping items of showTaxYearDialog. Values other than 0, 1
     * and 2 leave them unchanged.
     */
    @SuppressLint("SwitchIntDef")
    public final void checkModeButton(int period) {
        switch (period) {
            case 0:
                monthItem.setChecked(true);
                quarterItem.setChecked(false);
                yearItem.setChecked(false);
                break;
            case 1:
                monthItem.setChecked(false);
                quarterItem.setChecked(true);
                yearItem.setChecked(false);
                break;
            case 2:
                monthItem.setChecked(false);
                quarterItem.setChecked(false);
                yearItem.setChecked(true);
                break;
        }
    }

    // Shares the exported spreadsheet; Android 7 and above go through FileProvider
    public final void shareFile(String fileString) {
        // The path may be a file or a directory. For a directory, the last file listed gives the
        // Uri.
        File file = new File(fileString);
        Uri uri = null;
        if (file.exists()) {
            // From Android 7 on, file Uris cannot be handed to other apps, so a FileProvider
            // content Uri with the fileprovider authority is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (file.isDirectory()) {
                    for (File item : file.listFiles()) {
                        uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", item);
                    }
                } else {
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                }
            } else {
                if (file.isDirectory()) {
                    for (File item : file.listFiles()) {
                        uri = Uri.fromFile(item);
                    }
                } else {
                    if (file.isFile()) {
                        uri = Uri.fromFile(file);
                    }
                }
            }
        }
        // Nothing is shared when the file does not exist or no Uri could be made.
        if (uri == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.ms-excel");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 700 is passed with the chooser. onActivityResult reloads only when the
            // result is RESULT_OK or 883.
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.send)), 700);
        } else {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.ms-excel");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.send)), 700);
        }
    }

    /**
     * Sets the date label to the tax year of a boundary, or to "all tax years" when date is 0 or
     * below. For types 0 and 10 it also sets the title to match the grouping; the title is left as
     * it is in the all-years case.
     */
    @SuppressLint({"SwitchIntDef", "SetTextI18n"})
    public final void updateTitles(long date, int mode) {
        // The 0L sentinel, and the initial -1, both show "all tax years".
        if (date <= 0) dateText.setText(getResources().getString(R.string.all_tax_years));
        else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            // The label is the year of the boundary itself. Example: 31 Mar 2025 23:59:59.999
            // gives "2025 tax year".
            int year = calendar.get(Calendar.YEAR);
            dateText.setText(year + " " + getResources().getString(R.string.tax_year));

            switch (mode) {
                case 0:
                    if (reportType == 0) {
                        titleText.setText(getResources().getString(R.string.sales_by) + " " + getResources().getString(R.string.month));
                    } else if (reportType == 10) {
                        titleText.setText(getResources().getString(R.string.net_earnings_by_month));
                    }
                    break;
                case 1:
                    if (reportType == 0) {
                        titleText.setText(getResources().getString(R.string.sales_by) + " " + getResources().getString(R.string.quarter));
                    } else if (reportType == 10) {
                        titleText.setText(getResources().getString(R.string.net_earnings_by_quarter));
                    }
                    break;
                case 2:
                    if (reportType == 0) {
                        titleText.setText(getResources().getString(R.string.sales_by) + " " + getResources().getString(R.string.year));
                    } else if (reportType == 10) {
                        titleText.setText(getResources().getString(R.string.net_earnings_by_year));
                    }
                    break;
            }
        }
    }

    /**
     * After a screen started from here returns with RESULT_OK or 883, the tax years are rebuilt
     * and the report is loaded again.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("report res", requestCode + "  " + resultCode + "  ");
        if (resultCode == RESULT_OK || resultCode == 883) {
            loadYearList();
            Log.e("yearList res", boundaries.size() + "  ");
            if (boundaries.size() > 0) loadReport();
        }
    }

    /**
     * The date label opens the dialog suited to the type: tax years for 0 and 10, range for 1, 2
     * and 6, month for 3, 4, 7, 8 and 9. tab_1 and tab_2 switch between chart and table.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_tv:
                switch (reportType) {
                    case 0:
                    case 10:
                        showTaxYearDialog();
                        break;
                    case 1:
                    case 2:
                    case 6:
                        showDateDialog();
                        break;
                    case 3:
                    case 4:
                    case 7:
                    case 8:
                    case 9:
                        showPeriodDialog();
                        break;
                }
                break;
            case R.id.tab_1: {
                prevButton.setBackground(getResources().getDrawable(R.drawable.white_switch_bt));
                imageView.setBackground(getResources().getDrawable(R.drawable.trans_switch_bt));
                // The day- and period-based types use the bar chart icon, and the others the pie
                // chart icon.
                if (reportType == 0 || reportType == 3
                        || reportType == 7
                        || reportType == 8
                        || reportType == 9
                        || reportType == 10) {
                    prevButton.setImageResource(R.mipmap.icon_reports_chart_sel);
                } else {
                    prevButton.setImageResource(R.mipmap.icon_reports_pie_chart_sel);
                }
                imageView.setImageResource(R.mipmap.icon_reports_form);

                // Only visibility changes. Both fragments stay added, so switching tabs does not
                // reload data.
                FragmentTransaction transaction = app.outline.StringAndPrefsUtils.beginTransaction(fragmentManager, fragmentManager);
                transaction.hide(dataHelper);
                transaction.show(chartFragment);
                transaction.commit();
                break;
            }
            case R.id.tab_2: {
                imageView.setBackground(getResources().getDrawable(R.drawable.white_switch_bt));
                prevButton.setBackground(getResources().getDrawable(R.drawable.trans_switch_bt));
                if (reportType == 0 || reportType == 3
                        || reportType == 7
                        || reportType == 8
                        || reportType == 9
                        || reportType == 10) {
                    prevButton.setImageResource(R.mipmap.icon_reports_chart);
                } else {
                    prevButton.setImageResource(R.mipmap.icon_reports_pie_chart);
                }
                imageView.setImageResource(R.mipmap.icon_reports_form_sel);
                FragmentTransaction transaction = app.outline.StringAndPrefsUtils.beginTransaction(fragmentManager, fragmentManager);
                transaction.hide(chartFragment);
                transaction.show(dataHelper);
                transaction.commit();
                break;
            }
        }
    }

    /**
     * Reads the report type, sets up the views and fragments, builds the tax years and loads the
     * first report when at least one boundary exists.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created from here
        // on.
        setTheme(R.style.style_no_title);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_data);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("dataType")) {
                reportType = intent.getIntExtra("dataType", 0);
                // The client report needs a "data" bundle with clientName, clientID and photo.
                // Without that bundle, getString is called on null.
                if (reportType == 4) {
                    Bundle clientData = intent.getBundleExtra("data");
                    clientName = clientData.getString("clientName");
                    clientId = clientData.getString("clientID");
                    photoUrl = clientData.getString("photo");
                }
            }
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The activity's own content view and fragment manager are used here. A tablet host passes
        // its own instead.
        setUpReport(findViewById(android.R.id.content), getSupportFragmentManager());
        loadYearList();
        if (boundaries.size() > 0) loadReport();
    }

    /**
     * Sets up the report of reportType on the views under root, with the chart and table
     * fragments in root's detail_frame of manager. The tablet's ReportDataFragment calls it on its
     * own pane.
     */
    public final void setUpReport(View root, FragmentManager manager) {
        // Every list is created here, so all loaders and dialogs depend on this call having run.
        basePath = AppUtils.getStorageDirPath(this);
        String[] titles = getResources().getStringArray(R.array.report_list);
        database = new app.invoice.InvoiceDao(this);

        reportRows = new ArrayList<>();
        summaryList = new ArrayList<>();
        boundaries = new ArrayList<>();
        clientRows = new ArrayList<>();
        calendarYears = new ArrayList<>();
        invoiceIds = new ArrayList<>();

        dailyRows = new ArrayList<>();

        Arrays.asList(getResources().getStringArray(R.array.month_array));

        // A single thread runs the submitted tasks one after another in submission order, so two
        // reloads never write the shared lists at the same time.
        executor = Executors.newSingleThreadExecutor();
        prevButton = root.findViewById(R.id.tab_1);
        imageView = root.findViewById(R.id.tab_2);
        titleText = root.findViewById(R.id.title_tv);
        dateText = root.findViewById(R.id.date_tv);
        summaryText = root.findViewById(R.id.total_tv);
        avatarView = root.findViewById(R.id.avatar_iv);
        // The title array is indexed by reportType, so every type used must have an entry in
        // report_list.
        titleText.setText(titles[reportType]);
        if (reportType == 0 || reportType == 3
                || reportType == 7
                || reportType == 8
                || reportType == 9
                || reportType == 10) {
            prevButton.setImageResource(R.mipmap.icon_reports_chart_sel);
        } else {
            prevButton.setImageResource(R.mipmap.icon_reports_pie_chart_sel);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("dataType", reportType);
        chartFragment = new ReportChartFragment();
        chartFragment.setArguments(bundle);

        dataHelper = new ReportTableFragment();

        dataHelper.setArguments(bundle);

        fragmentManager = manager;
        // Both fragments share detail_frame. The table starts hidden and the chart visible,
        // matching the selected tab_1 icon.
        fragmentTransaction = app.outline.StringAndPrefsUtils.beginTransaction(fragmentManager, fragmentManager);
        fragmentTransaction.add(R.id.detail_frame, chartFragment);
        fragmentTransaction.add(R.id.detail_frame, dataHelper);
        fragmentTransaction.hide(dataHelper);
        fragmentTransaction.show(chartFragment);
        fragmentTransaction.commit();
    }

    /**
     * The popup menu holds the pdf, excel and print actions handled in onOptionsItemSelected.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_pop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // Makes the icons of the overflow menu visible
    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        // MenuBuilder is matched by its simple class name and its setOptionalIconsVisible method
        // is called through reflection. Any failure only prints a stack trace and the menu opens
        // without icons.
        if (menu != null && menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")) {
            try {
                @SuppressLint("PrivateApi") Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * pdf hands the current rows to a separate export screen, excel writes and shares a
     * spreadsheet, print builds a PDF on the executor and prints it through message 1, and home
     * closes the screen.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.pdf:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // reportRows can go into the bundle because ArrayList is Serializable. The map
                // values must be serializable too.
                bundle.putSerializable("invoiceData", reportRows);
                // The export screen receives the total, titles, type and grouping that are on
                // screen now, not a fresh load.
                bundle.putDouble("subTotal", grandTotal);
                bundle.putString("title", titleText.getText().toString());
                bundle.putString("dateTitle", dateText.getText().toString());
                bundle.putInt("dataType", reportType);
                bundle.putInt("groupType", groupMode);
                intent.putExtra("data", bundle);
                // In tablet mode (host set) the tab version of the export screen is started.
                intent.setClass(this, host != null ? com.elnovel.invoice.ui_tab.report.ReportPdfExportActivityTab.class : ReportPdfExportActivity.class);
                startActivity(intent);
                break;
            case R.id.excel:
                try {
                    // Any export error, including a zero percentage base, is caught here and
                    // reported with the no_file toast.
                    String excelFilePath = exportToExcel();
                    shareFile(excelFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.no_file), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.print:
                // The PDF is built off the main thread. Message 1 then prints or reports failure
                // on the main thread.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        pdfPath = generatePdf();
                        messageHandler.sendEmptyMessage(1);
                    }
                });
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Connects the fragments when they attach. The handler calls chartAdapter and formCallback for
     * every refresh, so both fragments must have attached before message 0 arrives.
     */
    @Override
    public final void onAttachFragment(Fragment fragment) {
        if (fragment instanceof ReportChartFragment)
            chartAdapter = (ItemsListener) fragment;
        else if (fragment instanceof ReportTableFragment)
            formCallback = (TotalsListener) fragment;
    }

    /**
     * Set when the tablet's ReportDataFragment runs this report inside its host activity: this screen
     * is then never started, so the host gives it its context, theme, inflater, windows (dialogs,
     * print) and starts the screens it opens.
     */
    public android.app.Activity host;

    /**
     * Gives this activity, which is never started in tablet mode, the host's base context.
     * attachBaseContext accepts only one base context, so this is called once, before any
     * resources are used.
     */
    public final void attachHost(android.app.Activity activity) {
        host = activity;
        attachBaseContext(activity.getBaseContext());
    }

    /**
     * Services such as the print manager come from the host when there is one.
     */
    @Override
    public Object getSystemService(String name) {
        return host != null ? host.getSystemService(name) : super.getSystemService(name);
    }

    /**
     * The host's theme is used, so dialogs match the screen that shows them.
     */
    @Override
    public android.content.res.Resources.Theme getTheme() {
        return host != null ? host.getTheme() : super.getTheme();
    }

    /**
     * Dialog layouts are inflated with the host's inflater when a host is set.
     */
    @Override
    public LayoutInflater getLayoutInflater() {
        return host != null ? host.getLayoutInflater() : super.getLayoutInflater();
    }

    /**
     * Screens opened from here, such as the share chooser, are started by the host in tablet mode,
     * so the host receives their results.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (host != null) host.startActivityForResult(intent, requestCode, options);
        else super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Called when a dismissed dialog reports back through DismissListener. It reloads the report
     * for the current type and range.
     */
    @Override
    public final void onDismiss() {
        loadReport();
    }
}
