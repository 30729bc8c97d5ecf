/*
 * Uploads an estimate's new state, marks the estimate synced locally, then uploads its history
 * entry, all stamped with one network time. The three constructors take only the database from the
 * screen; the estimate id and state come from the caller. The steps run in order, and the first
 * exception stops the remaining ones and is only printed.
 */
package estimate;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoice.ui_tab.estimate.EstimateDetailsActivityTab;

import app.util.AppUtils;
import cloud.CloudSync;
import model.InvoiceRecord;

/**
 * After the estimate state changed locally (0 pending, 1 approved, 2 declined; history 15/16):
 * uploads the estimate row, then the history entry.
 */
public final class StatusChangeTask implements Runnable {
    public final InvoiceDao database;
    public final String estimateId;
    public final InvoiceRecord record;
    public final String recordId;
    public final int state;

    /**
     * Unlike MarkStatusTask, the id and state are arguments rather than screen fields, so the
     * caller decides which values are sent.
     */
    public StatusChangeTask(EstimateDetailsActivityTab tab, String estimateId, int state, InvoiceRecord record, String recordId) {
        this(tab.database, estimateId, state, record, recordId);
    }

    public StatusChangeTask(EstimateDetailFragment fragment, String estimateId, int state, InvoiceRecord record, String recordId) {
        this(fragment.database, estimateId, state, record, recordId);
    }

    public StatusChangeTask(EstimateDetailsActivity activity, String estimateId, int state, InvoiceRecord record, String recordId) {
        this(activity.db, estimateId, state, record, recordId);
    }

    private StatusChangeTask(InvoiceDao database, String estimateId, int state, InvoiceRecord record, String recordId) {
        this.database = database;
        this.estimateId = estimateId;
        this.record = record;
        this.recordId = recordId;
        this.state = state;
    }

    @Override
    public void run() {
        // One timestamp is shared by the cloud update, the local mark and the history entry.
        long syncTime = AppUtils.getNetworkTime();
        try {
            // A failure here skips both the local sync mark and the history upload.
            CloudSync.updateEstimateState(estimateId, state, syncTime);
            database.markInvoiceSynced(estimateId, syncTime);
            // If only this step fails, the estimate counts as synced but its history entry does
            // not.
            ShareHistoryTask.uploadHistory(database, record, recordId, syncTime);
        } catch (Exception e) {
            // Failures are only printed; nothing is retried or reported here.
            e.printStackTrace();
        }
    }
}
