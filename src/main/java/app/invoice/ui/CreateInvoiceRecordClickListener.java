/*
 * Records a full payment of an invoice when the user confirms in a dialog. It writes a payment
 * row, marks the invoice paid and adds a history entry in the local store, each stamped with the
 * same click time. After each local write it queues that record's cloud upload on the activity's
 * executor. Finally it posts a message to the activity's result handler and closes the dialog.
 */
package app.invoice.ui;

import android.app.Dialog;
import android.os.Message;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.invoice.InvoiceListActivity;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.model.InvoiceListItem;
import model.InvoiceRecord;
import model.PaymentRecord;
import app.util.AppUtils;

import java.util.UUID;

public final class CreateInvoiceRecordClickListener implements View.OnClickListener {
    public final InvoiceListActivity activity;
    public final InvoiceListItem item;
    /**
     * amount is only forwarded to the result handler as message.obj; the stored payment and
     * history use the item's balance.
     */
    public final double amount;
    /**
     * List row of the invoice, sent back as message.arg1.
     */
    public final int position;
    public final Dialog dialog;

    public CreateInvoiceRecordClickListener(InvoiceListActivity activity, InvoiceListItem item, double amount, int position, Dialog dialog) {
        this.activity = activity;
        this.item = item;
        this.amount = amount;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String invoiceId = item.dataId;
        // The payment equals the item's whole outstanding balance, e.g. a balance of 120.0 yields
        // a 120.0 payment and a 120.0 payAmount in the history.
        double paidAmount = item.balanceAmount;
        long timestamp = System.currentTimeMillis();
        String paymentId = UUID.randomUUID().toString();
        PaymentRecord payment = new PaymentRecord();
        payment.createAt = timestamp;
        payment.fatherId = invoiceId;
        payment.amount = paidAmount;
        payment.date = timestamp;
        payment.editAt = timestamp;
        payment.deleteAt = 0L;
        // The local insert runs on the click thread before the upload is queued, so the row exists
        // even if the upload later fails.
        activity.dataSource.insertPayment(MyApplication.userId, paymentId, payment, 0);
        // The payment goes up as a table row of data type "6" keyed by paymentId. The local row is
        // marked synced with the click time only after saveTable returns without throwing.
        activity.executor.execute(() -> {
            try {
                String contentInfo = SyncHelper.paymentToJson(payment);
                InvoiceTable table = new InvoiceTable();
                table.setDataID(paymentId);
                table.setDataType("6");
                table.setContentInfo(contentInfo);
                table.setSyncAt(AppUtils.formatIsoDateGmt(timestamp));
                table.setUserID(MyApplication.userId);
                CloudSync.saveTable(table);
                activity.dataSource.markPaymentSynced(paymentId, timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Paid status is set locally first, then uploaded in its own task on the same executor.
        // Whether that task runs after the payment task depends on how the executor schedules
        // work.
        activity.dataSource.setInvoicePaid(invoiceId, timestamp);
        activity.executor.execute(() -> {
            try {
                CloudSync.uploadInvoice(invoiceId, timestamp);
                activity.dataSource.markInvoiceSynced(invoiceId, timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The history entry gets its own UUID, separate from paymentId, with type 3, the paid
        // amount and fatherId pointing at the invoice.
        String historyId = UUID.randomUUID().toString();
        InvoiceRecord record = new InvoiceRecord();
        record.createAt = timestamp;
        record.type = 3;
        record.id = historyId;
        record.fatherId = invoiceId;
        record.payAmount = paidAmount;
        record.syncAt = timestamp;
        activity.dataSource.insertHistory(record, MyApplication.userId, 0);
        // The history upload also goes to the executor. It uses network time, not timestamp.
        activity.executor.execute(new HistorySyncTask(activity, record, historyId));
        // what 0, arg1 = position and obj = amount tell the handler which row changed. The message
        // is sent right away, without waiting for any queued upload.
        Message message = new Message();
        message.obj = amount;
        message.arg1 = position;
        message.what = 0;
        activity.resultHandler.sendMessage(message);
        dialog.dismiss();
    }
}
