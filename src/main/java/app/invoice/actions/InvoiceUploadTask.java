package app.invoice.actions;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

// Synchronize records to the cloud
public final class InvoiceUploadTask implements Runnable {
    public final InvoiceDetailFragment invoice;
    public final String invoiceId;
    public final InvoiceRecord syncItem;

    public InvoiceUploadTask(final InvoiceDetailFragment invoicePdf, final InvoiceRecord logItem, final String id) {
        this.invoice = invoicePdf;
        this.syncItem = logItem;
        this.invoiceId = id;
    }

    @Override
    public final void run() {
        // Fetched once so the cloud syncAt value and the local sync time written afterwards match.
        long now = AppUtils.getNetworkTime();

        // Steps stop at the first exception and the error is only logged. The local step runs only
        // after saveTable returns.
        try {
            String contentInfo = SyncHelper.historyToJson(this.syncItem);
            InvoiceTable singleRec = new InvoiceTable();
            singleRec.setUserID(MyApplication.userId);
            // Same data type string as the other history uploads in this package.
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
