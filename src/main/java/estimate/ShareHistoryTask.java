package estimate;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui_tab.estimate.EstimateDetailsActivityTab;

import app.invoice.SyncHelper;
import app.util.AppUtils;
import cloud.CloudSync;
import model.InvoiceRecord;

/**
 * Uploads a history entry that was just saved locally (type 7: shared) as a row of data type "4",
 * then stores its sync time. Used by the estimate and invoice detail screens.
 */
public final class ShareHistoryTask implements Runnable {
    public final InvoiceDao database;
    public final InvoiceRecord record;
    public final String recordId;

    public ShareHistoryTask(EstimateDetailsActivityTab tab, InvoiceRecord record, String recordId) {
        this(tab.database, record, recordId);
    }

    public ShareHistoryTask(EstimateDetailFragment fragment, InvoiceRecord record, String recordId) {
        this(fragment.database, record, recordId);
    }

    public ShareHistoryTask(EstimateDetailsActivity activity, InvoiceRecord record, String recordId) {
        this(activity.db, record, recordId);
    }

    public ShareHistoryTask(InvoiceDetailActivity activity, InvoiceRecord record, String recordId) {
        this(activity.database, record, recordId);
    }

    private ShareHistoryTask(InvoiceDao database, InvoiceRecord record, String recordId) {
        this.database = database;
        this.record = record;
        this.recordId = recordId;
    }

    @Override
    public void run() {
        try {
            uploadHistory(database, record, recordId, AppUtils.getNetworkTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one history entry to the cloud and marks it synced at syncTime. An exception leaves the
     * entry unsynced, so a later sync sends it again.
     */
    public static void uploadHistory(InvoiceDao database, InvoiceRecord record, String recordId, long syncTime) throws Exception {
        CloudSync.saveRecord(recordId, "4", SyncHelper.historyToJson(record), syncTime);
        database.markHistorySynced(recordId, syncTime);
    }
}
