/*
 * Marks every unread notification of the tab as read locally, then for each affected invoice
 * rebuilds its reminder log from the database, stores it and uploads it with network time before
 * marking the invoice synced. A failed upload is printed and the remaining invoices are still
 * processed.
 */
package app.invoice.actions;

import cloud.CloudSync;

import android.database.Cursor;

import com.elnovel.invoice.ui_tab.invoice.NotificationActivityTab;

import app.model.NotificationItem;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationSyncTask implements Runnable
{
	public final NotificationActivityTab tab;
	
	public NotificationSyncTask(NotificationActivityTab tab) {
		this.tab = tab;
	}

	@Override
	public final void run()
	{
		ArrayList inv = new ArrayList();
		for (NotificationItem n : tab.notifications)
		{
			if (n.read == 0)
			{
				String key = n.invoiceId;
				long date = n.date;
				tab.database.markReminderRead(date, key);
				// Duplicates are dropped so each invoice's log is rebuilt and uploaded once.
				if (!inv.contains(key))
					inv.add(key);
			}
		}
		long now = AppUtils.getNetworkTime();
		for (String id : (ArrayList<String>)inv)
		{
			// one JSON object per line: date and read flag of each notification
			String logs = null;
			Cursor cursor = tab.database.queryInvoiceReminders(id);
			while (cursor.moveToNext())
			{
				long date = cursor.getLong(cursor.getColumnIndex("data_date"));
				int read = cursor.getInt(cursor.getColumnIndex("read"));
				try
				{
					JSONObject jo = new JSONObject();
					jo.put("date", AppUtils.formatIsoDateGmt(date));
					jo.put("read", read);
					// Two reminder rows give two JSON objects joined by one newline; with no rows
					// logs stays null, and that null is stored and uploaded.
					if (logs == null)
						logs = jo.toString();
					else logs = logs + "\n" + jo.toString();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			cursor.close();
			tab.database.updateReminderHistory(id, logs, now);
			try
			{
				CloudSync.uploadReadLogs(id, logs, now);
				tab.database.markInvoiceSynced(id, now);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
}
