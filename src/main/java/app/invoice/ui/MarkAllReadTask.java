/*
 * Clears the reminders of every invoice in tempIds and stamps the clear time locally, then
 * notifies the handler with message 1. After that it uploads read logs for each invoice with
 * network time and marks each synced. Each upload has its own try, so one failure does not stop
 * the rest.
 */
package app.invoice.ui;

import com.elnovel.invoice.ui.invoice.NotificationActivity;

import cloud.CloudSync;
import app.util.AppUtils;

public final class MarkAllReadTask implements Runnable {
    public final NotificationActivity activity;

    public MarkAllReadTask(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Local clear time uses device time, while the cloud uploads below use network time.
        long date1 = System.currentTimeMillis();
        for (String id : activity.tempIds) {
            activity.database.clearReminders(id);
            activity.database.setRemindersClearedAt(id, date1);
        }
        activity.handler.sendEmptyMessage(1);
        long date = AppUtils.getNetworkTime();
        for (String id : activity.tempIds) {
            try {
                CloudSync.uploadReadLogs(id, null, date);
                activity.database.markInvoiceSynced(id, date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
