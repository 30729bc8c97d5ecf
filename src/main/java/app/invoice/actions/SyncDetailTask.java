/*
 * Runs one upload pass for an invoice. It records the sync for key through CloudSync and the local
 * database, then serialises detail and saves it as a cloud table row under dataId. One network
 * time stamps every step.
 */
package app.invoice.actions;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

/**
 * Stores the sync time for {@code key}, then builds the JSON of the invoice
 * detail and uploads it as an InvoiceTable row of data type "4".
 */
public final class SyncDetailTask implements Runnable {

    private final InvoiceDetailActivityTab tab;
    private final String key;
    private final InvoiceRecord detail;
    private final String dataId;

    public SyncDetailTask(InvoiceDetailActivityTab tab, String key,
                          InvoiceRecord detail, String dataId) {
        this.tab = tab;
        this.key = key;
        this.detail = detail;
        this.dataId = dataId;
    }

    @Override
    public void run() {
        try {
            // The time is fetched inside the try, so a failure here skips every later step.
            long syncTime = AppUtils.getNetworkTime();
            CloudSync.uploadInvoice(key, syncTime);
            tab.database.markInvoiceSynced(key, syncTime);
            String jsonDetail = SyncHelper.historyToJson(detail);
            InvoiceTable table = new InvoiceTable();
            table.setUserID(MyApplication.userId);
            table.setDataType("4");
            table.setDataID(dataId);
            table.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
            table.setContentInfo(jsonDetail);
            CloudSync.saveTable(table);
            // The history mark for dataId is written only after saveTable returns; if saveTable
            // throws, key stays marked while dataId does not.
            tab.database.markHistorySynced(dataId, syncTime);
        } catch (Exception e) {
            // All failures are printed and swallowed, with no retry.
            e.printStackTrace();
        }
    }
}
