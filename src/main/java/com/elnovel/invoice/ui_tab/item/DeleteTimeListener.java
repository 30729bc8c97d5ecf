/*
 * Deletes the time entry open in a NewTimeActivityTab when the dialog button is pressed. It marks
 * the row deleted locally and recalculates totals for the parent record and for a linked estimate
 * when their ids are set. It then queues the cloud delete on the tab's executor and finishes with
 * save_new set to true.
 */
package com.elnovel.invoice.ui_tab.item;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;

import cloud.CloudSync;
import app.util.AppUtils;

public final class DeleteTimeListener implements DialogInterface.OnClickListener {
    public final NewTimeActivityTab tab;

    public DeleteTimeListener(NewTimeActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        long nowMillis = System.currentTimeMillis();

        // The deletion mark is written before either recalculation below, so both run against
        // local data that already carries it.
        tab.database.markItemDeleted(tab.itemId, nowMillis);

        // A null or empty id skips that recalculation; the parent and linked estimate are checked
        // independently, so either, both or neither may run.
        if (!TextUtils.isEmpty(tab.fatherId)) {
            NewTimeActivityTab.recalculateTotals(tab, tab.fatherId);
        }

        if (!TextUtils.isEmpty(tab.linkEstimate)) {
            NewTimeActivityTab.recalculateTotals(tab, tab.linkEstimate);
        }
        tab.executor.execute(new Runnable() {
            @Override
            public final void run() {
                long nowGMTDate = AppUtils.getNetworkTime();

                try {
                    CloudSync.deleteItem(tab.itemId, MyApplication.userId, nowGMTDate);
                    // The local sync time is set only if deleteItem did not throw.
                    tab.database.updateItemSyncTime(tab.itemId, nowGMTDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Intent intent = new Intent();
        intent.putExtra("save_new", true);
        tab.setResult(Activity.RESULT_OK, intent);
        tab.finish();
    }
}
