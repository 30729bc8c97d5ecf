/*
 * Deletes an invoice from a grouped notification list after the user confirms. It removes the row,
 * and its group header when no other row would stay under it, then refreshes the adapter. It then
 * soft-deletes the invoice with its lines and payments locally and, when the item has a client id,
 * stores a type 13 history entry. A background task uploads the deletion and history with network
 * time, then the payment deletions, and finally reloads the notifications for the selected list.
 */
package app.invoice.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.model.InvoiceListItem;
import ui.NotificationListFragment;
import model.InvoiceRecord;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

public final class DeleteNotificationClickListener implements DialogInterface.OnClickListener {
     public final NotificationListFragment holder;
     public final int position;

    public DeleteNotificationClickListener(NotificationListFragment holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        InvoiceListItem current = holder.items.get(position);
        String invoiceId = current.dataId;
        String clientId = current.clientId;
        // The row above is checked for itemType 0, which this code handles as a group header;
        // position must be at least 1 for this lookup.
        InvoiceListItem header = holder.items.get(position - 1);
        if (header.itemType == 0) {
            // The header goes too when the row is last or the next row is another header. Example:
            // in [H, A, H, B], deleting B at 3 leaves [H, A]; deleting A at 1 leaves [H, B].
            if (position == holder.items.size() - 1) {
                // remove(header) removes by object, so the index shift caused by the first removal
                // does not matter.
                holder.items.remove(position);
                holder.items.remove(header);
            } else {
                InvoiceListItem next = holder.items.get(position + 1);
                if (next.itemType == 0) {
                    holder.items.remove(position);
                    holder.items.remove(header);
                } else {
                    holder.items.remove(position);
                }
            }
        } else {
            holder.items.remove(position);
        }
        holder.adapter.replaceItems(holder.items);
        holder.adapter.notifyDataSetChanged();
        long timestamp = System.currentTimeMillis();
        holder.dbHelper.markDeleted(invoiceId, 0, timestamp);
        holder.dbHelper.markLinesAndPaymentsDeleted(invoiceId, timestamp);
        // Reset on every delete so no earlier record is reused when this item has no client id.
        holder.pendingRecord = null;
        if (!TextUtils.isEmpty(clientId)) {
            String historyId = UUID.randomUUID().toString();
            holder.pendingRecord = new InvoiceRecord();
            holder.pendingRecord.linkId = clientId;
            holder.pendingRecord.fatherId = invoiceId;
            holder.pendingRecord.type = 13;
            holder.pendingRecord.createAt = timestamp;
            holder.pendingRecord.id = historyId;
            holder.dbHelper.insertHistory(holder.pendingRecord,MyApplication.userId,0);
        }
        // Final copy for the task, since a later delete may replace pendingRecord before the task
        // runs.
        final InvoiceRecord record = holder.pendingRecord;
        holder.executor.execute(new Runnable() {
            @Override
            public void run() {
                long date = AppUtils.getNetworkTime();
                try {
                    CloudSync.deleteItem(invoiceId, MyApplication.userId, date);
                    holder.dbHelper.markInvoiceSynced(invoiceId, date);
                    // Inside the same try as deleteItem, so a failed invoice deletion also skips
                    // the history upload and the invoice's sync mark.
                    if (record != null) {
                        String contentInfo = SyncHelper.historyToJson(record);
                        InvoiceTable table = new InvoiceTable();
                        table.setUserID(MyApplication.userId);
                        table.setDataType("4");
                        table.setDataID(record.id);
                        table.setSyncAt(AppUtils.formatIsoDateGmt(date));
                        table.setContentInfo(contentInfo);
                        CloudSync.saveTable(table);
                        holder.dbHelper.markHistorySynced(record.id,date);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Payments run after the invoice in a single try, so the first failing payment
                    // stops the rest of the loop.
                    ArrayList<String> paymentsId = holder.dbHelper.getPaymentIds(invoiceId);
                    for (String paymentID : paymentsId) {
                        CloudSync.deleteItem(paymentID, MyApplication.userId, date);
                        holder.dbHelper.markPaymentSynced(paymentID, date);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after both try blocks whether or not the uploads failed, so the list is
                // rebuilt from local data either way.
                holder.reloadNotifications(holder.selectedList);
            }
        });
    }
}
