/*
 * Records a payment entered in a dialog for one listed invoice. On click it inserts a payment row,
 * calls setInvoicePaid and inserts a type-3 history entry in the owner's database, queueing a
 * separate cloud upload after each on the owner's executor. It then sends the owner's handler a
 * message with what 0, the amount and the list position before the dialog is dismissed.
 */
package app.invoice.actions;

import cloud.CloudSync;

import android.app.Dialog;
import android.os.Message;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import app.invoice.SyncHelper;
import app.model.InvoiceListItem;
import model.InvoiceRecord;
import model.PaymentRecord;
import app.util.AppUtils;

import java.util.UUID;

public final class InvoiceSaveClickListener implements View.OnClickListener
{
	public final InvoiceListItem draft;
	public final int position;
	public final double amount;
	public final Dialog dialog;
	public final InvoiceListFragment owner;
	
	public InvoiceSaveClickListener(InvoiceListFragment owner, InvoiceListItem draft, double amount, int position, Dialog dialog) {
		this.owner = owner;
		this.draft = draft;
		this.amount = amount;
		this.position = position;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view)
	{
		saveAmountPaid(draft, amount, position);
		dialog.dismiss();
	}
	
	
	
	/**
	 * Each local write comes before its upload, which runs on the owner's executor; an upload
	 * failure is only logged, so the local row stays but is not marked synced.
	 */
	private void saveAmountPaid(InvoiceListItem item, double amount, int position)
	{
		String invoiceId = item.dataId;
		double balance = item.balanceAmount;
		// One timestamp is shared by the payment and history fields, the upload sync times and the
		// synced marks, so local and cloud rows agree.
		long timestamp = System.currentTimeMillis();
		// The same id keys the local payment row and the uploaded DataID, which lets
		// markPaymentSynced find the row after a successful upload.
		String paymentId = UUID.randomUUID().toString();
		PaymentRecord payment = new PaymentRecord();
		payment.createAt = timestamp;
		payment.fatherId = invoiceId;
		payment.amount = amount;
		payment.editAt = timestamp;
		payment.date = timestamp;
		payment.deleteAt = 0;

		owner.invoiceDb.insertPayment(MyApplication.userId, paymentId, payment, 0);
		owner.executor.execute(() -> {
			try
			{
				String contentInfo = SyncHelper.paymentToJson(payment);

				InvoiceTable table = new InvoiceTable();
				table.setDataID(paymentId);
				// Payments upload as data type "6"; history entries go up as "4" through
				// HistorySyncTask.
				table.setDataType("6");
				table.setContentInfo(contentInfo);
				table.setSyncAt(AppUtils.formatIsoDateGmt(timestamp));
				table.setUserID(MyApplication.userId);
				CloudSync.saveTable(table);

				// Reached only when saveTable did not throw.
				owner.invoiceDb.markPaymentSynced(paymentId, timestamp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});

		owner.invoiceDb.setInvoicePaid(invoiceId, timestamp);
		owner.executor.execute(() -> {
			try
			{
				CloudSync.uploadInvoice(invoiceId, timestamp);
				owner.invoiceDb.markInvoiceSynced(invoiceId, timestamp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		
		// The history entry gets its own id, separate from the payment id.
		String historyId	 = UUID.randomUUID().toString();

		// history entry of type 3 for the recorded payment
		InvoiceRecord history = new InvoiceRecord();
		history.createAt = timestamp;
		history.type = 3;
		history.id = historyId;
		history.fatherId = invoiceId;
		history.payAmount = amount;
		history.date = timestamp;
		owner.invoiceDb.insertHistory(history, MyApplication.userId, 0);
		
		// HistorySyncTask stamps its sync with network time, not with the timestamp used for this
		// entry's fields.
		Runnable syncTask = new HistorySyncTask(owner, history, historyId);
		this.owner.executor.execute(syncTask);
		// Sent right after the tasks are queued, without waiting for any upload to finish.
		Message m = new Message();
		m.obj = amount;
		m.arg1 = position;
		m.what = 0;
		owner.messageHandler.sendMessage(m);
	}

}
