/*
 * Deletes the invoice at a list position in InvoiceListFragment. It marks the invoice deleted
 * locally, adds a type 13 history record when the invoice links to an estimate, and marks the
 * invoice's lines and payments deleted. Cloud deletion of the invoice, upload of the history
 * record and deletion of each payment run later on the fragment's single-thread executor. Finally,
 * a what 1 message carrying the row's balance and position asks the fragment's handler to drop the
 * row and lower the total.
 */
package app.invoice.actions;

import android.content.DialogInterface;
import android.os.Message;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import java.util.ArrayList;
import java.util.UUID;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.model.InvoiceListItem;
import model.InvoiceRecord;
import app.util.AppUtils;

// Delete the invoice at the given list position
public final class PaidItemClickListener implements DialogInterface.OnClickListener {
    public final InvoiceListFragment fragment;
    /**
     * Row position fixed when the listener is built; onClick reads listItems at this index when
     * the dialog button is pressed.
     */
    public final int position;

    public PaidItemClickListener(final InvoiceListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        InvoiceListItem item = this.fragment.listItems.get(this.position);
        final String invoiceId = item.dataId;
        // Read before the row is removed; the handler subtracts this amount from the toolbar
        // total.
        double paid = item.balanceAmount;
        long removeTime = System.currentTimeMillis();

        this.fragment.invoiceDb.markDeleted(invoiceId, 0, removeTime);

        // Look up the related estimate
        final String quoteID = this.fragment.invoiceDb.getEstimateLinkId(invoiceId);

        this.fragment.pendingSync = null;

        if (!TextUtils.isEmpty(quoteID)) {
            // Set log details
            String sqnUUID = UUID.randomUUID().toString();
            this.fragment.pendingSync = new InvoiceRecord();

            this.fragment.pendingSync.createAt = removeTime;
            this.fragment.pendingSync.type = 13;
            this.fragment.pendingSync.id = sqnUUID;
            this.fragment.pendingSync.linkId = quoteID;
            this.fragment.pendingSync.fatherId = invoiceId;
            this.fragment.pendingSync.syncAt = removeTime;

            this.fragment.invoiceDb.insertHistory(this.fragment.pendingSync, MyApplication.userId, 0);  // Insert log data
        }

        // Lines and payments are marked deleted after the history insert, with the same removeTime
        // used for every local change.
        this.fragment.invoiceDb.markLinesAndPaymentsDeleted(invoiceId, removeTime);
        final InvoiceRecord pendingLog = this.fragment.pendingSync;

        // All cloud work runs off the UI thread with a network time taken when the task runs, and
        // each local sync mark follows only a cloud call that returned.
        this.fragment.executor.execute(new Runnable() {
            @Override
            public final void run() {
                long delCloud = AppUtils.getNetworkTime();

                try {
                    // Mark as deleted in the cloud
                    CloudSync.deleteItem(invoiceId, MyApplication.userId, delCloud);

                    // Update the cloud synchronization status
                    PaidItemClickListener.this.fragment.invoiceDb.markInvoiceSynced(invoiceId, delCloud);

                    // synchronization log
                    if (pendingLog != null) {
                        // pendingSync is captured when this delete is confirmed, so a second delete
                        // made before the task runs does not replace it.
                        String contentInfo = SyncHelper.historyToJson(pendingLog);
                        InvoiceTable singleRec = new InvoiceTable();
                        singleRec.setUserID(MyApplication.userId);
                        singleRec.setDataType("4");
                        singleRec.setDataID(pendingLog.id);
                        singleRec.setSyncAt(AppUtils.formatIsoDateGmt(delCloud));
                        singleRec.setContentInfo(contentInfo);

                        // Save to cloud
                        CloudSync.saveTable(singleRec);

                        // Update sync state
                        PaidItemClickListener.this.fragment.invoiceDb.markHistorySynced(pendingLog.id, delCloud);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }

                // Delete line item records from the cloud
                ArrayList<String> itemIds = PaidItemClickListener.this.fragment.invoiceDb.getPaymentIds(invoiceId);

                // Payment ids are read inside the task, and each delete has its own try, so one
                // failure does not skip the rest.
                for (String id : itemIds) {
                    try {
                        // Mark as deleted in the cloud
                        CloudSync.deleteItem(id, MyApplication.userId, delCloud);

                        // Update the cloud synchronization status
                        PaidItemClickListener.this.fragment.invoiceDb.markPaymentSynced(id, delCloud);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        });

        // Send a message to refresh the list
        Message message = new Message();
        message.obj = paid;
        message.arg1 = this.position;
        message.what = 1;
        // Sent right away, without waiting for the cloud task, so the row leaves the list even if
        // the uploads later fail.
        this.fragment.messageHandler.sendMessage(message);
    }
}
