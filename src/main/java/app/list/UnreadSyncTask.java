package app.list;

import android.database.Cursor;

import com.elnovel.invoice.ui_tab.MainActivityTab;

import cloud.CloudSync;
import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebuilds one company's unread info as text, saves it locally, then uploads it.
 */
public final class UnreadSyncTask implements Runnable {
    public final MainActivityTab activity;
    public final String companyId;

    public UnreadSyncTask(MainActivityTab activity, String companyId) {
        this.activity = activity;
        this.companyId = companyId;
    }

    @Override
    public final void run() {
        long createTime = System.currentTimeMillis();
        Cursor cursor = activity.dbHelper.queryInvoiceReminders(companyId);
        // Stays null when the cursor has no rows, and that null is then both saved and uploaded.
        String unreadInfoJson = null;
        // one JSON object per line
        while (cursor.moveToNext()) {
            long date = cursor.getLong(cursor.getColumnIndex("data_date"));
            int read = cursor.getInt(cursor.getColumnIndex("read"));
            try {
                JSONObject object = new JSONObject();
                object.put("date", AppUtils.formatIsoDateGmt(date));
                object.put("read", read);
                if (unreadInfoJson == null) {
                    unreadInfoJson = object.toString();
                } else {
                    // Two rows give two lines, e.g. {"date":…,"read":0} then a newline and
                    // {"date":…,"read":1}.
                    unreadInfoJson = unreadInfoJson + "\n" + object.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        activity.dbHelper.updateReminderHistory(companyId, unreadInfoJson, createTime);
        try {
            long time = AppUtils.getNetworkTime();
            CloudSync.uploadReadLogs(companyId, unreadInfoJson, time);
            // The sync time is recorded only after the upload returns normally; the local save
            // above happens regardless.
            activity.dbHelper.markInvoiceSynced(companyId, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
