package tasks;

import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;

import app.util.AppUtils;
import cloud.CloudSync;
import estimate.ShareHistoryTask;
import model.InvoiceRecord;

/**
 * After the invoice was marked paid locally (one payment for the balance, history 3): tells the
 * cloud the invoice is paid, then uploads the history entry.
 */
public final class PaidSyncTask implements Runnable {
    public final InvoiceDetailActivity activity;
    public final String invoiceId;
    public final InvoiceRecord record;
    public final String recordId;

    public PaidSyncTask(InvoiceDetailActivity activity, String invoiceId, InvoiceRecord record, String recordId) {
        this.activity = activity;
        this.invoiceId = invoiceId;
        this.record = record;
        this.recordId = recordId;
    }

    @Override
    public void run() {
        long syncTime = AppUtils.getNetworkTime();
        try {
            CloudSync.uploadInvoice(invoiceId, syncTime);
            activity.database.markInvoiceSynced(invoiceId, syncTime);
            ShareHistoryTask.uploadHistory(activity.database, record, recordId, syncTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
