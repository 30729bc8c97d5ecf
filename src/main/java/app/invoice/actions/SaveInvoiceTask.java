package app.invoice.actions;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

/**
 * Updates the sent status of the invoice and its update time, then builds
 * the JSON of the invoice and uploads it as an InvoiceTable row of data
 * type "4".
 */
public final class SaveInvoiceTask implements Runnable {

    private final InvoiceDetailActivityTab tab;
    private final InvoiceRecord invoice;
    private final String id;

    public SaveInvoiceTask(InvoiceDetailActivityTab tab, InvoiceRecord invoice, String id) {
        this.tab = tab;
        this.invoice = invoice;
        this.id = id;
    }

    @Override
    public void run() {
        // getNetworkTime runs outside the try block, so its exceptions leave run(). Failures after
        // it are printed and swallowed.
        long syncTime = AppUtils.getNetworkTime();
        try {
            // The status update and local update time share syncTime with the upload. The local
            // sync time for id is set only after saveTable returns.
            CloudSync.updateSentStatus(tab.invoiceId, tab.sentStatus, syncTime);
            tab.database.markInvoiceSynced(tab.invoiceId, syncTime);
            String jsonDetail = SyncHelper.historyToJson(invoice);
            InvoiceTable table = new InvoiceTable();
            table.setUserID(MyApplication.userId);
            table.setDataType("4");
            table.setDataID(id);
            table.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
            table.setContentInfo(jsonDetail);
            CloudSync.saveTable(table);
            tab.database.markHistorySynced(id, syncTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
