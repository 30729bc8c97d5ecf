/*
 * Reports to MainActivityTab only through messageHandler. It sends 1 when no cloud record exists,
 * 2 when the cloud and local passwords differ, and 0 after a full pass. Messages 1 and 2 end the
 * pass at once, with no sleep and no message 0, so no next pass is queued from here. It blocks its
 * thread for 20 seconds, so it must not run on the main thread.
 */
package app.list;

import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.MainActivityTab;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.util.AppUtils;

/**
 * One pass of the tablet's sync loop: checks the cloud record, syncs both ways, sleeps 20 seconds,
 * then posts message 0, on which MainActivityTab queues the next pass. Local-only users (login
 * state 0) have no cloud record and are not synced.
 */
public final class SyncLoopTask implements Runnable {
    public final MainActivityTab activity;

    public SyncLoopTask(MainActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        {
            // If this check fails, the sleep and message 0 still follow, so the loop keeps ticking
            // without syncing.
            if (!TextUtils.isEmpty(MyApplication.userId) && MyApplication.loginState != 0) {
                boolean checked = false;
                try {
                    InvoiceTable invoiceTable = CloudSync.getInvoiceTable(MyApplication.userId);
                    // A null table sends message 1 and returns at once, skipping the sleep and
                    // message 0.
                    if (invoiceTable == null) {
                        activity.messageHandler.sendEmptyMessage(1);
                        return;
                    }
                    String ipassword = invoiceTable.getPassword();
                    String password = activity.dbHelper.getPassword(MyApplication.userId);
                    // Only a mismatch between two non-empty passwords counts; if either side is
                    // empty the check passes.
                    if (!TextUtils.isEmpty(ipassword) && !TextUtils.isEmpty(password) && !ipassword.equals(password)) {
                        activity.messageHandler.sendEmptyMessage(2);
                        return;
                    }
                    checked = true;
                } catch (Exception e) {
                    // Reaching here leaves checked false, so nothing syncs this pass, but the
                    // sleep and message 0 still run.
                    e.printStackTrace();
                }

                if (checked) {
                    // Network time is taken before syncing and saved as the new last_sync_time, so
                    // changes made during this pass fall inside the next pass's window.
                    long t2 = AppUtils.getNetworkTime();

                    long last_time = activity.prefs.getLong("last_sync_time", 0);
                    try {
                        // fetch changes since five hours before the last sync
                        long laststamp = last_time - 5 * 60 * 60 * 1000;
                        // With last_time 0 on the first run, laststamp is -18000000, so the whole
                        // cloud history is fetched.
                        SyncHelper.syncFromCloud(activity, activity.dbHelper, MyApplication.userId, laststamp, false);
                        SyncHelper.uploadPendingData(activity, activity.dbHelper, MyApplication.userId, t2);
                        // Committed only after both directions succeed. After an exception the old
                        // time stays, and the next pass repeats the same window.
                        activity.prefs.edit().putLong("last_sync_time", t2).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // The pause sets the loop interval, since message 0 is what queues the next pass.
                Thread.sleep(20000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.messageHandler.sendEmptyMessage(0);
        }
    }
}
