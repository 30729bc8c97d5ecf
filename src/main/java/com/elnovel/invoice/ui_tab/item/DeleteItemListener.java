/*
 * Deletes the item open in a NewItemActivityTab when the dialog button is pressed. It marks the
 * row deleted locally with the device time, queues a cloud delete on the tab's executor, and
 * closes the activity with RESULT_OK without waiting for that task.
 */
package com.elnovel.invoice.ui_tab.item;

import android.app.Activity;
import android.content.DialogInterface;

import com.elnovel.invoice.MyApplication;

import cloud.CloudSync;
import app.util.AppUtils;

public final class DeleteItemListener implements DialogInterface.OnClickListener {
    public final NewItemActivityTab tab;

    public DeleteItemListener(NewItemActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        long nowMillis = System.currentTimeMillis();

        tab.dbHelper.markItemDeleted(tab.itemId, nowMillis);
        tab.executor.execute(new Runnable() {
            @Override
            public final void run() {
                // Network time stamps the cloud delete and the local sync time alike.
                long nowGMTDate = AppUtils.getNetworkTime();

                try {
                    CloudSync.deleteItem(tab.itemId, MyApplication.userId, nowGMTDate);
                    // The local sync time is set only if deleteItem did not throw.
                    tab.dbHelper.updateItemSyncTime(tab.itemId, nowGMTDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The activity finishes while the cloud delete may still be running; the task keeps
        // reading tab.itemId after that.
        tab.setResult(Activity.RESULT_OK);
        tab.finish();
    }
}
