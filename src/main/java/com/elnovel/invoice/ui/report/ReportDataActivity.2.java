package com.elnovel.invoice.ui.report;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovel.invoice.MyApplication;

import base.BaseActivity;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;

import app.callback.DismissListener;
import app.callback.TotalsListener;

import app.report2.ReportChartFragment;
import util.AppUtils;
import model.ClientInfo;

/**
 * Report screen state plus two static builders that fill reportRows: one row per distinct item in
 * buildReport, one row per month, quarter or year in buildGroupedReport.
 */
public class ReportDataActivity extends BaseActivity implements View.OnClickListener, DismissListener {
    public WritableFont font = null;
    public WritableCellFormat cellFormat = null;
    /**
     * Item keys (idStr) in first-seen order; buildReport emits its rows in this order.
     */
    public ArrayList<String> invoiceIds;
    public double grandTotal = 0d;
    public androidx.fragment.app.f_2 dataFragment;
    public int groupMode = 0;
    public String basePath;
    public double maxDailyTotal = 0d;
    public ArrayList<Map<String, Object>> reportRows;
    public ReportChartFragment chartFragment;
    public androidx.fragment.app.a_2 fragmentTransaction;
    public ImageView imageView;
    public TextView dateText;
    /**
     * Period end times in milliseconds; buildGroupedReport reads the entry at index p and, for the
     * last index, entries 0 and p - 1.
     */
    public ArrayList<Long> boundaries;
    public TotalsListener formCallback;

    /**
     * Rebuilds invoiceIds, grandTotal and reportRows from scratch. Each item gets its own discount
     * and a share of the invoice discount, then tax; items with the same key are then merged
     * across invoices.
     */
    public static void buildReport(ReportDataActivity dataActivity, long startDate, long endDate) {
        dataActivity.invoiceIds.clear();

        ArrayList<Map<String, Object>> listFromDB = new ArrayList<>();
        dataActivity.grandTotal = 0d;
        Cursor cursor = dataActivity.dataFragment.b0(MyApplication.reportMode, startDate, endDate, MyApplication.reportFilter);

        while (cursor.moveToNext()) {
            String dataID = cursor.getString(0);

            // Column 3 is the tax style: 1 means prices include tax, anything else means tax is
            // added on top.
            int tax_style = cursor.getInt(3);
            // A disType of 0 means the invoice discount is already a percentage; any other value
            // means a money amount, converted to a percentage after the items are summed.
            int disType = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
            int discountState = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
            double discountMoney = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));

            ArrayList<Map<String, Object>> listForTaxCalculate = new ArrayList<>();
            Cursor tempCursor = dataActivity.dataFragment.K(dataID);
            double invoice_item_total = 0d;
            while (tempCursor.moveToNext()) {
                double quantity = tempCursor.getDouble(tempCursor.getColumnIndex("item_quantity"));
                double unitPrice = tempCursor.getDouble(tempCursor.getColumnIndex("item_unit_price"));
                double taxValue = tempCursor.getDouble(tempCursor.getColumnIndex("item_tax_rate"));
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
                // Style 0 makes the item discount negative, so it lowers the line; any other style
                // adds it. Example: qty 3 at 9.99 is 29.97, and 10% gives -2.997, which rounds to
                // -3.00, so the line is 26.97.
                if (item_discount_style == 0) {
                    if (item_discount_currency_style == 0) {//percentage
                        //原*小项总值之和*百分比
                        BigDecimal zhi = new BigDecimal(-quantity + "").multiply(new BigDecimal(unitPrice + ""));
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
                invoice_item_total += item_total_value;

                //时间
                final Calendar aCalendar = Calendar.getInstance();
                // Read before setTimeInMillis, so this is the current year and not the item's.
                final int nowYear = aCalendar.get(Calendar.YEAR);
                aCalendar.setTimeInMillis(start_date);
                final int temBeginYear = aCalendar.get(Calendar.YEAR);
                final int beginMonth = aCalendar.get(Calendar.MONTH);
                final int beginDay = aCalendar.get(Calendar.DAY_OF_MONTH);
                aCalendar.setTimeInMillis(end_date);
                // Despite the name, this is the year of end_date; temBeginYear is the year of
                // start_date.
                final int beginYear = aCalendar.get(Calendar.YEAR);
                final int endMonth = aCalendar.get(Calendar.MONTH);
                final int endDay = aCalendar.get(Calendar.DAY_OF_MONTH);

                int category_icon = 17;
                String user_photo = null;
                // For type 2 the item name is replaced by the date range. The year is shown only
                // when the range spans two years or starts in a year other than the current one. A
                // same-day timed range shows its end as a time only, and a same-day all-day range
                // shows a single date.
                if (type_local == 2) {
                    //date range replaces the item name
                    if (isAllDay == 0) {
                        if (temBeginYear == beginYear) {
                            if (nowYear != temBeginYear) {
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
                            name_local = AppUtils.formatDateTime(start_date) + " - " + AppUtils.formatDateTime(end_date);
                        }
                    } else {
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
                    ClientInfo clientInfo = dataActivity.dataFragment.z(clientID);
                    if (clientInfo != null) {
                        user_photo = clientInfo.photo;
                    }
                } else if (type_local == 1) {
                    // Category icon stays 17 when the category query returns no row.
                    Cursor cursor1 = dataActivity.dataFragment.w(categoryID, MyApplication.reportMode);
                    if (cursor1.getCount() > 0) {
                        cursor1.moveToFirst();
                        category_icon = cursor1.getInt(cursor1.getColumnIndex("c_icon"));
                    }
                    cursor1.close();
                }
                // A literal "null" text is treated like an empty value, so both produce the same
                // idStr.
                if ("null".equals(code_local) || TextUtils.isEmpty(code_local)) {
                    code_local = "";
                }
                if ("null".equals(unitType) || TextUtils.isEmpty(unitType)) {
                    unitType = "";
                }

                // Rows merge on this key. For type 2 the name is the formatted range, so those
                // items merge only when their ranges format to the same text.
                final String idStr = type_local + "-" + name_local + "-" + code_local + "-" + unitType;

                if (!dataActivity.invoiceIds.contains(idStr)) {
                    dataActivity.invoiceIds.add(idStr);
                }

                Map<String, Object> map = new HashMap<>();
                // Rate and line total are stored as text here and parsed back below; a parse
                // failure leaves that value at 0.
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
                map.put("title", dataActivity.dateText.getText().toString());

                listForTaxCalculate.add(map);
            }
            tempCursor.close();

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

                double summary_total = 0, tax_total = 0;
                if (tax_style == 1) {//含税金额
                    // Tax-inclusive: net = 100 * gross / (100 + rate) and tax = rate * net / 100.
                    // The line total stays the discounted gross. Example: gross 110 at 10% gives
                    // net 100.00 and tax 10.00, and the total stays 110.00.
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
                    // Tax-exclusive: tax = rate * discounted amount / 100, and the total adds it.
                    // Example: 100 at 8% gives tax 8.00 and a total of 108.00.
                    BigDecimal account = new BigDecimal(summary + "").add(divideDiscount);
                    tax_total = new BigDecimal(rate + "").multiply(account)
                            .divide(new BigDecimal(100), 5, BigDecimal.ROUND_HALF_UP)
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    temMap.put("tax", tax_total);

                    summary_total = account.add(new BigDecimal(tax_total + ""))
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    temMap.put("total", summary_total);
                }
                // grandTotal is the sum of the per-line totals after discount and tax.
                dataActivity.grandTotal = dataActivity.grandTotal + summary_total;
            }

            listFromDB.addAll(listForTaxCalculate);
        }
        cursor.close();

        //o  concert   {key -- value}
        ArrayList<Map<String, Object>> pre_list = new ArrayList<>();
        // Name, code, icon, photo and attachment come from the last matching line, while total,
        // tax and quantity are summed. A null photo or attachment becomes the text "null" here.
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
                    // Each invoice id is listed once per row, even when the invoice has several
                    // lines with this key.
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

            double sq_total = new BigDecimal(sum_total + "").setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            double avg_price = 0d;
            // Average price = merged total / quantity, to 2 places. Example: 26.97 over 3 gives
            // 8.99; quantity 0 or less leaves it at 0.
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
            map.put("startTime", startDate);
            map.put("endTime", endDate);
            map.put("invoiceIDs", t_i_ids);
            map.put("attach", time1);
            map.put("category_icon", icon);
            map.put("client_photo", user_photo);
            map.put("title", dataActivity.dateText.getText().toString());
            pre_list.add(map);
        }

        dataActivity.reportRows.clear();
        // The clone is a new list holding the same maps.
        dataActivity.reportRows.addAll((ArrayList<Map<String, Object>>) pre_list.clone());
    }

    /**
     * Splits a one-year window into buckets by groupMode: 0 gives months, 1 gives quarters,
     * anything else gives years. Each bucket gets its invoices' totals, tax and balance. Resets
     * grandTotal and maxDailyTotal first.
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
            calendar.setTimeInMillis(dataActivity.boundaries.get(0));
            currentYear = calendar.get(Calendar.YEAR);
            calendar.add(Calendar.YEAR, -1);
            min = calendar.getTimeInMillis();
        } else {
            // For an inner index the window ends at boundaries[p] and starts one calendar year
            // earlier.
            min = dataActivity.boundaries.get(p);
            max = min;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(max);
            currentYear = calendar.get(Calendar.YEAR);
            calendar.add(Calendar.YEAR, -1);
            min = calendar.getTimeInMillis();
        }
        // The extra millisecond keeps the start of the window off the earlier boundary itself.
        min = min + 1;
        Log.e("get group data", new Date(min) + " - " + new Date(max));
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(min);
        int quarter = 1;
        Calendar endCal = Calendar.getInstance();
        while (min < max) {
            if (dataActivity.groupMode == 0) {
                // Month mode jumps to the last day and then adds one day, landing on the first of
                // the next month with the time of day of min kept. This also works when min is
                // already on the 31st.
                startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                startCal.add(Calendar.DAY_OF_MONTH, 1);
            } else if (dataActivity.groupMode == 1) {
                startCal.add(Calendar.MONTH, 3);
            } else {
                startCal.add(Calendar.YEAR, 1);
            }
            long start = min;
            long end = startCal.getTimeInMillis();
            // The last bucket is cut to max + 1 so that max itself falls inside it; min then
            // passes max and the loop stops.
            if (end > max) {
                //max is equal to next boundary, so should add 1
                end = max + 1;
            }
            min = end;
            Cursor cursor = dataActivity.dataFragment.b0(MyApplication.reportMode, start, end, MyApplication.reportFilter);
            double total_account = 0d, total_tax = 0d, total_balance = 0d;

            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                // Column 2 is summed unchanged into the bucket balance, apart from the discount
                // and tax recalculation below.
                double total = cursor.getDouble(2);
                int tax_style = cursor.getInt(3);
                int disType = cursor.getInt(cursor.getColumnIndex("item_discount_style"));
                int discountState = cursor.getInt(cursor.getColumnIndex("item_discount_currency_style"));
                double discountMoney = cursor.getDouble(cursor.getColumnIndex("item_discount_value"));

                ArrayList<Map<String, Object>> listForTaxCalculate = new ArrayList<>();

                // Every invoice the query returns counts toward the balance, even one with no item
                // rows.
                total_balance += total;
                Cursor tempCursor = dataActivity.dataFragment.p0(id);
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
                amount = amount.add(discountAmount);
                Log.e("subtotal", invoice_item_total + " ");
            /*
            ooooooooooo  总分割   ooooooooooooo
             */
                double all_tax = 0d;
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
                        // Here tax is rounded straight to 2 places per line, and the invoice tax
                        // is the sum of those rounded values.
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

                // Tax-exclusive invoices add the tax to the discounted subtotal; tax-inclusive
                // ones keep the discounted subtotal as their total.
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
            // Largest bucket total seen so far; it is only raised, starting from the reset to 0
            // above.
            dataActivity.maxDailyTotal = Math.max(dataActivity.maxDailyTotal, total_account);

            Map<String, Object> map = new HashMap<>();
            // Month buckets are labelled by their start time.
            if (dataActivity.groupMode == 0) {
                map.put("date", start);
            } else if (dataActivity.groupMode == 1) {
                // quarter counts buckets from 1, so the label cycles 1, 2, 3, 4, 1 and so on.
                int quarterOfYear = quarter % 4;
                if (quarterOfYear == 0) {
                    quarterOfYear = 4;
                }
                map.put("quarter", quarterOfYear);
                map.put("year", currentYear);
                if (quarterOfYear == 4)
                    currentYear = quarter / 4 + currentYear;
            } else {
                // Year buckets are labelled by the year of their last millisecond, because end
                // lies just past the bucket.
                endCal.setTimeInMillis(end - 1);
                map.put("year", endCal.get(Calendar.YEAR));
            }
            // Totals, balance and tax are stored as text; startTime and endTime are stored as
            // longs.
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

}
