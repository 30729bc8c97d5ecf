/*
 * Builds the rows for the client aging report on whatever thread runs it. It reads every aging
 * invoice for the current company and user, collects client IDs into fragment.titles, and sums
 * each client's balances into five due-date buckets plus a subtotal. It then replaces
 * fragment.agingRows in place and sends message 0 to fragment.handler, so the fragment redraws
 * only after the rows are complete.
 */
package app.report;

import android.database.Cursor;

import com.elnovel.invoice.MyApplication;

import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Totals each client's balances by aging bucket for ClientAgingReportFragment. It fills agingRows and
 * then signals the fragment's handler.
 */
public final class ClientAgingTask implements Runnable {

	public final ClientAgingReportFragment fragment;

	public ClientAgingTask(ClientAgingReportFragment fragment) {
		this.fragment = fragment;
	}

	public final void run() {
		ArrayList<Map<String, Object>> agingList = new ArrayList<Map<String, Object>>();
		// day boundaries: start of today, start of tomorrow, and 30/60/90 days back
		Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
		long todayStart = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, 1);
		long tomorrow = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, -1);
		long thisDay = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, -30);
		long last30day = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, -30);
		long last60day = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, -30);
		long last90day = calendar.getTimeInMillis();

		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// tomorrow's midnight is passed to the query. Only balance, due date, client ID and client
		// name are kept from each row.
		Cursor cursor = fragment.dataHelper.queryAgingInvoices(MyApplication.companyId, tomorrow, MyApplication.userId);
		while (cursor.moveToNext()) {
			double balance = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
			long date1 = cursor.getLong(cursor.getColumnIndex("data_date1"));
			String clientID = cursor.getString(cursor.getColumnIndex("data_id"));
			String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
			// IDs are kept in order of first appearance, and duplicates are skipped.
			// fragment.titles is not cleared here, so IDs already in it from earlier runs also get
			// a row, with zero totals and an empty name if they have no invoices now.
			if (!fragment.titles.contains(clientID)) {
				fragment.titles.add(clientID);
			}

			Map<String, Object> map = StringAndPrefsUtils.mapOf("clientID", clientID, "clientName", clientName);
			map.put("balance", balance);
			map.put("dueDate", date1);
			list.add(map);
		}
		cursor.close();
		// With no invoices, agingList stays empty and agingRows is cleared below, even if titles
		// still holds IDs.
		if (list.size() > 0) {
			for (String titleClientId : fragment.titles) {
				double due_today = 0.0D;
				double due_30 = 0.0D;
				double due_60 = 0.0D;
				double due_90 = 0.0D;
				double due_odver_90 = 0.0D;
				String client = "";
				// Scans the whole invoice list once per client ID, so the cost grows with clients
				// × invoices.
				for (Map<String, Object> map : list) {
					String clientID = CommonUtils.appendMapValue(map, "clientID", new StringBuilder(), "");
					String clientName = CommonUtils.appendMapValue(map, "clientName", new StringBuilder(), "");
					double balance = CommonUtils.parseMapDouble(map, "balance", new StringBuilder(), "");
					long date1 = CommonUtils.parseMapLong(map, "dueDate", new StringBuilder(), "");
					if (titleClientId.equals(clientID)) {
						// The bucket ranges are the same as in ClientAgingFragment. A due date at
						// or after tomorrow adds to no bucket, so it is also left out of subTotal.
						if (date1 >= todayStart && date1 < tomorrow) {
							due_today += balance;
						} else if (date1 >= last30day && date1 < thisDay) {
							due_30 += balance;
						} else if (date1 >= last60day && date1 < last30day) {
							due_60 += balance;
						} else if (date1 >= last90day && date1 < last60day) {
							due_90 += balance;
						} else if (date1 < last90day) {
							due_odver_90 += balance;
						}
						// The client name comes from the last matching invoice row.
						client = clientName;
					}
				}

				Map<String, Object> data = new HashMap<String, Object>();
				data.put("name", client);
				data.put("due_today", due_today);
				data.put("due_30", due_30);
				data.put("due_60", due_60);
				data.put("due_90", due_90);
				data.put("due_over_90", due_odver_90);
				// Example: 100.0 due today plus 50.0 over 90 days gives subTotal 150.0, with the
				// other buckets at 0.0.
				double subTotal = due_today + due_30 + due_60 + due_90 + due_odver_90;
				data.put("subTotal", subTotal);
				data.put("clientID", titleClientId);
				agingList.add(data);
			}
		}
		fragment.agingRows.clear();
		fragment.agingRows.addAll(agingList);
		fragment.handler.sendEmptyMessage(0);
	}
}
