/*
 * Builds a client aging report off the UI thread. It reads open balances from the database, sums
 * each client's balances into due-date buckets relative to today, and hands the rows to the
 * activity. The first pass copies cursor rows into maps and records each new client id in the
 * activity's nameList. The second pass walks nameList and, for each id, scans all rows to fill its
 * buckets. The result replaces dataList, and message 0 tells the handler to redraw.
 */
package com.elnovel.invoice.ui.report;

import android.database.Cursor;

import com.elnovel.invoice.MyApplication;

import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class ClientAgingTask implements Runnable {

    public final ClientAgingActivity activity;

    @Override
    public final void run() {
        ArrayList<HashMap<String, Object>> reportList = new ArrayList<>();
        Calendar calendar = CommonUtils.createCalendar(
                Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
        // todayStart is the calendar's value once its time fields are zeroed; the later adds step
        // whole days from there.
        long todayStart = CommonUtils.setCalendarTime(
                calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long tomorrowStart = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        // Adding one day and then subtracting it returns to todayStart, so todayEnd holds the same
        // instant.
        long todayEnd = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        long todayBack30 = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        long todayBack60 = calendar.getTimeInMillis();
        // Each step moves 30 more days back, so with today at midnight T the limits are T-30, T-60
        // and T-90 days.
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        long todayBack90 = calendar.getTimeInMillis();
        ArrayList<Map<String, Object>> clientList = new ArrayList<>();
        Cursor cursor = activity.dbHelper.queryAgingRows(MyApplication.userId,
                tomorrowStart, MyApplication.companyId);
        while (cursor.moveToNext()) {
            double balance = cursor.getDouble(cursor.getColumnIndex
                    ("balance_amount"));
            long dueDate = cursor.getLong(cursor.getColumnIndex
                    ("data_date1"));
            String clientID = cursor.getString(cursor.getColumnIndex
                    ("data_id"));
            String clientName = cursor.getString(cursor.getColumnIndex
                    ("client_name"));
            // nameList lives on the activity and keeps ids from earlier runs; the contains check
            // keeps each id in it only once.
            if (!activity.nameList.contains(clientID)) {
                activity.nameList.add(clientID);
            }
            HashMap<String, Object> map = StringAndPrefsUtils.mapOf(
                    "clientID", clientID,
                    "clientName", clientName
            );
            map.put("balance", balance);
            map.put("dueDate", dueDate);
            clientList.add(map);
        }
        cursor.close();
        // With no rows, nothing is built and dataList ends up empty.
        if (clientList.size() > 0) {
            for (String clientID : activity.nameList) {
                HashMap<String, Object> map = new HashMap<>();
                String name = "";
                double due0 = 0.0;
                double due30 = 0.0;
                double due60 = 0.0;
                double due90 = 0.0;
                double dueOver = 0.0;
                for (Map<String, Object> clientMap : clientList) {
                    String cID = CommonUtils.appendMapValue(clientMap, "clientID", new StringBuilder(), "");
                    String cName = CommonUtils.appendMapValue(clientMap, "clientName", new StringBuilder(), "");
                    double balance = CommonUtils.parseMapDouble(clientMap, "balance", new StringBuilder(), "");
                    long dueDate = CommonUtils.parseMapLong(clientMap, "dueDate", new StringBuilder(), "");
                    if (clientID.equals(cID)) {
                        // Buckets are half-open: a due date 45 days before T lands in [T-60, T-30)
                        // and counts toward due_60. A due date on or after tomorrowStart matches
                        // no bucket and adds nothing.
                        if (dueDate < tomorrowStart && dueDate >= todayStart) {
                            due0 = due0 + balance;
                        } else if (dueDate < todayEnd && dueDate >= todayBack30) {
                            due30 = due30 + balance;
                        } else if (dueDate < todayBack30 && dueDate >= todayBack60) {
                            due60 = due60 + balance;
                        } else if (dueDate < todayBack60 && dueDate >= todayBack90) {
                            due90 = due90 + balance;
                        } else if (dueDate < todayBack90) {
                            dueOver = dueOver + balance;
                        }
                        // Every matching row sets the name, so the client's last row wins. An id
                        // with no matching row keeps an empty name and zero totals.
                        name = cName;
                    }
                }
                map.put("name", name);
                map.put("due_today", due0);
                map.put("due_30", due30);
                map.put("due_60", due60);
                map.put("due_90", due90);
                map.put("due_over_90", dueOver);
                map.put("subTotal", due0 + due30 + due60
                        + due90 + dueOver);
                map.put("clientID", clientID);
                reportList.add(map);
            }
        }
        activity.dataList.clear();
        activity.dataList.addAll((ArrayList) reportList.clone());
        activity.handler.sendEmptyMessage(0);
    }

    public ClientAgingTask(ClientAgingActivity activity) {
        this.activity = activity;
    }
}
