/*
 * Runs three steps in order with one shared sync time: the sent flag goes to the cloud, the
 * estimate is marked synced locally, and the history entry is uploaded through
 * ShareHistoryTask.uploadHistory. Each public constructor copies the database, the estimate id and
 * the sent flag out of one of three detail screens, so later changes on that screen are not seen
 * by the task. The first exception ends the run and is only printed.
 */
package estimate;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoice.ui_tab.estimate.EstimateDetailsActivityTab;

import app.util.AppUtils;
import cloud.CloudSync;
import model.InvoiceRecord;

/**
 * After an estimate is marked sent or unsent (history 8/9): uploads the sent flag, then the
 * history entry, each followed by its local sync time.
 */
public final class MarkStatusTask implements Runnable {
    public final InvoiceDao database;
    public final String estimateId;
    public final int sent;
    public final InvoiceRecord record;
    public final String recordId;

    public MarkStatusTask(EstimateDetailsActivityTab tab, InvoiceRecord record, String recordId) {
        // The tab's sent field is read once here; if it changes after the task is built, the old
        // value is still the one uploaded.
        this(tab.database, tab.dataId, tab.sent, record, recordId);
    }

    public MarkStatusTask(EstimateDetailsActivity activity, InvoiceRecord record, String recordId) {
        this(activity.db, activity.estimateId, activity.sentFlag, record, recordId);
    }

    public MarkStatusTask(EstimateDetailFragment fragment, InvoiceRecord record, String recordId) {
        this(fragment.database, fragment.estimateId, fragment.hasSent, record, recordId);
    }

    private MarkStatusTask(InvoiceDao database, String estimateId, int sent, InvoiceRecord record, String recordId) {
        this.database = database;
        this.estimateId = estimateId;
        this.sent = sent;
        this.record = record;
        this.recordId = recordId;
    }

    @Override
    public void run() {
        // A single time is taken for every step, so the estimate row and its history entry carry
        // the same sync time.
        long syncTime = AppUtils.getNetworkTime();
        try {
            // If this call throws, the local sync mark and the history upload are skipped, and the
            // estimate keeps its old sync time locally.
            CloudSync.updateSentStatus(estimateId, sent, syncTime);
            database.markInvoiceSynced(estimateId, syncTime);
            // If only this step fails, the estimate is already marked synced but the history entry
            // is not.
            ShareHistoryTask.uploadHistory(database, record, recordId, syncTime);
        } catch (Exception e) {
            // Nothing is retried here and the screen is not told.
            e.printStackTrace();
        }
    }
}
