package com.elnovel.invoice.ui.report;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.f_2;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.RoundItemView;

import app.invoice.AppUtils;
import app.invoice.draw.CommonUtils;

import base.BaseActivity;
import app.adapter.YearAdapter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;

import app.callback.DismissListener;
import app.callback.TotalsListener;

import org.json.JSONObject;

/*
 * Activity that builds the data of the profit report, the invoice (payment) report
 * and the time entry report.
 */
public class ReportDataActivity extends BaseActivity implements View.OnClickListener, DismissListener { //生成 收入报告

    public RoundItemView monthItem;
    public int groupMode = 0; //分组模式，0=按月，1=按季度，2=按年
    public long selectedId = -1L;
    public double maxDailyTotal = 0.0; // 单个时段的最大值
    public YearAdapter dataLoader;
    public f_2 dataFragment;
    public WritableFont font = null;
    public WritableCellFormat cellFormat = null;
    public double grandTotal = 0.0;
    public TotalsListener formCallback;
    public ArrayList<Map<String, Object>> reportRows;
    public ArrayList<Map<String, Object>> dailyRows;
    public ArrayList<Map<String, Object>> summaryRows;
    public ArrayList<Long> boundaries;
    public ArrayList<String> invoiceIds;

    /**
     * Builds one row per month, quarter or year for the profit report and replaces reportRows with
     * them. Each row is income minus cost, expense and tax. grandTotal ends as the sum of the
     * rounded earnings, and maxDailyTotal as the largest period earning, never below 0.
     */
    public static void buildPeriodRows(ReportDataActivity activity, int index) {
        activity.grandTotal = 0;
        activity.maxDailyTotal = 0;
        ArrayList periodRows = new ArrayList();
        long longValue = activity.boundaries.get(index).longValue();
        long startTime;
        int year;
        if (index == activity.boundaries.size() - 1) { //最后一项：开始时间为第一个边界往前一年再加1毫秒，结束时间为当前时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(activity.boundaries.get(0).longValue());
            year = calendar.get(1); //年
            // The extra millisecond keeps this window's start one millisecond after the date
            // exactly one year before the boundary.
            calendar.add(1, -1);
            startTime = calendar.getTimeInMillis() + 1;
            longValue = System.currentTimeMillis();
        } else { //其它项：开始时间为该边界往前一年再加1毫秒，结束时间为该边界
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(longValue);
            year = calendar.get(1); //年
            calendar.add(1, -1);
            startTime = calendar.getTimeInMillis() + 1;
        }
        Calendar periodCalendar = Calendar.getInstance();
        periodCalendar.setTimeInMillis(startTime);
        int periodIndex = 1;//从第一个月/季度/年
        long endTime;
        while (startTime < longValue) {
            int mode = activity.groupMode;
            if (mode == 0) {//如果是月度，结束时间为下个月的第一天
                // The day is moved to 1 before the month is added, so a start on the 31st cannot
                // be clamped into a short month. The first row may cover a partial month. The time
                // of day is carried over from startTime.
                periodCalendar.set(5, 1);
                periodCalendar.add(2, 1);
            } else if (mode == 1) {//如果是季度，结束时间往后加三个月
                periodCalendar.add(2, 3);
            } else { //如果是年度，结束时间往后加一年
                periodCalendar.add(1, 1);
            }
            endTime = periodCalendar.getTimeInMillis();
            // The last period is cut at the range end. The extra millisecond makes the next
            // startTime exceed longValue, so the loop stops after this row.
            if (endTime > longValue) {
                endTime = longValue + 1;
            }
            Cursor allInvoice = activity.dataFragment.b0(MyApplication.appContext, startTime, endTime, MyApplication.queryOption);//获取时段内的发票
            double totalIncome = 0;//总收入
            double totalTax = 0;//总税
            double totalExpense = 0;//总支出
            double totalCost = 0;//总成本
            while (allInvoice.moveToNext()) {
                String invoiceID = allInvoice.getString(0);//发票ID
                int showTax = allInvoice.getInt(3);//是否含税
                int currencyStyle = allInvoice.getInt(5);//折扣类型，0=百分比，其它=金额
                int discountStyle = allInvoice.getInt(6);//折扣方向，0=减，其它=加
                double incomeDiscountValue = allInvoice.getDouble(7);//折扣值
                ArrayList arrayList2 = new ArrayList();//每个item的map数组
                Cursor queryItemCursor = activity.dataFragment.p0(invoiceID);//遍历每个收入项目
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
                            // A reducing percentage discount is a negative amount, worked out from
                            // quantity × price × percent and rounded half up to cents.
                            bigDecimalOne = CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -itemQuantity, "")).multiply(new BigDecimal(AppUtils.concatDouble(itemUnitPrice, ""))).multiply(new BigDecimal(AppUtils.concatDouble(itemDiscountValue, ""))), 5, 4).setScale(2, 4);
                        } else {
                            bigDecimalOne = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -itemDiscountValue, ""));//金额
                        }
                    } else if (itemDiscountCurrencyStyle == 0) {
                        bigDecimalOne = CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.concatDouble(itemQuantity, "")).multiply(new BigDecimal(AppUtils.concatDouble(itemUnitPrice, ""))).multiply(new BigDecimal(AppUtils.concatDouble(itemDiscountValue, ""))), 5, 4).setScale(2, 4);
                    } else {
                        bigDecimalOne = new BigDecimal(AppUtils.concatDouble(itemDiscountValue, ""));
                    }
                    // The line subtotal is quantity × price plus the signed discount, rounded to 2
                    // places.
                    double multiplyAddAndRound = AppUtils.multiplyAddAndRound(new BigDecimal(AppUtils.concatDouble(itemQuantity, "")), new BigDecimal(AppUtils.concatDouble(itemUnitPrice, "")), bigDecimalOne, 2, 4);
                    incomeSummary += multiplyAddAndRound;
                    Map map = new HashMap();
                    map.put("rate", Double.valueOf(itemTaxRate));//每个item的税率
                    map.put("summary", Double.valueOf(multiplyAddAndRound));//每个item的总金额
                    arrayList2.add(map);// 添加到map数组
                    // Items of type 1 also stay in incomeSummary above. Their undiscounted
                    // quantity × price is added to expense here as well.
                    if (iDataType == 0) {//普通收入，计算成本
                        double itemCost = queryItemCursor.getDouble(queryItemCursor.getColumnIndex("item_cost"));
                        d5Add:
                        {
                            totalCost = itemCost * itemQuantity + totalCost;
                        }
                    } else if (iDataType == 1) {//支出收入，计算支出
                        double itemSubtotal = new BigDecimal(AppUtils.concatDouble(itemQuantity, "")).multiply(new BigDecimal(AppUtils.concatDouble(itemUnitPrice, ""))).setScale(2, 4).doubleValue();
                        totalExpense = itemSubtotal + totalExpense;
                    }
                }
                queryItemCursor.close();
                BigDecimal bigDecimalTwo;//折扣
                if (discountStyle == 0) {//减
                    if (currencyStyle == 0) {//百分比
                        bigDecimalTwo = CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.appendDouble(new StringBuilder(), -incomeSummary, "")).multiply(new BigDecimal(AppUtils.concatDouble(incomeDiscountValue, ""))), 5, 4).setScale(2, 4);
                        // The negation must come after bigDecimalTwo is built, because that line
                        // already takes its sign from -incomeSummary. After any of these branches,
                        // incomeDiscountValue holds the invoice discount as a signed percentage.
                        incomeDiscountValue = -incomeDiscountValue;
                    } else { //金额，换算成百分比
                        incomeDiscountValue = -incomeDiscountValue;
                        bigDecimalTwo = new BigDecimal(AppUtils.appendDouble(new StringBuilder(), incomeDiscountValue, ""));
                        // An amount discount becomes a percentage of the subtotal. For example, 20
                        // off a 200 subtotal gives -20 × 100 / 200 = -10.
                        incomeDiscountValue = (incomeDiscountValue * 100) / incomeSummary;
                    }
                } else if (currencyStyle == 0) {
                    bigDecimalTwo = CommonUtils.divideWithScale(100, new BigDecimal(AppUtils.concatDouble(incomeSummary, "")).multiply(new BigDecimal(AppUtils.concatDouble(incomeDiscountValue, ""))), 5, 4).setScale(2, 4);
                } else {
                    bigDecimalTwo = new BigDecimal(AppUtils.concatDouble(incomeDiscountValue, ""));
                    incomeDiscountValue = (incomeDiscountValue * 100) / incomeSummary;
                }
                BigDecimal bigDecimalAdd = new BigDecimal(AppUtils.concatDouble(incomeSummary, "")).add(bigDecimalTwo);
                double incomeDiscountValue2 = 0;//发票总税额
                Iterator it2 = arrayList2.iterator();
                while (it2.hasNext()) {
                    Map map2 = (Map) it2.next();
                    double doubleValue = ((Double) map2.get("rate")).doubleValue();
                    double doubleValue2 = ((Double) map2.get("summary")).doubleValue();
                    // This spreads the invoice discount over the items in proportion to their
                    // size. At -10%, an item worth 50 gets a share of -5.00.
                    BigDecimal bigDecimalDivideAndRound = AppUtils.divideAndRound(100, new BigDecimal(AppUtils.concatDouble(doubleValue2, "")).multiply(new BigDecimal(AppUtils.concatDouble(incomeDiscountValue, ""))), 5, 4).setScale(2, 4);
                    if (showTax == 1) {//含税价，换算出不含税金额
                        // For tax-inclusive prices, the net base is (item + discount share) × 100
                        // / (100 + rate). For example, 110 at 10% gives a base of 100 and a tax of
                        // 10.
                        bigDecimalDivideAndRound = AppUtils.multiplyBy(100, new BigDecimal(AppUtils.concatDouble(doubleValue2, "")).add(bigDecimalDivideAndRound)).divide(new BigDecimal("" + (100.0d + doubleValue)), 5, 4);
                    } else {
                        bigDecimalDivideAndRound = new BigDecimal(AppUtils.concatDouble(doubleValue2, "")).add(bigDecimalDivideAndRound);
                    }
                    double divideToDouble = CommonUtils.divideToDouble(100, new BigDecimal(AppUtils.concatDouble(doubleValue, "")).multiply(bigDecimalDivideAndRound), 2, 4);
                    map2.put("tax_amount", Double.valueOf(divideToDouble));
                    incomeDiscountValue2 += divideToDouble;
                }
                double doubleValue3 = new BigDecimal(AppUtils.concatDouble(incomeDiscountValue2, "")).setScale(2, 4).doubleValue();
                totalTax += doubleValue3;
                // Exclusive prices add the tax on top. Inclusive totals already contain it, so
                // only the discounted subtotal is rounded.
                totalIncome += showTax == 0 ? AppUtils.addAndRound(bigDecimalAdd, new BigDecimal(AppUtils.concatDouble(doubleValue3, "")), 2, 4) : bigDecimalAdd.setScale(2, 4).doubleValue();
            }
            allInvoice.close();
            double earning = totalIncome - totalCost - totalExpense - totalTax;
            // Because the maximum starts at 0, periods with a negative earning never raise it.
            activity.maxDailyTotal = Math.max(activity.maxDailyTotal, earning);
            Map map3 = new HashMap();
            int groupMode = activity.groupMode;
            if (groupMode == 0) {
                map3.put("date", Long.valueOf(startTime));
            } else if (groupMode == 1) {
                // Quarters are numbered 1..4 by their position from the range start. year was read
                // from the boundary before the one-year step back.
                int quarter = periodIndex % 4;
                if (quarter == 0) {
                    quarter = 4;
                }
                map3.put("quarter", quarter);
                map3.put("year", Integer.valueOf(year));
                if (quarter == 4) {
                    year = periodIndex / 4 + year;
                }
            } else {
                Calendar yearCalendar = Calendar.getInstance();
                // The year label is the year in which the period ends.
                yearCalendar.setTimeInMillis(endTime - 1);
                map3.put("year", yearCalendar.get(1));
            }
            map3.put("startTime", Long.valueOf(startTime));
            map3.put("endTime", Long.valueOf(endTime));
            // total, expense and tax are stored as Strings, while cost and earning are Doubles.
            // Readers must cast to match.
            map3.put("total", new BigDecimal(AppUtils.concatDouble(totalIncome, "")).setScale(2, 4).doubleValue() + "");
            map3.put("cost", Double.valueOf(new BigDecimal(AppUtils.concatDouble(totalCost, "")).setScale(2, 4).doubleValue()));
            map3.put("expense", new BigDecimal(AppUtils.concatDouble(totalExpense, "")).setScale(2, 4).doubleValue() + "");
            map3.put("tax", new BigDecimal(AppUtils.concatDouble(totalTax, "")).setScale(2, 4).doubleValue() + "");
            double doubleValue4 = new BigDecimal(AppUtils.concatDouble(earning, "")).setScale(2, 4).doubleValue();
            map3.put("earning", Double.valueOf(doubleValue4));
            periodRows.add(map3);
            activity.grandTotal += doubleValue4;
            periodIndex++;
            startTime = endTime;
        }
        // The list is refilled in place, so any holder of this same list instance sees the new
        // rows.
        activity.reportRows.clear();
        activity.reportRows.addAll((ArrayList) periodRows.clone());
    }

    /**
     * Builds three lists for the payment report. dailyRows gets one total per day. summaryRows
     * gets one row per payment. reportRows gets one row per invoice, taken from its first payment
     * in the range.
     */
    public static void buildInvoiceReport(ReportDataActivity activity, long start_time, long end_time) {
        ArrayList invoiceRows = new ArrayList();
        ArrayList dailyTotals = new ArrayList();
        ArrayList seenInvoiceIds = new ArrayList();
        ArrayList paymentRows = new ArrayList();

        String prefix = "";
        String inSettingJson = activity.dataFragment.A0(MyApplication.appContext);
        // If the settings are missing or fail to parse, the prefix falls back to "". optString
        // also returns "" when the key is absent.
        if (!TextUtils.isEmpty(inSettingJson)) {
            try {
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
        // This local grandTotal is the running total for the current day only. It is reset after
        // each day. activity.grandTotal holds the whole range.
        double grandTotal = 0;
        long dayStart = start_time;
        while (dayStart < end_time) {
            // Days are 24-hour calendar steps from start_time's time of day. The last day is not
            // cut at end_time.
            calendar.add(5, 1);
            dayEnd = calendar.getTimeInMillis();
            Cursor queyrInvoiceBook = activity.dataFragment.H0(MyApplication.appContext, dayStart, dayEnd);
            while (queyrInvoiceBook.moveToNext()) {
                long date = queyrInvoiceBook.getLong(queyrInvoiceBook.getColumnIndex("data_date0"));
                String description = queyrInvoiceBook.getString(queyrInvoiceBook.getColumnIndex("data_description"));
                String father_id = queyrInvoiceBook.getString(queyrInvoiceBook.getColumnIndex("data_father_id"));
                double amount = queyrInvoiceBook.getDouble(queyrInvoiceBook.getColumnIndex("pay_amount"));
                double amountTwo = new BigDecimal(AppUtils.concatDouble(amount, "")).setScale(2, 4).doubleValue();
                Cursor selectInvoiceFromID = activity.dataFragment.h0(father_id, MyApplication.queryOption);
                // A payment whose invoice is not found is left out of every list and every total.
                if (selectInvoiceFromID.getCount() > 0) {
                    int number = AppUtils.getIntColumn(selectInvoiceFromID, "in_number");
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
                    grandTotal += amountTwo;
                    // An invoice paid several times within the range is listed once. Its amount is
                    // that of its first payment, while summaryRows keeps every payment.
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
            }
            queyrInvoiceBook.close();
            // maxDailyTotal is the largest single-day payment sum.
            activity.maxDailyTotal = Math.max(activity.maxDailyTotal, grandTotal);
            activity.grandTotal += grandTotal;
            Map map3 = new HashMap();
            map3.put("total", Double.valueOf(grandTotal));
            map3.put("time", Long.valueOf(dayStart));
            dailyTotals.add(map3);
            grandTotal = 0;
            dayStart = dayEnd;
        }
        activity.dailyRows.clear();
        activity.dailyRows.addAll((ArrayList) dailyTotals.clone());
        activity.reportRows.clear();
        activity.reportRows.addAll((ArrayList) invoiceRows.clone());
        activity.summaryRows.clear();
        activity.summaryRows.addAll((ArrayList) paymentRows.clone());
    }

    /**
     * Builds the time entry report. reportRows gets each entry once, and dailyRows gets hours and
     * minutes per day. grandTotal and maxDailyTotal are in seconds.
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
            calendar.add(5, 1);
            long dayEnd = calendar.getTimeInMillis();
            Cursor cur = activity.dataFragment.O0(MyApplication.appContext, dayStart, dayEnd, MyApplication.queryOption);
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
                    // Timed entries are clipped to the whole report range, not to the current day,
                    // and then converted from ms to seconds.
                    totalTime = (Math.min(end_time, date1) - Math.max(start_time, date0)) / 1000 + totalTime;
                } else {
                    // 全天条目：按天数计时，先把起止时间都归零到当天0点
                    Calendar startDay = Calendar.getInstance();
                    startDay.setTimeInMillis(date0);
                    startDay.set(11, 0);
                    startDay.set(12, 0);
                    startDay.set(13, 0);
                    startDay.set(14, 0);
                    Calendar endDay = Calendar.getInstance();
                    endDay.setTimeInMillis(date1);
                    endDay.set(11, 0);
                    endDay.set(12, 0);
                    endDay.set(13, 0);
                    endDay.set(14, 0);
                    int days = 1;
                    while (startDay.getTimeInMillis() < endDay.getTimeInMillis()) {
                        startDay.add(5, 1);
                        days++;
                    }
                    totalTime += (long) (days * 24 * 3600);
                }
                // An entry returned on several days is listed once but still adds its time on
                // every day it is returned.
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
            // Leftover seconds are dropped. For example, 5430 s shows as 1 h 30 min.
            int hour = (int) (totalTime / 3600);
            int minute = (int) ((totalTime % 3600) / 60);
            Log.e("time entry report", hour + "  " + minute);
            Map map2 = new HashMap();
            map2.put("hour", hour);
            map2.put("minute", minute);
            map2.put("time", dayStart);
            dailyTimes.add(map2);
            dayStart = dayEnd;
        }
        activity.reportRows.clear();
        activity.reportRows.addAll((ArrayList) entryRows.clone());
        activity.dailyRows.clear();
        activity.dailyRows.addAll((ArrayList) dailyTimes.clone());
    }

}
