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
import androidx.fragment.app.a_2;
import androidx.fragment.app.f_2;
import androidx.fragment.app.j_2;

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
import app.report2.ReportChartFragment;
import app.report2.ReportTableFragment;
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

/**
 * The static loaders fill reportRows, dailyRows and grandTotal for a time range. Message 0 on
 * messageHandler pushes those results to the chart and table listeners, and message 1 prints
 * pdfPath.
 */
public class ReportDataActivity extends BaseActivity implements View.OnClickListener, DismissListener {

    public static final int REPORT_NONE = 0;
    public WritableFont footFormat = null;
    public WritableCellFormat headerFormat = null;
    public WritableFont boldFormat = null;
    public WritableCellFormat boldCellFormat = null;
    public WritableFont font = null;
    public WritableCellFormat cellFormat = null;
    public int reportType = 0;
    public int selectedMonth = 0;
    public int selectedYear = 0;
    public int currentQuarter = 0;
    public int lastYear = 0;
    public double grandTotal = 0;

    public int groupMode = 0;
    public int pendingGroupType = 0;
    public long selectedId = -1;
    public double maxDailyTotal = 0;
    public long lastStartTime = 0;
    public long lastEndTime = 0;
    public String pdfPath = null;
    public int fiscalStartMonth = 0;
    public int fiscalStartDay = 1;
    public TextView yearTab;
    public TextView quarterTab;
    public TextView monthTab;
    public RoundItemView monthItem, quarterItem, yearItem;
    public WheelView monthWheel, quarterWheel, yearWheel, dayWheel, dayWheel2;
    public ArrayList<Map<String, Object>> summaryList;
    public TextView titleText;
    public TextView summaryText;
    public TextView dateText;
    public ImageView prevButton, imageView;
    public CircleImageView avatarView;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity
     * and handles messages there.
     */
    public ReportMessageHandler messageHandler = new ReportMessageHandler();
    public ReportTableFragment dataHelper;
    public ArrayList calendarYears;
    public YearAdapter dataLoader;
    public TotalsListener formCallback;
    public ItemsListener chartAdapter;
    public String clientName, clientId, drabeZa;
    public ReportChartFragment chartFragment;
    public j_2 fragmentManager;
    public f_2 dataFragment;
    public a_2 fragmentTransaction;
    public ArrayList<Map<String, Object>> reportRows;
    public ArrayList<Map<String, Object>> dailyRows;
    public ArrayList<String> invoiceIds;
    public ArrayList clientRows;
    public int pageCount;
    public long startTime;
    public long endTime;
    public ExecutorService executor;
    public ArrayList<Long> boundaries;
    public String basePath;

    /**
     * Groups the entries for the range by category id, in first-seen order. Each row carries the
     * entry count, total and total tax, plus the range and the current dateText label. grandTotal
     * becomes the sum of all category totals. An empty cursor leaves reportRows empty and
     * grandTotal at 0.
     */
    public static void loadCategoryReport(ReportDataActivity activity, long start, long end) {
        ArrayList categoryIds = new ArrayList();
        ArrayList entries = new ArrayList();
        Cursor cursor = activity.dataFragment.O(MyApplication.companyId, start, end, MyApplication.filterMode);
        while (cursor.moveToNext()) {
            double amount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
            String categoryName = cursor.getString(cursor.getColumnIndex("c_name"));
            int categoryIcon = cursor.getInt(cursor.getColumnIndex("c_icon"));
            String categoryId = cursor.getString(cursor.getColumnIndex("item_e_category_id"));
            double tax = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
            if (!categoryIds.contains(categoryId)) {
                categoryIds.add(categoryId);
            }
            Log.e("cate date>>>>>", (new StringBuilder()).append(categoryName).append("   ").append(categoryIcon).toString());
            HashMap entry = new HashMap();
            entry.put("amount", Double.valueOf(amount));
            entry.put("cate_name", categoryName);
            entry.put("cate_icon", Integer.valueOf(categoryIcon));
            entry.put("cate_id", categoryId);
            entry.put("tax", Double.valueOf(tax));
            entries.add(entry);
        }

        cursor.close();
        double categoryTotal = 0.0D;
        activity.grandTotal = 0.0D;
        ArrayList rows = new ArrayList();
        for (Iterator iterator = categoryIds.iterator(); iterator.hasNext(); ) {
            String categoryId = (String) iterator.next();
            double categoryTax = 0.0D;
            String categoryName = "";
            int categoryIcon = 0;
            int count = 0;
            for (Iterator entryIterator = entries.iterator(); entryIterator.hasNext(); ) {
                Map entry = (Map) entryIterator.next();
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
            row.put("title", activity.dateText.getText().toString());
            rows.add(row);
            // categoryTotal lives outside the loop, so it must be zeroed here or the next category
            // would include this one's total.
            categoryTotal = 0.0D;
        }

        // The existing list object is refilled rather than replaced, so anything holding a
        // reference to reportRows sees the new rows.
        activity.reportRows.clear();
        activity.reportRows.addAll((Collection) rows.clone());
    }

    /**
     * Walks the range one calendar day at a time from start. Every day gets one row in dailyRows,
     * even with a total of 0, while every entry goes into reportRows. Steps follow the default
     * time zone, so a window can be 23 or 25 hours across a daylight-saving change. The last
     * window ends at the first day step at or after end. If start is not before end, nothing is
     * queried and both lists end up empty.
     */
    public static void loadDailyReport(ReportDataActivity activity, long start, long end) {
        ArrayList entries = new ArrayList();
        ArrayList dayTotals = new ArrayList();
        long dayStart = start;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        double dayTotal = 0.0D;
        activity.maxDailyTotal = 0.0D;
        activity.grandTotal = 0.0D;
        // One query per day between start and end
        while (start < end) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            Cursor cursor = activity.dataFragment.Q(MyApplication.companyId, dayStart, calendar.getTimeInMillis(), MyApplication.filterMode);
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
            HashMap dayRow = new HashMap();
            dayRow.put("total", Double.valueOf(dayTotal));
            dayRow.put("time", Long.valueOf(dayStart));
            dayTotals.add(dayRow);
            // maxDailyTotal starts at 0, so it never drops below 0 even when every day's total is
            // negative.
            activity.maxDailyTotal = Math.max(activity.maxDailyTotal, dayTotal);
            activity.grandTotal = activity.grandTotal + dayTotal;
            dayStart = calendar.getTimeInMillis();
            start = calendar.getTimeInMillis();
        }

        activity.dailyRows.clear();
        activity.dailyRows.addAll((Collection) dayTotals.clone());
        activity.reportRows.clear();
        activity.reportRows.addAll((Collection) entries.clone());
    }

    /**
     * Rebuilds each invoice's total and tax from its item rows, running one extra item query per
     * invoice. It then groups the invoices by client in first-seen order, and each client row sums
     * total, balance and tax. grandTotal becomes the sum of the client totals.
     */
    public static void loadClientReport(ReportDataActivity activity, long start, long end) {
        Cursor cursor = activity.dataFragment.i0(MyApplication.companyId, start, end, MyApplication.filterMode);
        ArrayList invoiceRows = new ArrayList();
        ArrayList clientIds = new ArrayList();
        while (cursor.moveToNext()) {
            // Columns are read by position, so these indexes must follow the column order of the
            // i0 query. Reordering that query shifts every value read here.
            String invoiceId = cursor.getString(0);
            double balance = cursor.getDouble(2);
            int taxInclusive = cursor.getInt(3);
            String clientName = cursor.getString(10);
            String clientId = cursor.getString(11);
            String photoId = cursor.getString(12);
            int discountCurrencyStyle = cursor.getInt(13);
            int discountStyle = cursor.getInt(14);
            double discountValue = cursor.getDouble(15);
            double subtotal = 0.0D;
            ArrayList itemTaxes = new ArrayList();
            Cursor itemCursor = activity.dataFragment.p0(invoiceId);
            while (itemCursor.moveToNext()) {
                double quantity = itemCursor.getDouble(itemCursor.getColumnIndex("item_quantity"));
                double unitPrice = itemCursor.getDouble(itemCursor.getColumnIndex("item_unit_price"));
                double taxRate = itemCursor.getDouble(itemCursor.getColumnIndex("item_tax_rate"));
                int itemCurrencyStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_currency_style"));
                int itemDiscountStyle = itemCursor.getInt(itemCursor.getColumnIndex("item_discount_style"));
                double itemDiscount = itemCursor.getDouble(itemCursor.getColumnIndex("item_discount_value"));
                // Currency style 0 means the discount value is a percentage of quantity * price
                BigDecimal itemDiscountAmount;
                if (itemDiscountStyle == 0) {
                    if (itemCurrencyStyle == 0) {
                        // Item discount style 0 yields a negative amount and any other style a
                        // positive one. With currency style 0 the value is a percent of quantity *
                        // price, rounded to 5 places and then to 2. Example: quantity 2, price 10,
                        // discount 15 gives -3.00.
                        itemDiscountAmount = ((new BigDecimal((new StringBuilder()).append(-quantity).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(unitPrice).append("").toString()))).multiply(new BigDecimal((new StringBuilder()).append(itemDiscount).append("").toString())).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        itemDiscountAmount = new BigDecimal((new StringBuilder()).append(-itemDiscount).append("").toString());
                    }
                } else if (itemCurrencyStyle == 0) {
                    itemDiscountAmount = ((new BigDecimal((new StringBuilder()).append(quantity).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(unitPrice).append("").toString()))).multiply(new BigDecimal((new StringBuilder()).append(itemDiscount).append("").toString())).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    itemDiscountAmount = new BigDecimal((new StringBuilder()).append(itemDiscount).append("").toString());
                }
                // The item's line amount is quantity * price plus the signed discount, rounded to
                // 2 places, so 2 * 10 + (-3.00) gives 17.00. These summaries feed both the
                // subtotal and the per-item tax below.
                double itemSummary = (new BigDecimal((new StringBuilder()).append(quantity).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(unitPrice).append("").toString())).add(itemDiscountAmount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                HashMap itemTax = new HashMap();
                itemTax.put("rate", Double.valueOf(taxRate));
                itemTax.put("summary", Double.valueOf(itemSummary));
                itemTaxes.add(itemTax);
                subtotal += itemSummary;
            }

            itemCursor.close();
            // After this block discountValue holds the invoice discount as a signed percentage
            BigDecimal discountAmount;
            // The invoice discount follows the item rule: style 0 gives a negative discountAmount
            // and any other style a positive one. The fixed-amount branches also turn the amount
            // into a percentage of subtotal, so a fixed 5 on a subtotal of 50 leaves discountValue
            // at -10.
            if (discountStyle == 0) {
                if (discountCurrencyStyle == 0) {
                    double percent = discountValue;
                    discountAmount = ((new BigDecimal((new StringBuilder()).append(-subtotal).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(percent).append("").toString()))).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    discountValue = -percent;
                } else {
                    double fixedDiscount = -discountValue;
                    discountAmount = new BigDecimal((new StringBuilder()).append(fixedDiscount).append("").toString());
                    discountValue = (fixedDiscount * 100D) / subtotal;
                }
            } else if (discountCurrencyStyle == 0) {
                discountAmount = (new BigDecimal((new StringBuilder()).append(subtotal).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(discountValue).append("").toString())).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                discountAmount = new BigDecimal((new StringBuilder()).append(discountValue).append("").toString());
                discountValue = (discountValue * 100D) / subtotal;
            }
            // discountAmount is already signed, so adding it applies a style 0 discount as a
            // reduction.
            BigDecimal discountedTotal = (new BigDecimal((new StringBuilder()).append(subtotal).append("").toString())).add(discountAmount);
            double taxTotal = 0.0D;
            for (Iterator iterator = itemTaxes.iterator(); iterator.hasNext(); ) {
                Map itemTax = (Map) iterator.next();
                double rate = ((Double) itemTax.get("rate")).doubleValue();
                double summary = ((Double) itemTax.get("summary")).doubleValue();
                // Spreads the invoice discount over each item in proportion to its summary, using
                // the signed percentage left in discountValue, so this loop must stay after that
                // block. Example: summary 17.00 with discountValue -10 gives a share of -1.70.
                BigDecimal itemDiscountShare = (new BigDecimal((new StringBuilder()).append(summary).append("").toString())).multiply(new BigDecimal((new StringBuilder()).append(discountValue).append("").toString())).divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal taxBase;
                // For tax-inclusive invoices the base is the discounted amount * 100 / (100 +
                // rate). Example: 15.30 at rate 20 gives 12.75000, kept at 5 places until the tax
                // itself is rounded.
                if (taxInclusive == 1) {
                    // Tax is included in the amount: extract the net base
                    taxBase = (new BigDecimal((new StringBuilder()).append(summary).append("").toString())).add(itemDiscountShare).multiply(new BigDecimal(100)).divide(new BigDecimal((new StringBuilder()).append("").append(rate + 100D).toString()), 5, BigDecimal.ROUND_HALF_UP);
                } else {
                    taxBase = (new BigDecimal((new StringBuilder()).append(summary).append("").toString())).add(itemDiscountShare);
                }
                // Each item's tax is rounded to 2 places on its own before summing, so the invoice
                // tax is a sum of rounded item taxes. Example: rate 20 on a base of 12.75 gives
                // 2.55.
                double taxAmount = (new BigDecimal((new StringBuilder()).append(rate).append("").toString())).multiply(taxBase).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
                itemTax.put("tax_amount", Double.valueOf(taxAmount));
                taxTotal += taxAmount;
            }

            // Adding rounded doubles can leave binary residue such as 2.5500000000000003, so the
            // sum is rounded back to 2 places.
            double roundedTax = (new BigDecimal((new StringBuilder()).append(taxTotal).append("").toString())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            double total;
            // Exclusive invoices add the tax on top. Inclusive ones already contain it, so their
            // total is just the discounted amount.
            if (taxInclusive == 0) {
                total = discountedTotal.add(new BigDecimal((new StringBuilder()).append(roundedTax).append("").toString())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            } else {
                total = discountedTotal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            total = (new BigDecimal((new StringBuilder()).append(total).append("").toString())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            HashMap invoiceRow = new HashMap();
            invoiceRow.put("clientID", clientId);
            invoiceRow.put("clientName", clientName);
            invoiceRow.put("total", Double.valueOf(total));
            invoiceRow.put("balance", Double.valueOf(balance));
            invoiceRow.put("tax", Double.valueOf(roundedTax));
            invoiceRow.put("photoID", photoId);
            invoiceRows.add(invoiceRow);
            // Keeps first-seen order, so client rows come out in the order the cursor returned
            // each client's first invoice.
            if (!clientIds.contains(clientId)) {
                clientIds.add(clientId);
            }
        }

        cursor.close();
        double clientTotal = 0.0D;
        activity.grandTotal = 0.0D;
        ArrayList rows = new ArrayList();
        for (Iterator iterator = clientIds.iterator(); iterator.hasNext(); ) {
            String clientId = (String) iterator.next();
            double clientBalance = 0.0D;
            double clientTax = 0.0D;
            String name = "";
            String photoId = "";
            for (Iterator rowIterator = invoiceRows.iterator(); rowIterator.hasNext(); ) {
                Map invoiceRow = (Map) rowIterator.next();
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
            activity.grandTotal = activity.grandTotal + clientTotal;
            // clientTotal is declared outside the loop and must be zeroed here, or the next client
            // would include this one's total. clientBalance and clientTax start fresh on each
            // pass.
            clientTotal = 0.0D;
        }

        activity.reportRows.clear();
        activity.reportRows.addAll((Collection) rows.clone());
    }

    public class ReportMessageHandler extends Handler {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 0:
                    String amountText = (new StringBuilder()).append(grandTotal).append("  ").toString();
                    Log.e("set amount000>>>", amountText);
                    // grandTotal is rounded to 2 places here, and the rounded value is what the
                    // summary text, chart and table receive.
                    grandTotal = (new BigDecimal((new StringBuilder()).append(grandTotal).append("").toString())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // For type 8 the cast drops any fractional seconds. Example: 5430 seconds
                    // shows as 1h30m, and 3600 shows as just 1h because whole hours omit the
                    // minutes.
                    if (reportType == 8) {
                        // The total is a duration in seconds
                        int totalSeconds = (int) grandTotal;
                        int hours = totalSeconds / 3600;
                        int minutes = (totalSeconds % 3600) / 60;
                        if (minutes <= 0) {
                            summaryText.setText((new StringBuilder()).append(getResources().getString(com.elnovel.invoicepro.a.R.string.total)).append(": ").append(hours).append("h").toString());
                        } else {
                            summaryText.setText((new StringBuilder()).append(getResources().getString(com.elnovel.invoicepro.a.R.string.total)).append(": ").append(hours).append("h").append(minutes).append("m").toString());
                        }
                    } else {
                        StringBuilder builder = (new StringBuilder()).append(getResources().getString(com.elnovel.invoicepro.a.R.string.total)).append(": ").append(MyApplication.currencySymbol);
                        builder.append(grandTotal);
                        summaryText.setText(builder.toString());
                    }
                    chartAdapter.setTotalAndGroupType(maxDailyTotal, groupMode);
                    chartAdapter.setSubTotal(grandTotal);
                    // These report types give the chart both the full rows and the per-day totals.
                    // The other types pass only reportRows as its data.
                    if (reportType == 3 || reportType == 4 || reportType == 7 || reportType == 8 || reportType == 9) {
                        chartAdapter.setAllData(reportRows);
                        chartAdapter.showData(reportType, dailyRows);
                    } else {
                        chartAdapter.showData(reportType, reportRows);
                    }
                    formCallback.setGroupType(groupMode);
                    formCallback.setTaxRate(grandTotal);
                    formCallback.setTableData(reportType, reportRows);
                    if (reportType == 9) {
                        formCallback.setPayRows(summaryList);
                        return;
                    }
                    break;
                case 1:
                    // Message 1 prints the file at pdfPath on A4 through the system print service.
                    // Without a path it only shows a toast.
                    if (pdfPath != null) {
                        PrintAttributes.Builder builder = new PrintAttributes.Builder();
                        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                        PrintAttributes printAttributes = builder.build();
                        ((PrintManager) getSystemService("print")).print("Invoice print", new InvoicePrintAdapter(pdfPath, pageCount), printAttributes);
                        return;
                    } else {
                        // Duration 1 is Toast.LENGTH_LONG.
                        Toast.makeText(ReportDataActivity.this, getResources().getString(com.elnovel.invoicepro.a.R.string.no_file), 1).show();
                        return;
                    }
            }
        }
    }

}
