/*
 * Confirms deletion of the invoice shown in InvoiceDetailActivityTab. It marks the invoice, its
 * lines and its payments deleted locally, and adds a type 13 history entry when an estimate is
 * linked. It then queues the cloud deletes on the activity's executor and closes the screen with
 * RESULT_OK. The queued task reads activity.pendingRecord, so that field carries the history entry
 * from the UI thread to the worker. Local marks use the device clock, while the cloud calls and
 * sync stamps use AppUtils.getNetworkTime.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import app.invoice.SyncHelper;
import model.InvoiceRecord;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

public final class DeleteInvoiceClickListener implements DialogInterface.OnClickListener {
    public final InvoiceDetailActivityTab activity;

    public DeleteInvoiceClickListener(InvoiceDetailActivityTab activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        long now = System.currentTimeMillis();
        // The second argument is the document type; in SaveInvoiceClickListener, 0 is the branch
        // that also deletes lines and payments.
        activity.database.markDeleted(activity.invoiceId, 0, now);
        activity.database.markLinesAndPaymentsDeleted(activity.invoiceId, now);
        // Cleared first, so an invoice with no linked estimate leaves no history record for the
        // background task to upload.
        activity.pendingRecord = null;
        if (!TextUtils.isEmpty(activity.estimateId)) {
            String id = UUID.randomUUID().toString();
            activity.pendingRecord = new InvoiceRecord();
            activity.pendingRecord.createAt = now;
            activity.pendingRecord.type = 13;
            activity.pendingRecord.id = id;
            activity.pendingRecord.linkId = activity.estimateId;
            activity.pendingRecord.fatherId = activity.invoiceId;
            activity.pendingRecord.syncAt = now;
            activity.database.insertHistory(activity.pendingRecord, MyApplication.userId, 0);
        }
        activity.executor.execute(new Runnable() {
            @Override
            public void run() {
                long sendTime = AppUtils.getNetworkTime();
                try {
                    // If the invoice delete throws, markInvoiceSynced, the history upload and markHistorySynced are skipped.
                    CloudSync.deleteItem(activity.invoiceId, MyApplication.userId, sendTime);
                    activity.database.markInvoiceSynced(activity.invoiceId ,sendTime);
                    // pendingRecord is read here on the worker thread, after onClick has finished
                    // setting it.
                    if (activity.pendingRecord  != null) {
                        String jsonStr = SyncHelper.historyToJson(activity.pendingRecord);
                        InvoiceTable table = new InvoiceTable();
                        table.setUserID(MyApplication.userId);
                        table.setDataType("4");
                        table.setDataID(activity.pendingRecord.id);
                        table.setSyncAt(AppUtils.formatIsoDateGmt(sendTime));
                        table.setContentInfo(jsonStr);
                        CloudSync.saveTable(table);
                        activity.database.markHistorySynced(activity.pendingRecord.id, sendTime);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Payment ids are read on the worker thread after the invoice block, whether or
                // not that block threw. Each payment has its own try, so one failed delete does
                // not stop the rest.
                ArrayList<String>  attachments=activity.database.getPaymentIds(activity.invoiceId);
                for (String name : attachments) {
                    try {
                        CloudSync.deleteItem(name, MyApplication.userId, sendTime);
                        activity.database.markPaymentSynced(name, sendTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        if (activity.moreMenuDialog != null) {
            activity.moreMenuDialog.dismiss();
        }
        // Setting the result and finishing do not wait for the queued cloud work, which runs on
        // the executor by itself.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
