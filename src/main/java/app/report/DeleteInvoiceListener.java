/*
 * Deletes one invoice after the user confirms. The local database is updated at once, the cloud
 * copy is deleted on a background executor, and the list is refreshed without waiting for that
 * work. When the invoice links to an estimate, a history record of the link is written locally and
 * uploaded along with the delete. The owner's pendingRecord carries that record between the two
 * steps.
 */
package app.report;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import app.callback.DismissListener;
import app.callback.ListRefresher;
import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.invoice.draw.CommonUtils;
import model.InvoiceRecord;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

// ===== Listeners =====
public final class DeleteInvoiceListener implements DialogInterface.OnClickListener {
    public final InvoiceListFragment owner;
    public final int index;

    public DeleteInvoiceListener(InvoiceListFragment owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // index picks the invoice's row in the owner's list; its invoiceID value is the id used in
        // every later step.
        final String invoiceId = CommonUtils.appendMapValue(
                owner.invoiceList.get(index), "invoiceID", new StringBuilder(), "");
        long nowTime = System.currentTimeMillis();
        // Local rows are marked deleted with device time, while the cloud step below uses network
        // time for its sync stamps.
        owner.database.markDeleted(invoiceId, 0, nowTime);
        owner.database.markLinesAndPaymentsDeleted(invoiceId, nowTime);
        // Cleared first so that a record from an earlier deletion is not reused when this invoice
        // has no estimate link.
        owner.pendingRecord = null;
        String contentInfo = owner.database.getEstimateLinkId(invoiceId);
        if (!TextUtils.isEmpty(contentInfo)) {
            String recordId = UUID.randomUUID().toString();
            owner.pendingRecord = new InvoiceRecord();
            owner.pendingRecord.createAt = nowTime;
            owner.pendingRecord.type = 13;
            owner.pendingRecord.id = recordId;
            owner.pendingRecord.linkId = contentInfo;
            owner.pendingRecord.fatherId = invoiceId;
            owner.pendingRecord.syncAt = nowTime;
            owner.database.insertHistory(owner.pendingRecord, MyApplication.userId, 0);
        }
        // Copied to a final local because the field may be replaced by another deletion before the
        // background task runs.
        final InvoiceRecord record = owner.pendingRecord;
        owner.executor.execute(new Runnable() {
            @Override
            public final void run() {
                long nowTime = AppUtils.getNetworkTime();
                try {
                    CloudSync.deleteItem(invoiceId, MyApplication.userId, nowTime);
                    owner.database.markInvoiceSynced(invoiceId, nowTime);
                    if (record != null) {
                        String json = SyncHelper.historyToJson(record);
                        InvoiceTable table = new InvoiceTable();
                        table.setUserID(MyApplication.userId);
                        table.setDataType("4");
                        table.setDataID(record.id);
                        table.setSyncAt(AppUtils.formatIsoDateGmt(nowTime));
                        table.setContentInfo(json);
                        CloudSync.saveTable(table);
                        owner.database.markHistorySynced(record.id, nowTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Payments are deleted one by one, each in its own try, so one failing payment
                // doesn't stop the rest. This loop runs even if the invoice delete above failed.
                ArrayList<String> childIds = owner.database.getPaymentIds(invoiceId);
                for (String childId : childIds) {
                    try {
                        CloudSync.deleteItem(childId, MyApplication.userId, nowTime);
                        owner.database.markPaymentSynced(childId, nowTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        if (MyApplication.useListRefresher) {
            final ListRefresher refresher = owner.listRefresher;
            if (refresher != null) {
                refresher.refreshReportDetail();
            }
        } else {
            final DismissListener dismissListener = owner.dismissListener;
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
    }
}
