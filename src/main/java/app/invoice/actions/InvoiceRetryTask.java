package app.invoice.actions;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

// Synchronous data
public final class InvoiceRetryTask implements Runnable {
    public final InvoiceDetailFragment invoice;
    public final InvoiceRecord syncItem;
    public final String invoiceId;

    public InvoiceRetryTask(final InvoiceDetailFragment invoicePdf, final InvoiceRecord logItem, final String id) {
        this.invoice = invoicePdf;
        this.syncItem = logItem;
        this.invoiceId = id;
    }

    @Override
    public final void run() {
        // One network timestamp is shared by the sent flag upload, both sync-state writes and
        // syncAt.
        long now = AppUtils.getNetworkTime();

        // Stops at the first exception. If saveTable fails, the sent flag is already uploaded but
        // the history record is left unsynced.
        try {
            // Upload the sent state
            CloudSync.updateSentStatus(this.invoice.invoiceId, this.invoice.sentFlag, now);

            // Update sync state
            this.invoice.dbHelper.markInvoiceSynced(this.invoice.invoiceId, now);

            // The history record uses the id passed to the constructor, while the sent flag above
            // uses the fragment's invoiceId.
            String contentInfo = SyncHelper.historyToJson(this.syncItem);
            InvoiceTable singleRec = new InvoiceTable();
            singleRec.setUserID(MyApplication.userId);
            singleRec.setDataType("4");
            singleRec.setDataID(this.invoiceId);
            singleRec.setSyncAt(AppUtils.formatIsoDateGmt(now));
            singleRec.setContentInfo(contentInfo);

            // Save to cloud
            CloudSync.saveTable(singleRec);

            // Update sync state
            this.invoice.dbHelper.markHistorySynced(this.invoiceId, now);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
