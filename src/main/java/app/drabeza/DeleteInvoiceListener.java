/*
 * Deletes an invoice once the user confirms it in a dialog. The invoice and its lines and payments
 * are first marked deleted in the local database. A history entry is written when the invoice has
 * an estimate link, and the list is reloaded. The remote side is then updated on the fragment's
 * single background executor: the invoice is deleted, that history entry is uploaded and each
 * payment is deleted, and each is marked synced. The listener reads and writes the fragment's
 * public fields directly, including pendingRecord, which carries the history entry from the local
 * step to the background task.
 */
package app.drabeza;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import app.callback.DataChangeListener;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.Iterator;
import java.util.UUID;

public final class DeleteInvoiceListener implements DialogInterface.OnClickListener {
   public final DetailListFragment fragment;
   /**
    * Index into the fragment's items list. It is resolved only when the dialog button is clicked,
    * so it names whatever row sits there at that moment.
    */
   public final int position;

   public DeleteInvoiceListener(DetailListFragment fragment, int position) {
      this.fragment = fragment;
      this.position = position;
   }

   public final void onClick(DialogInterface dialog, int which) {
      final String invoiceId = this.fragment.items.get(this.position).dataId;
      long now = System.currentTimeMillis();
      this.fragment.db.markDeleted(invoiceId, 0, now);
      this.fragment.db.markLinesAndPaymentsDeleted(invoiceId, now);
      DetailListFragment owner = this.fragment;
      // Cleared first so that a history entry left from an earlier delete is not picked up for
      // this one; it is set again only when an estimate link exists.
      owner.pendingRecord = null;
      String targetId = owner.db.getEstimateLinkId(invoiceId);
      if (!TextUtils.isEmpty(targetId)) {
         String historyId = UUID.randomUUID().toString();
         InvoiceRecord history = new InvoiceRecord();
         owner.pendingRecord = history;
         history.createAt = now;
         history.type = 13;
         history.id = historyId;
         history.linkId = targetId;
         history.fatherId = invoiceId;
         history.syncAt = now;
         owner.db.insertHistory(history, MyApplication.userId, 0);
      }

      // Runs on the click's thread. Its post of the new items is queued ahead of the empty message
      // sent below, so the handler redraws from the reloaded list.
      DetailListFragment.loadInvoices(this.fragment, this.fragment.type);
      // Copied into a final local so the background task keeps this entry even if a later delete
      // resets the shared field.
      final InvoiceRecord record = owner.pendingRecord;
      this.fragment.executor.execute(new Runnable() {
         public final void run() {
            // One network time stamps the invoice, the history entry and every payment of this
            // delete.
            long syncTime = AppUtils.getNetworkTime();

            try {
               CloudSync.deleteItem(invoiceId, MyApplication.userId, syncTime);
               fragment.db.markInvoiceSynced(invoiceId, syncTime);
               if (record != null) {
                  String historyJson = SyncHelper.historyToJson(record);
                  InvoiceTable historyTable = new InvoiceTable();
                  historyTable.setUserID(MyApplication.userId);
                  historyTable.setDataType("4");
                  historyTable.setDataID(record.id);
                  historyTable.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
                  historyTable.setContentInfo(historyJson);
                  CloudSync.saveTable(historyTable);
                  fragment.db.markHistorySynced(record.id, syncTime);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Runs even when the invoice delete above threw. Each payment has its own try, so one
            // failing payment does not stop the rest from being deleted and marked synced.
            Iterator iterator = fragment.db.getPaymentIds(invoiceId).iterator();

            while(iterator.hasNext()) {
               String paymentId = (String)iterator.next();

               try {
                  CloudSync.deleteItem(paymentId, MyApplication.userId, syncTime);
                  fragment.db.markPaymentSynced(paymentId, syncTime);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

         }
      });
      this.fragment.handler.sendEmptyMessage(0);
      DataChangeListener listener = this.fragment.callback;
      if (listener != null) {
         listener.refreshAllFragments();
      }

   }
}
