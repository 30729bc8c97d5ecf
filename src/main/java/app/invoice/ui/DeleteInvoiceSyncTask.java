/*
 * Background job that calls InvoiceFocusFragment.loadData and sends -1 to updateHandler, then
 * uploads an invoice and a history entry with the timestamp it was given. The two uploads sit in
 * separate try blocks, so a failed invoice upload does not stop the history upload. Each local
 * synced mark is written only when its own upload returns.
 */
package app.invoice.ui;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

public final class DeleteInvoiceSyncTask implements Runnable {
    public final InvoiceFocusFragment adapter;
    /**
     * Id of the invoice uploaded through uploadInvoice and marked synced.
     */
    public final String deletedId;
    public final long timestamp;
    public final InvoiceRecord invoice;
    /**
     * Key of the uploaded history row and of its local synced mark.
     */
    public final String invoiceId;

    public DeleteInvoiceSyncTask(InvoiceFocusFragment adapter, String deletedId, long timestamp, InvoiceRecord invoice, String invoiceId) {
        this.adapter = adapter;
        this.deletedId = deletedId;
        this.timestamp = timestamp;
        this.invoice = invoice;
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        InvoiceFocusFragment.loadData(adapter);
        adapter.updateHandler.sendEmptyMessage(-1);
        try {
            CloudSync.uploadInvoice(deletedId, timestamp);
            adapter.dbHelper.markInvoiceSynced(deletedId,timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String contentInfo = SyncHelper.historyToJson(invoice);
            InvoiceTable table = new InvoiceTable();
            table.setUserID(MyApplication.userId);
            table.setDataType("4");
            table.setDataID(invoiceId);
            table.setSyncAt(AppUtils.formatIsoDateGmt(timestamp));
            table.setContentInfo(contentInfo);
            CloudSync.saveTable(table);
            adapter.dbHelper.markHistorySynced(invoiceId,timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
