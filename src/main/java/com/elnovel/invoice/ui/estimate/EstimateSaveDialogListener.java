/*
 * Runs when the user confirms the estimate save dialog. It updates the estimate's row through
 * markDeleted with flag 1 and records a history entry if the estimate is linked to a converted
 * invoice. It then starts a background upload and closes the activity with RESULT_OK. The listener
 * reads and writes the activity's fields directly, and the background task reads syncRecord after
 * finish has been called.
 */
package com.elnovel.invoice.ui.estimate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import model.InvoiceRecord;
import app.invoice.SyncHelper;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;

import java.util.UUID;

public final class EstimateSaveDialogListener implements DialogInterface.OnClickListener {

    public final EstimateDetailsActivity activity;

    public EstimateSaveDialogListener(EstimateDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        final EstimateDetailsActivity activity = this.activity;
        // One timestamp is shared by the local update and the history record's syncAt.
        final long saveTime = System.currentTimeMillis();
        final String estimateId = activity.estimateId;
        activity.db.markDeleted(estimateId, 1, saveTime);
        // Cleared first so that a record from an earlier click is not uploaded when no conversion
        // link exists.
        activity.syncRecord = null;

        // History entry linking the estimate to the invoice it was converted to
        if (!TextUtils.isEmpty(activity.convertedInvoiceId)) {
            String historyId = UUID.randomUUID().toString();
            InvoiceRecord record = new InvoiceRecord();
            // Stored on the activity so that the background task uploads and marks this same
            // record.
            activity.syncRecord = record;
            record.syncAt = saveTime;
            record.type = 11;
            record.id = historyId;
            record.fatherId = activity.convertedInvoiceId;
            record.linkId = activity.estimateId;
            activity.db.insertHistory(record, MyApplication.userId, 0);
        }

        activity.backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Upload times come from getNetworkTime, not from the local clock used for the
                // local update.
                long syncTime = AppUtils.getNetworkTime();
                try {
                    CloudSync.uploadEstimate(activity.estimateId, MyApplication.userId, syncTime);
                    // The estimate is marked synced only after uploadEstimate returns. Any
                    // exception skips the remaining steps, leaving the estimate and the history
                    // entry unmarked, and is only logged.
                    activity.db.markInvoiceSynced(activity.estimateId, syncTime);

                    if (activity.syncRecord != null) {
                        String content = SyncHelper.historyToJson(activity.syncRecord);
                        InvoiceTable table = new InvoiceTable();
                        table.setUserID(MyApplication.userId);
                        table.setDataType("4");
                        table.setDataID(activity.syncRecord.id);
                        table.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
                        table.setContentInfo(content);

                        CloudSync.saveTable(table);

                        activity.db.markHistorySynced(activity.syncRecord.id, syncTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        if (activity.moreDialog != null) {
            activity.moreDialog.dismiss();
        }

        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
