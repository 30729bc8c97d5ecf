/*
 * Rebuilds the tab's notification list from the local database. It resets the unread count and
 * pending invoice keys, then for each notification row of the user and company fills title, due
 * date, balance and deleted state from its invoice and contact details from its client. Finally
 * the collected list replaces tab.notifications and the tab's handler gets message 0.
 */
package app.invoice.actions;

import android.database.Cursor;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.invoice.NotificationActivityTab;
import com.elnovel.invoicepro.a.R;

import model.ClientInfo;
import app.model.NotificationItem;

import java.util.ArrayList;

public final class NotificationLoadTask implements Runnable
{
	public final ArrayList list;
	public final NotificationActivityTab tab;
	
	public NotificationLoadTask(NotificationActivityTab tab, ArrayList list) {
		this.tab = tab;
		this.list = list;
	}

	@Override
	public final void run()
	{
		tab.unreadCount = 0;
		tab.pendingKeys.clear();
		long now = System.currentTimeMillis();
		Cursor cursor = tab.database.queryNotifications(MyApplication.userId, now, tab.companyId);
		while (cursor.moveToNext())
		{
			NotificationItem item = new NotificationItem();
			String id = cursor.getString(cursor.getColumnIndex("invoice_id"));
			String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
			long date = cursor.getLong(cursor.getColumnIndex("data_date"));
			int read = cursor.getInt(cursor.getColumnIndex("read"));
			// Keeps each invoice id once even when several notifications share it;
			// NotificationClearTask later loops over these keys.
			if (!tab.pendingKeys.contains(id))
				tab.pendingKeys.add(id);
			item.invoiceId = id;
			item.date = date;
			item.read = read;
			Cursor invoiceCursor = tab.database.getInvoiceCursor(id);
			// With no invoice row the item gets no title, due date or balance and is never counted
			// as unread.
			if (invoiceCursor.getCount() > 0)
			{
				invoiceCursor.moveToFirst();
				long dueDate = invoiceCursor.getLong(invoiceCursor.getColumnIndex("data_date1"));
				int number = invoiceCursor.getInt(invoiceCursor.getColumnIndex("in_number"));
				long deleteAt = invoiceCursor.getLong(invoiceCursor.getColumnIndex("data_deleteAt"));
				double due = invoiceCursor.getDouble(invoiceCursor.getColumnIndex("balance_amount"));
				// only unread notifications of invoices that are not deleted count
				if (read == 0 && deleteAt <= 0)
					tab.unreadCount++;
				// With prefix "INV" and number 12 the title is the invoice string plus " #INV12";
				// an empty or null prefix gives " #12".
				item.title = (!TextUtils.isEmpty(tab.inPrefix) ? tab.getResources().getString(R.string.invoice) + " #" +tab.inPrefix + number: tab.getResources().getString(R.string.invoice) + " #" + number);
				item.dueDate = dueDate;
				item.deleted = deleteAt > 0;
				item.balance = due;
			}
			invoiceCursor.close();
			ClientInfo client = tab.database.getClient(clientId);
			String clientName = client.name;
			String clientEmail = client.email;
			String clientPhone = client.phone;
			String clientAddress = client.address0;
			item.name = clientName;
			item.email = clientEmail;
			item.phone = clientPhone;
			item.clientAddress = clientAddress;
			list.add(item);
		}
		cursor.close();
		tab.notifications.clear();
		// Copies a shallow clone of list, which also holds any entries it had before this run,
		// since the task only appends to it.
		tab.notifications.addAll(((ArrayList)list.clone()));
		tab.refreshHandler.sendEmptyMessage(0);
	}
	
	
}
