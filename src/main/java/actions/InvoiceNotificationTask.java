package actions;

import android.database.Cursor;

import com.elnovel.invoice.MainActivity;

import app.util.AppUtils;
import cloud.CloudSync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * After a reminder was opened (and marked read) on the phone: rebuilds the invoice's reminder log,
 * one JSON line {"date","read"} per reminder, saves it locally, then uploads it.
 */
public final class InvoiceNotificationTask implements Runnable {
    public final MainActivity activity;
    public final String invoiceId;

    public InvoiceNotificationTask(MainActivity activity, String invoiceId) {
        this.activity = activity;
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        Cursor cursor = activity.repository.queryInvoiceReminders(invoiceId);
        // Stays null when the invoice has no reminders; null is then saved and uploaded.
        String log = null;
        while (cursor.moveToNext()) {
            try {
                JSONObject line = new JSONObject();
                line.put("date", AppUtils.formatIsoDateGmt(cursor.getLong(cursor.getColumnIndex("data_date"))));
                line.put("read", cursor.getInt(cursor.getColumnIndex("read")));
                log = log == null ? line.toString() : log + "\n" + line;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        activity.repository.updateReminderHistory(invoiceId, log, now);
        try {
            long time = AppUtils.getNetworkTime();
            CloudSync.uploadReadLogs(invoiceId, log, time);
            // Marked synced only after the upload returned.
            activity.repository.markInvoiceSynced(invoiceId, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
