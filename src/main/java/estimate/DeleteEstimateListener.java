/*
 * Local changes happen first on the calling thread, then the uploads are handed to the fragment's
 * executor, so the screen updates without waiting for them. The history record is built before the
 * task and captured as a final copy for it. If an upload throws, the error is only printed and
 * later steps of the task are skipped.
 */
package estimate;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;

import app.util.AppUtils;
import cloud.CloudSync;
import model.InvoiceRecord;

import java.util.UUID;

/**
 * Confirms deleting the estimate shown in the tablet detail pane: marks it deleted locally (status
 * 1), records history 11 when it was converted to an invoice, uploads both in the background,
 * refreshes the lists and closes the pane.
 */
public final class DeleteEstimateListener implements DialogInterface.OnClickListener {
    public final EstimateDetailFragment fragment;

    public DeleteEstimateListener(EstimateDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // One timestamp serves as the delete time and as the history's create and sync times.
        final long now = System.currentTimeMillis();
        final String estimateId = fragment.estimateId;
        fragment.database.markDeleted(estimateId, 1, now);
        InvoiceRecord record = null;
        // History 11 is recorded only when a linked invoice id is present, with the invoice as
        // father and the estimate as link.
        if (!TextUtils.isEmpty(fragment.linkedInvoiceId)) {
            record = new InvoiceRecord();
            record.id = UUID.randomUUID().toString();
            record.type = 11;
            record.createAt = now;
            record.syncAt = now;
            record.fatherId = fragment.linkedInvoiceId;
            record.linkId = estimateId;
            fragment.database.insertHistory(record, MyApplication.userId, 0);
        }
        final InvoiceRecord history = record;
        fragment.executor.execute(new Runnable() {
            @Override
            public void run() {
                long syncTime = AppUtils.getNetworkTime();
                try {
                    CloudSync.uploadEstimate(estimateId, MyApplication.userId, syncTime);
                    // Marked synced only after the upload returns; a throw skips this and the
                    // history upload.
                    fragment.database.markInvoiceSynced(estimateId, syncTime);
                    if (history != null) {
                        ShareHistoryTask.uploadHistory(fragment.database, history, history.id, syncTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        fragment.hideBottomMenu();
        if (fragment.callbacks != null) {
            fragment.callbacks.refreshMainFragments();
        }
        fragment.getParentFragmentManager().beginTransaction().remove(fragment).commit();
    }
}
