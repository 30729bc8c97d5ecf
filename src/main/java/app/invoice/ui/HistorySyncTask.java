/*
 * Background task that uploads one history record to the cloud and then records the sync time
 * locally. It takes network time, serializes the record with SyncHelper.historyToJson, and saves
 * it as a table row of data type "4" keyed by invoiceId for the current user.
 */
package app.invoice.ui;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.invoice.InvoiceListActivity;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

public final class HistorySyncTask implements Runnable {
    public final InvoiceListActivity activity;
    public final InvoiceRecord invoice;
    /**
     * Key for both the uploaded row and the local synced mark; the payment flow passes the history
     * record's own id here.
     */
    public final String invoiceId;

    public HistorySyncTask(InvoiceListActivity activity, InvoiceRecord invoice, String invoiceId) {
        this.activity = activity;
        this.invoice = invoice;
        this.invoiceId = invoiceId;
    }

    @Override
    public void run() {
        // Fetched once before the try, so the row's syncAt and the local mark carry the same
        // value.
        long date = AppUtils.getNetworkTime();
        try {
            String contentInfo = SyncHelper.historyToJson(invoice);
            InvoiceTable table = new InvoiceTable();
            table.setUserID(MyApplication.userId);
            table.setDataType("4");
            table.setDataID(invoiceId);
            table.setSyncAt(AppUtils.formatIsoDateGmt(date));
            table.setContentInfo(contentInfo);
            // If saveTable throws, markHistorySynced is skipped and the local sync time stays
            // unchanged.
            CloudSync.saveTable(table);
            activity.dataSource.markHistorySynced(invoiceId,date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
