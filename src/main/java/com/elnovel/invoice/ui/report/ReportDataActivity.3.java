package com.elnovel.invoice.ui.report;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.contrarywind.view.WheelView;

import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;

import org.json.JSONObject;

import app.callback.DismissListener;
import app.callback.ItemsListener;
import app.report2.ReportTableFragment;
import app.invoice.AppUtils;

/**
 * This screen holds the invoice report rows, the per-day totals and the extremes used to scale a
 * chart. The static loaders below fill them from the database for a date range.
 */
public class ReportDataActivity extends BaseActivity implements View.OnClickListener, DismissListener {
    public ArrayList<Map<String, Object>> reportRows;
    public ArrayList<Map<String, Object>> dailyRows;
    public ArrayList<String> invoiceIds;

    public WritableFont font = null;

    public WritableCellFormat cellFormat = null;
    public double grandTotal = 0;
    public double maxDailyTotal = 0;

    public ReportTableFragment dataHelper;
    public androidx.fragment.app.f_2 dataFragment;
    public ItemsListener chartAdapter;
    public WheelView wheelView;

    public String clientName;
/**
 * Builds one row per invoice and one daily total per calendar day between startULongTime and
 * endULongTime across all clients. Each invoice total is recomputed from its items, discounts and
 * tax rather than read from storage. context.reportRows and context.dailyRows must already exist,
 * because they are cleared and refilled.
 */
@SuppressWarnings("unchecked")
public static void loadInvoices(ReportDataActivity context, long startULongTime, long endULongTime) {
    // Both totals are reset here because they are only ever increased inside the loop.
    context.maxDailyTotal = 0;
    context.grandTotal = 0;
    // Invoice number prefix, empty when missing or unparsable
    String prefix = "";
    // The prefix is read once and copied into every row. optString returns an empty string when
    // the key is absent.
    String settingsData = context.dataFragment.A0(MyApplication.a);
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
    // The range is split into calendar days with Calendar.add, so days that are not 24 hours long
    // still step to the next date. The last window is not clamped to endULongTime. If
    // startULongTime is not before endULongTime, no day is read and both lists end up empty.
    while (startTime < endULongTime) {
        c.add(Calendar.DATE, 1);
        long endTime = c.getTimeInMillis();

        String ss;
        Cursor summaryCursor = null;
        Cursor countCursor = context.dataFragment.U(MyApplication.a,
                startTime, endTime, MyApplication.h);
        double dayTotal = 0;
        while (countCursor.moveToNext()) {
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
            summaryCursor = context.dataFragment.p0(ss);
            double totalNet = 0;
            while (summaryCursor.moveToNext()) {
                double quantity = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_quantity"));
                double unitPrice = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_unit_price"));
                double itemTaxRate = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_tax_rate"));
                int itemDiscountCurrencyStyle = summaryCursor.getInt(summaryCursor.getColumnIndex("item_discount_currency_style"));
                int itemDiscountStyle = summaryCursor.getInt(summaryCursor.getColumnIndex("item_discount_style"));
                double itemDiscountValue = summaryCursor.getDouble(summaryCursor.getColumnIndex("item_discount_value"));
                BigDecimal itemRealDiscountValue;
                // Style 0 makes the discount negative, so it lowers the net; any other style adds
                // it. Currency style 0 reads the value as a percentage of quantity times unit
                // price, and any other value reads it as a fixed amount. For example, quantity 2,
                // price 10 and value 10 gives -2.00.
                if (itemDiscountStyle == 0) {
                    if (itemDiscountCurrencyStyle == 0) {
                        itemRealDiscountValue =
                                CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -quantity, ""))
                                        .multiply(new BigDecimal(AppUtils.concatDouble(unitPrice, "")))
                                        .multiply(new BigDecimal(AppUtils.concatDouble(itemDiscountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        itemRealDiscountValue =
                                new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -itemDiscountValue, ""));
                    }
                } else {
                    if (itemDiscountCurrencyStyle == 0) {
                        itemRealDiscountValue =
                                CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.concatDouble(quantity, ""))
                                        .multiply(new BigDecimal(AppUtils.concatDouble(unitPrice, "")))
                                        .multiply(new BigDecimal(AppUtils.concatDouble(itemDiscountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        itemRealDiscountValue =
                                new BigDecimal(AppUtils.concatDouble(itemDiscountValue, ""));
                    }
                }
                double itemNet = AppUtils.multiplyAddAndRound(new BigDecimal(AppUtils.concatDouble(quantity, "")),
                        new BigDecimal(AppUtils.concatDouble(unitPrice, "")), itemRealDiscountValue, 2, BigDecimal.ROUND_HALF_UP);
                // totalNet is the sum of item nets that are each already rounded to 2 places. Both
                // the invoice-level percentage and the total below are based on it.
                totalNet += itemNet;
                Map<String, Object> taxItem = new HashMap<>();
                taxItem.put("rate", itemTaxRate);
                taxItem.put("summary", itemNet);
                taxItems.add(taxItem);
            }
            // Each invoice's item cursor is closed before the next invoice is read, so only one
            // item cursor is open at a time.
            summaryCursor.close();
            BigDecimal realDiscountValue;
            if (discountStyle == 0) {
                if (discountCurrencyStyle == 0) {
                    realDiscountValue = CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -totalNet, ""))
                            .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    // Flipping the sign keeps discountValue a signed percentage in every branch:
                    // negative for a reduction (style 0), positive otherwise. The per-item share
                    // below depends on that sign.
                    discountValue = -discountValue;
                } else {
                    realDiscountValue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -discountValue, ""));
                    // The invoice-level discount is turned into a signed percentage of totalNet so
                    // it can be spread over the items below. For example, a fixed reduction of 20
                    // on a totalNet of 200 gives -10.
                    discountValue = -discountValue * 100 / totalNet;
                }
            } else {
                if (discountCurrencyStyle == 0) {
                    realDiscountValue = CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.concatDouble(totalNet, ""))
                            .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    realDiscountValue = new BigDecimal(AppUtils.concatDouble(discountValue, ""));
                    // This is the same conversion for an addition: a fixed 20 on a totalNet of 200
                    // becomes +10 percent.
                    discountValue = discountValue * 100 / totalNet;
                }
            }
            // The total before tax is the sum of the item nets plus the signed invoice-level
            // discount amount.
            BigDecimal total = new BigDecimal(AppUtils.concatDouble(totalNet, "")).add(realDiscountValue);
            // Traverse tax items, calculate tax amount
            for (Map<String, Object> taxItem : taxItems) {
                // The values went into the map as boxed Double, so this cast unboxes them.
                double rate = (double) taxItem.get("rate");
                double summary = (double) taxItem.get("summary");
                // This item's share of the invoice discount
                BigDecimal discount = AppUtils.divideAndRound(100, new BigDecimal(AppUtils.concatDouble(summary, "")).
                        multiply(new BigDecimal(AppUtils.concatDouble(discountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                // In the tax-exclusive branch the base is the item net plus its share of the
                // invoice discount. For example, 50 with a -5 share taxes 45.
                BigDecimal tax; // Taxable base of this item
                if (in_tax_inclusive == 1) {
                    // Tax-inclusive: take the tax out of the discounted amount
                    tax = AppUtils.multiplyByInt(100, new BigDecimal(AppUtils.concatDouble(summary, ""))
                            .add(discount)).divide(new BigDecimal("" + (rate + 100)), 5, BigDecimal.ROUND_HALF_UP);
                } else {
                    // Tax-exclusive calculation
                    tax = new BigDecimal(AppUtils.concatDouble(summary, "")).add(discount);
                }
                // Accumulate tax amount
                itemsTax += new BigDecimal(AppUtils.concatDouble(rate, "")).multiply(tax).
                        divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            // The sum is rounded again so that double drift from adding the rounded item taxes
            // does not reach the row or the total.
            itemsTax = new BigDecimal(AppUtils.concatDouble(itemsTax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            double invoice_total;
            // For tax-inclusive invoices the tax is already inside the prices. It is stored in the
            // row but is not added to the total.
            if (in_tax_inclusive == 0) {
                // Total price = sales + tax
                invoice_total = AppUtils.addAndRound(total, new BigDecimal(AppUtils.concatDouble(itemsTax, "")), 2, BigDecimal.ROUND_HALF_UP);
            } else {
                // Total price = sales
                invoice_total = total.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }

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
            // Rows from this method carry the client name from the cursor and a remindDate, which
            // loadClientInvoices does not set.
            reportRows.add(oneData);
            context.grandTotal += invoice_total;
            dayTotal += invoice_total;
        }
        countCursor.close();
        // Every day gets an entry, even one with no invoices and a total of 0, so dailyRows has
        // one point per day in the range.
        Map<String, Object> dailyItem = new HashMap<>();
        dailyItem.put("time", startTime);
        dailyItem.put("total", dayTotal);
        Log.e("day total", dayTotal + "");
        dailyRows.add(dailyItem);
        // maxDailyTotal starts at 0, so a day with a negative total never lowers it below 0.
        context.maxDailyTotal = Math.max(context.maxDailyTotal, dayTotal);
        startTime = endTime;
    }

    // Copy results back to the activity's lists
    context.reportRows.clear();
    context.reportRows.addAll((ArrayList<Map<String, Object>>) reportRows.clone());
    context.dailyRows.clear();
    context.dailyRows.addAll((ArrayList<Map<String, Object>>) dailyRows.clone());
}

    /**
     * Iterate bills of the specified customer within the given date range
     */
    @SuppressWarnings("unchecked")
    public static void loadClientInvoices(ReportDataActivity context, String clientID, long startULongTime, long endULongTime) {
        context.maxDailyTotal = 0;
        context.grandTotal = 0;
        // Invoice number prefix, empty when missing or unparsable
        String prefix = "";
        String settingsData = context.dataFragment.A0(MyApplication.a);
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
            // Only the client query differs from loadInvoices. The item query and all discount and
            // tax steps are the same, and the two must change together or the two reports will
            // disagree on totals.
            Cursor countCursor = context.dataFragment.c0(clientID, startTime, endTime);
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
                summaryCursor = context.dataFragment.p0(ss);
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
                                    CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -quantity, ""))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(unitPrice, "")))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(itemDiscountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            itemRealDiscountValue =
                                    new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -itemDiscountValue, ""));
                        }
                    } else {
                        if (itemDiscountCurrencyStyle == 0) {
                            itemRealDiscountValue =
                                    CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.concatDouble(quantity, ""))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(unitPrice, "")))
                                            .multiply(new BigDecimal(AppUtils.concatDouble(itemDiscountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            itemRealDiscountValue =
                                    new BigDecimal(AppUtils.concatDouble(itemDiscountValue, ""));
                        }
                    }
                    double itemNet = AppUtils.multiplyAddAndRound(new BigDecimal(AppUtils.concatDouble(quantity, "")),
                                                    new BigDecimal(AppUtils.concatDouble(unitPrice, "")),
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
                        realDiscountValue = CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -totalNet, ""))
                                .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        // The sign flip keeps the percentage negative for a reduction, as the
                        // per-item share expects.
                        discountValue = -discountValue;
                    } else {
                        realDiscountValue = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -discountValue, ""));
                        // This converts a fixed reduction into a negative percentage of totalNet,
                        // the same as in loadInvoices.
                        discountValue = -discountValue * 100 / totalNet;
                    }
                } else {
                    if (discountCurrencyStyle == 0) {
                        realDiscountValue = CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.concatDouble(totalNet, ""))
                                .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, ""))), 5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        realDiscountValue = new BigDecimal(AppUtils.concatDouble(discountValue, ""));
                        discountValue = discountValue * 100 / totalNet;
                    }
                }
                BigDecimal total = new BigDecimal(AppUtils.concatDouble(totalNet, "")).add(realDiscountValue);
                // Traverse tax items, calculate tax amount
                for (Map<String, Object> taxItem : taxItems) {
                    double rate = (double) taxItem.get("rate");
                    double summary = (double) taxItem.get("summary");
                    // This item's share of the invoice discount
                    BigDecimal discount = AppUtils.divideAndRound(100,
                            new BigDecimal(AppUtils.concatDouble(summary, ""))
                                    .multiply(new BigDecimal(AppUtils.concatDouble(discountValue, ""))),5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal tax; // Taxable base of this item
                    if (in_tax_inclusive == 1) {
                        // Tax-inclusive: take the tax out of the discounted amount
                        tax = AppUtils.multiplyByInt(100, new BigDecimal(AppUtils.concatDouble(summary, ""))
                                .add(discount)).divide(new BigDecimal("" + (100 + rate)), 5, BigDecimal.ROUND_HALF_UP);
                    } else {
                        // Tax-exclusive calculation
                        tax = new BigDecimal(AppUtils.concatDouble(summary, "")).add(discount);
                    }
                    // Accumulate tax amount
                    itemsTax += new BigDecimal(AppUtils.concatDouble(rate, "")).multiply(tax).
                            divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }
                // This rounds the summed item taxes to 2 places so double drift does not carry
                // into the total.
                itemsTax = new BigDecimal(AppUtils.concatDouble(itemsTax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                double invoice_total;
                // Tax is added only for tax-exclusive invoices; tax-inclusive totals already
                // contain it.
                if (in_tax_inclusive == 0) {
                    // Total price = sales + tax
                    invoice_total = AppUtils.addAndRound(total, new BigDecimal(AppUtils.concatDouble(itemsTax, "")), 2, BigDecimal.ROUND_HALF_UP);
                } else {
                    // Total price = sales
                    invoice_total = total.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }

                Map<String, Object> oneData = new HashMap<>();
                oneData.put("prefix", prefix);
                oneData.put("invoiceNumber", num);
                // All rows share the client name held by the activity.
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
            context.maxDailyTotal = Math.max(context.maxDailyTotal, dayTotal);
            startTime = endTime;
        }
        // Copy results back to the activity's lists
        context.reportRows.clear();
        context.reportRows.addAll((ArrayList<Map<String, Object>>) reportRows.clone());
        context.dailyRows.clear();
        context.dailyRows.addAll((ArrayList<Map<String, Object>>) dailyRows.clone());
    }
    
}
