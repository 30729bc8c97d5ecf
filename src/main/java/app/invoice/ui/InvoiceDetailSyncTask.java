/*
 * Background task that pushes an invoice's sent status and a history record to the cloud, stamping
 * both with network time. The status is read from the activity's invoiceId and sentStatus fields
 * when the task runs, not at construction. Both steps share one try block, so if the status update
 * throws, the history upload and both local synced marks are skipped.
 */
package app.invoice.ui;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

public final class InvoiceDetailSyncTask implements Runnable {
    public final InvoiceDetailActivity activity;
    public final InvoiceRecord invoice;
    /**
     * Key of the history row; the invoice itself is identified by activity.invoiceId.
     */
    public final String invoiceId;

    public InvoiceDetailSyncTask(InvoiceDetailActivity activity, InvoiceRecord invoice, String invoiceId) {
        this.activity = activity;
        this.invoice = invoice;
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        long date = AppUtils.getNetworkTime();
        try {
            CloudSync.updateSentStatus(activity.invoiceId, activity.sentStatus, date);
            activity.database.markInvoiceSynced(activity.invoiceId, date);
            String contentInfo = SyncHelper.historyToJson(invoice);
            InvoiceTable table = new InvoiceTable();
            table.setUserID(MyApplication.userId);
            table.setDataType("4");
            table.setDataID(invoiceId);
            table.setSyncAt(AppUtils.formatIsoDateGmt(date));
            table.setContentInfo(contentInfo);
            CloudSync.saveTable(table);
            activity.database.markHistorySynced(invoiceId,date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
