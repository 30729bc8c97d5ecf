/*
 * Handles confirmation of deleting the invoice shown in a detail fragment. It marks the invoice,
 * its lines and its payments deleted in the local database. When the invoice has an estimate id,
 * it also stores a type 13 history record linked to that estimate. A background task on the
 * fragment's executor then deletes the invoice and each payment in the cloud and uploads the
 * history record. Meanwhile the UI thread hides the bottom menu, asks the listener to refresh the
 * main fragments and removes the detail fragment.
 */
package app.invoice.actions;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import java.util.ArrayList;
import java.util.UUID;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

// Delete an invoice
public final class DeleteInvoiceClickListener implements DialogInterface.OnClickListener {
    public final InvoiceDetailFragment invoice;

    public DeleteInvoiceClickListener(final InvoiceDetailFragment invoice) {
        this.invoice = invoice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Local wall-clock time stamps every local change here; the cloud calls below use a
        // separate network time taken when the task runs.
        long removeTime = System.currentTimeMillis();

        // Update the local records
        this.invoice.dbHelper.markDeleted(this.invoice.invoiceId, 0, removeTime);
        this.invoice.dbHelper.markLinesAndPaymentsDeleted(this.invoice.invoiceId, removeTime);

        // Reset the pending log record
        this.invoice.activityLog = null;

        String quoteID = this.invoice.estimateId;

        if (!TextUtils.isEmpty(quoteID)) {
            // Set log details
            String sqnUUID = UUID.randomUUID().toString();
            this.invoice.activityLog = new InvoiceRecord();

            this.invoice.activityLog.createAt = removeTime;
            this.invoice.activityLog.type = 13;
            this.invoice.activityLog.id = sqnUUID;
            this.invoice.activityLog.linkId = quoteID;
            this.invoice.activityLog.fatherId = this.invoice.invoiceId;
            this.invoice.activityLog.syncAt = removeTime;

            this.invoice.dbHelper.insertHistory(this.invoice.activityLog, MyApplication.userId, 0);  // Insert log data
        }

        // The task reads the fragment's activityLog field when it runs, not a value captured here,
        // and keeps its reference to the fragment after the fragment is removed below.
        this.invoice.executor.execute(new Runnable() {
            @Override
            public final void run() {
                long delCloud = AppUtils.getNetworkTime();

                // One try covers the invoice and history uploads. If deleteItem throws, neither
                // the local sync mark nor the history upload happens, but the payment deletion
                // below still runs.
                try {
                    // Mark as deleted in the cloud
                    CloudSync.deleteItem(DeleteInvoiceClickListener.this.invoice.invoiceId, MyApplication.userId, delCloud);

                    // Update the cloud synchronization status
                    DeleteInvoiceClickListener.this.invoice.dbHelper.markInvoiceSynced(DeleteInvoiceClickListener.this.invoice.invoiceId, delCloud);

                    // synchronization log
                    if (DeleteInvoiceClickListener.this.invoice.activityLog != null) {
                        String contentInfo = SyncHelper.historyToJson(DeleteInvoiceClickListener.this.invoice.activityLog);
                        InvoiceTable singleRec = new InvoiceTable();
                        singleRec.setUserID(MyApplication.userId);
                        singleRec.setDataType("4");
                        singleRec.setDataID(DeleteInvoiceClickListener.this.invoice.activityLog.id);
                        singleRec.setSyncAt(AppUtils.formatIsoDateGmt(delCloud));
                        singleRec.setContentInfo(contentInfo);

                        // Save to cloud
                        CloudSync.saveTable(singleRec);

                        // Update sync state
                        DeleteInvoiceClickListener.this.invoice.dbHelper.markHistorySynced(DeleteInvoiceClickListener.this.invoice.activityLog.id, delCloud);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }

                // Delete line item records from the cloud
                ArrayList<String> itemIds = DeleteInvoiceClickListener.this.invoice.dbHelper.getPaymentIds(DeleteInvoiceClickListener.this.invoice.invoiceId);

                // Each payment has its own try, so a failure is logged and the loop moves on; an
                // empty id list makes no cloud calls.
                for (String id : itemIds) {
                    try {
                        // Mark as deleted in the cloud
                        CloudSync.deleteItem(id, MyApplication.userId, delCloud);

                        // Update the cloud synchronization status
                        DeleteInvoiceClickListener.this.invoice.dbHelper.markPaymentSynced(id, delCloud);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        });

        // Hide the bottom menu
        this.invoice.hideBottomMenu();

        // Notify the listener
        this.invoice.invoiceListener.refreshMainFragments();

        // Close the current fragment
        androidx.fragment.app.FragmentManager fm = this.invoice.getFragmentManager();
        // Removal is the last step, so the refresh request and the fragment's fields above are
        // used before the fragment leaves its manager.
        app.outline.StringAndPrefsUtils.beginTransaction(fm, fm).remove(this.invoice).commit();
    }
}
