/*
 * When the dialog click fires on AddInvoiceActivityTab, marks the current document deleted locally
 * under its documentType and may record a linking history entry. It then queues the cloud deletes
 * and finishes the screen with result code 883. The activity fields attachmentNames and
 * invoiceHistory are reset and filled here and then read by the background task. Those two fields
 * carry the work from the UI thread to the executor. Local marks use the device clock, while the
 * cloud calls and sync stamps use AppUtils.getNetworkTime.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import app.invoice.SyncHelper;
import model.InvoiceRecord;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.UUID;

public final class SaveInvoiceClickListener implements DialogInterface.OnClickListener {
    public final AddInvoiceActivityTab activity;

    public SaveInvoiceClickListener(AddInvoiceActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long now = System.currentTimeMillis();
        activity.dataAccess.markDeleted(activity.invoiceId, activity.documentType, now);
        // Resetting both first means other document types upload no payment deletes, and a
        // document with no link uploads no history.
        activity.attachmentNames.clear();
        activity.invoiceHistory = null;
        // Document type 0 also collects attachments and adds a type 13 entry for a linked
        // estimate. Other types add a type 11 entry that refers to the id from getInvoiceLinkId.
        if (activity.documentType == 0) {
            activity.dataAccess.markLinesAndPaymentsDeleted(activity.invoiceId, now);
            // The payment ids are taken here on the UI thread, and the loop in the task deletes
            // exactly this list.
            activity.attachmentNames = activity.dataAccess.getPaymentIds(activity.invoiceId);
            String estimateId = activity.dataAccess.getEstimateLinkId(activity.invoiceId);
            if (!TextUtils.isEmpty(estimateId)) {
                String id = UUID.randomUUID().toString();
                activity.invoiceHistory = new InvoiceRecord();
                activity.invoiceHistory.createAt = now;
                activity.invoiceHistory.type = 13;
                activity.invoiceHistory.id = id;
                activity.invoiceHistory.linkId = estimateId;
                activity.invoiceHistory.fatherId = activity.invoiceId;
                activity.invoiceHistory.syncAt = now;
                activity.dataAccess.insertHistory(activity.invoiceHistory, MyApplication.userId, 0);
            }
        } else {
            // getInvoiceLinkId is only asked for documents other than type 0; an empty result adds
            // no history entry.
            String updateId = activity.dataAccess.getInvoiceLinkId(activity.invoiceId);
            if (!TextUtils.isEmpty(updateId)) {
                String id = UUID.randomUUID().toString();
                // Unlike the type 13 branch, this entry sets no syncAt before insertHistory.
                activity.invoiceHistory = new InvoiceRecord();
                activity.invoiceHistory.id = id;
                activity.invoiceHistory.linkId = updateId;
                activity.invoiceHistory.fatherId = activity.invoiceId;
                activity.invoiceHistory.createAt = now;
                activity.invoiceHistory.type = 11;
                activity.dataAccess.insertHistory(activity.invoiceHistory, MyApplication.userId, 0);
            }
        }
        activity.executor.execute(new Runnable() {
            @Override
            public void run() {
                long sendTime = AppUtils.getNetworkTime();
                // One try covers the invoice delete and the history upload. If deleteItem
                // throws, markInvoiceSynced, the history upload and markHistorySynced are all skipped.
                try {
                    CloudSync.deleteItem(activity.invoiceId, MyApplication.userId, sendTime);
                    activity.dataAccess.markInvoiceSynced(activity.invoiceId, sendTime);
                    // invoiceHistory is read on the worker thread, after onClick has finished
                    // setting it or leaving it null.
                    if (activity.invoiceHistory != null) {
                        String jsonStr = SyncHelper.historyToJson(activity.invoiceHistory);
                        InvoiceTable table = new InvoiceTable();
                        table.setUserID(MyApplication.userId);
                        table.setDataType("4");
                        table.setDataID(activity.invoiceHistory.id);
                        table.setSyncAt(AppUtils.formatIsoDateGmt(sendTime));
                        table.setContentInfo(jsonStr);
                        CloudSync.saveTable(table);
                        activity.dataAccess.markHistorySynced(activity.invoiceHistory.id, sendTime);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each id has its own try, and the loop runs even when the invoice delete above
                // threw. For any documentType other than 0 the list was cleared and not refilled,
                // so nothing runs.
                for (String name : activity.attachmentNames) {
                    try {
                        CloudSync.deleteItem(name, MyApplication.userId, sendTime);
                        activity.dataAccess.markPaymentSynced(name, sendTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The result is set and the activity finished without waiting for the queued task.
        activity.setResult(883);
        activity.finish();
    }
}
