/*
 * Marks unread notifications as read and syncs each affected invoice's reminder history. It first
 * marks every unread item in tempList read locally and collects the distinct invoice ids. Then,
 * for each id, it rebuilds a history string from all that invoice's reminders, stores it locally
 * and uploads it with network time.
 */
package app.invoice.ui;

import android.database.Cursor;

import com.elnovel.invoice.ui.invoice.NotificationActivity;

import cloud.CloudSync;
import app.model.NotificationItem;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MarkNotificationsReadTask implements Runnable {
    public final NotificationActivity activity;

    public MarkNotificationsReadTask(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ArrayList<String> ids=new ArrayList<>();
        for (NotificationItem item : activity.tempList) {
            if(item.read==0){
                String invoiceId=item.invoiceId;
                long date=item.date;
                activity.database.markReminderRead(date, invoiceId);
                // Deduplication keeps one history upload per invoice, even when it had several
                // unread reminders.
                if(!ids.contains(invoiceId))
                    ids.add(invoiceId);
            }
        }
        long date=AppUtils.getNetworkTime();
        for (String id:ids){
            String history = null;
            Cursor cursor=activity.database.queryInvoiceReminders(id);
            while (cursor.moveToNext()){
                long reminderDate=cursor.getLong(cursor.getColumnIndex("data_date"));
                int read=cursor.getInt(cursor.getColumnIndex("read"));
                try {
                    JSONObject reminderHistory=new JSONObject();
                    reminderHistory.put("date",AppUtils.formatIsoDateGmt(reminderDate));
                    reminderHistory.put("read",read);
                    // History is newline-separated JSON objects, one per reminder, such as a
                    // "date" and "read" pair per line. It stays null when the invoice has no
                    // reminders, and a reminder whose put throws is left out.
                    if(history==null)
                        history=reminderHistory.toString();
                    else
                        history=history+"\n"+reminderHistory.toString();
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            cursor.close();
            // Stored locally before the upload, so the local history is updated even if the upload
            // throws; in that case only the synced mark is skipped.
            activity.database.updateReminderHistory(id,history,date);
            try {
                CloudSync.uploadReadLogs(id,history,date);
                activity.database.markInvoiceSynced(id,date);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
