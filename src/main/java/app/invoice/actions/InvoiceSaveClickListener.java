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

/**
 * Dialog button handler that records a payment for one invoice row, then closes the dialog.
 */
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
		String he = item.dataId;
		double ec = item.balanceAmount;
		// One timestamp is shared by the payment, the invoice modification and the history entry,
		// so all three carry the same time.
		long da = System.currentTimeMillis();
		String pt = UUID.randomUUID().toString();
		PaymentRecord pd = new PaymentRecord();
		pd.createAt = da;
		pd.fatherId = he;
		pd.amount = amount;
		pd.editAt = da;
		pd.date = da;
		pd.deleteAt = 0;

		// Stored locally before the upload, so the payment survives an upload failure.
		owner.invoiceDb.insertPayment(MyApplication.userId, pt, pd, 0);
		owner.executor.execute(() -> {
			try
			{
				String contentInfo_pd = SyncHelper.paymentToJson(pd);

				InvoiceTable pt_table = new InvoiceTable();
				pt_table.setDataID(pt);
				pt_table.setDataType("6");
				pt_table.setContentInfo(contentInfo_pd);
				pt_table.setSyncAt(AppUtils.formatIsoDateGmt(da));
				pt_table.setUserID(MyApplication.userId);
				CloudSync.saveTable(pt_table);

				// Reached only when saveTable did not throw.
				owner.invoiceDb.markPaymentSynced(pt, da);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});

		owner.invoiceDb.setInvoicePaid(he, da);
		owner.executor.execute(() -> {
			try
			{
				CloudSync.uploadInvoice(he, da);
				owner.invoiceDb.markInvoiceSynced(he, da);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		
		// The history entry gets its own id, separate from the payment id pt.
		String ht	 = UUID.randomUUID().toString();

		// history entry of type 3 for the recorded payment
		InvoiceRecord his = new InvoiceRecord();
		his.createAt = da;
		his.type = 3;
		his.id = ht;
		his.fatherId = he;
		his.payAmount = amount;
		his.date = da;
		owner.invoiceDb.insertHistory(his, MyApplication.userId, 0);
		
		// The history upload runs on the owner's executor, off this thread.
		Runnable syncTask = new HistorySyncTask(owner, his, ht);
		this.owner.executor.execute(syncTask);
		// Tells the fragment to refresh the row at position; obj carries the amount passed to the
		// constructor.
		Message m = new Message();
		m.obj = amount;
		m.arg1 = position;
		m.what = 0;
		owner.messageHandler.sendMessage(m);
	}

}
