/*
 * Handles a dialog button press for an estimate. It first calls markDeleted on the estimate's
 * local row with the current time. When the estimate has a converted invoice, it also records a
 * type 11 history entry linking that invoice to the estimate. It then uploads the estimate, and
 * any history entry, on the activity's executor, and closes the activity with RESULT_OK without
 * waiting for the upload.
 */
package com.elnovel.invoice.ui_tab.estimate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import app.invoice.SyncHelper;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import model.InvoiceRecord;

import cloud.CloudSync;

import java.util.UUID;

public final class EstimateSaveClickListener implements DialogInterface.OnClickListener {

    public final EstimateDetailsActivityTab tab;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final long lastTime = System.currentTimeMillis();
        tab.database.markDeleted(tab.dataId, 1, lastTime);
        // Cleared first so a history entry from an earlier press is not uploaded again when this
        // estimate has no converted invoice.
        tab.history = null;
        if (!TextUtils.isEmpty(tab.convertedInvoiceId)) {
            final String historyId = UUID.randomUUID().toString();
            tab.history = new InvoiceRecord();
            tab.history.createAt = lastTime;
            tab.history.type = 11;
            tab.history.id = historyId;
            tab.history.fatherId = tab.convertedInvoiceId;
            tab.history.linkId = tab.dataId;
            Log.e("his", ">>>>>>>>4");
            tab.database.insertHistory(tab.history, MyApplication.userId, 0);
        }
        // Runs off the UI thread and reads tab.history when it runs, after onClick has returned.
        tab.executor.execute(new Runnable() {
            @Override
            public final void run() {
                final long syncTime = AppUtils.getNetworkTime();
                try {
                    CloudSync.uploadEstimate(tab.dataId, MyApplication.userId, syncTime);
                    // Each local synced mark follows its own upload, so if uploadEstimate or
                    // saveTable throws, the catch skips that mark and the row stays unsynced.
                    tab.database.markSettingsSynced(tab.dataId, syncTime);
                    if (tab.history != null) {
                        String historyJson = SyncHelper.historyToJson(tab.history);
                        InvoiceTable invoiceTable = new InvoiceTable();
                        invoiceTable.setUserID(MyApplication.userId);
                        invoiceTable.setDataType("4");
                        invoiceTable.setDataID(tab.history.id);
                        invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
                        invoiceTable.setContentInfo(historyJson);
                        CloudSync.saveTable(invoiceTable);
                        tab.database.markHistorySynced(tab.history.id, syncTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (tab.moreDialog != null) tab.moreDialog.dismiss();
        tab.setResult(Activity.RESULT_OK);
        tab.finish();
    }

    public EstimateSaveClickListener(EstimateDetailsActivityTab estimateDetailsActivityTab) {
        tab = estimateDetailsActivityTab;
    }
}
