/*
 * Clears reminders and read logs locally for each invoice key held by the tab, signals its handler
 * with 1, then uploads a null read log per invoice with network time and marks each synced. A
 * failed upload is printed and the loop moves on to the next invoice.
 */
package app.invoice.actions;

import cloud.CloudSync;

import com.elnovel.invoice.ui_tab.invoice.NotificationActivityTab;

import app.util.AppUtils;

public final class NotificationClearTask implements Runnable
{
	public final NotificationActivityTab tab;
	
	public NotificationClearTask(NotificationActivityTab tab) {
		this.tab = tab;
	}

	@Override
	public final void run()
	{
		long clearedAt = System.currentTimeMillis();
		for (String invoiceId : tab.pendingKeys)
		{
			tab.database.clearReminders(invoiceId);
			tab.database.clearReadLogs(invoiceId, clearedAt);
		}
		tab.refreshHandler.sendEmptyMessage(1);
		long now = AppUtils.getNetworkTime();
		for (String invoiceId : tab.pendingKeys)
		{
			try
			{
				CloudSync.uploadReadLogs(invoiceId, null, now);
				tab.database.markInvoiceSynced(invoiceId, now);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
