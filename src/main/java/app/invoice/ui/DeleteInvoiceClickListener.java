/*
 * Deletes the invoice at a list position once the user confirms. It soft-deletes the invoice and
 * its lines and payments locally with the click time, drops it from the fragment's list and
 * refreshes the adapter. When the invoice has an estimate link, it also stores a type 13 history
 * entry. A background task then reloads data and pushes the deletion of the invoice, each of its
 * payments and the history entry to the cloud using network time. On tablets the detail panes are
 * closed if the deleted invoice was the focused one.
 */
package app.invoice.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.model.InvoiceListItem;
import model.InvoiceRecord;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

public final class DeleteInvoiceClickListener implements DialogInterface.OnClickListener {
     public final InvoiceFocusFragment adapter;
     public final int position;

    public DeleteInvoiceClickListener(InvoiceFocusFragment adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The item is read before removal, so position must still index the same invoice as when
        // the dialog opened.
        final InvoiceListItem tag = adapter.invoices.get(position);
        final String invoiceId = tag.dataId;
        long timestamp = System.currentTimeMillis();
        adapter.dbHelper.markDeleted(invoiceId, 0, timestamp);
        adapter.dbHelper.markLinesAndPaymentsDeleted(invoiceId, timestamp);
        adapter.invoices.remove(position);
        adapter.adapter.replaceItems(adapter.invoices);
        adapter.adapter.notifyDataSetChanged();
        // Reset on every delete so that a record left from an earlier deletion is not uploaded
        // again when this invoice has no link.
        adapter.invoiceRecord = null;
        String clientId = adapter.dbHelper.getEstimateLinkId(invoiceId);
        if (!TextUtils.isEmpty(clientId)) {
            String historyId = UUID.randomUUID().toString();
            adapter.invoiceRecord = new InvoiceRecord();
            adapter.invoiceRecord.createAt = timestamp;
            adapter.invoiceRecord.type = 13;
            adapter.invoiceRecord.id = historyId;
            adapter.invoiceRecord.linkId = clientId;
            adapter.invoiceRecord.fatherId = invoiceId;
            adapter.invoiceRecord.syncAt = timestamp;
            adapter.dbHelper.insertHistory(adapter.invoiceRecord,MyApplication.userId,0);
        }
        // Copied to a final local so the task uploads this deletion's record even if a later
        // deletion overwrites invoiceRecord first.
        final InvoiceRecord record = adapter.invoiceRecord;
        adapter.executor.execute(new Runnable() {
            @Override
            public void run() {
                // On the executor, loadData and the -1 message to updateHandler come before any
                // network call, so the refresh does not wait for the cloud.
                InvoiceFocusFragment.loadData(adapter);
                adapter.updateHandler.sendEmptyMessage(-1);
                // Cloud timestamps and local sync marks here use network time, not the click
                // timestamp.
                long date = AppUtils.getNetworkTime();
                try {
                    CloudSync.deleteItem(invoiceId, MyApplication.userId, date);
                    adapter.dbHelper.markInvoiceSynced(invoiceId, date);
                    ArrayList<String> paymentsId = adapter.dbHelper.getPaymentIds(invoiceId);
                    // Each payment has its own try, so one failure skips only that payment's sync
                    // mark. A failure deleting the invoice itself skips the payments and the
                    // history upload entirely.
                    for (String paymentID : paymentsId) {
                        try {
                            CloudSync.deleteItem(paymentID, MyApplication.userId, date);
                            adapter.dbHelper.markPaymentSynced(paymentID, date);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Null when the invoice had no estimate link, in which case no history row is
                    // uploaded.
                    if (record != null) {
                        String contentInfo = SyncHelper.historyToJson(record);
                        InvoiceTable table = new InvoiceTable();
                        table.setUserID(MyApplication.userId);
                        table.setDataType("4");
                        table.setDataID(record.id);
                        table.setSyncAt(AppUtils.formatIsoDateGmt(date));
                        table.setContentInfo(contentInfo);
                        CloudSync.saveTable(table);
                        adapter.dbHelper.markHistorySynced(record.id,date);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Compares tag.dataId, captured before removal, with the focused invoice. If tabCallback
        // is null, nothing is closed.
        if(MyApplication.isTablet && tag.dataId.equals(adapter.focusedInvoiceId)){
            if(adapter.tabCallback!=null)
                adapter.tabCallback.removeDetailFragments();
        }
    }
}
