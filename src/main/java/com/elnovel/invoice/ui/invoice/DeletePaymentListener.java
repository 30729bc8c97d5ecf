/*
 * Removes one payment from AddPaymentActivity and updates balance, totalPaid, the list and the
 * paid banner at once. When the activity has an invoiceId, it also marks the payment deleted and
 * saves the new balance locally. It then writes a history record of type 4 and, on the executor,
 * uploads the payment deletion, the balance and the history in that order. Without an invoiceId,
 * the payment at the same position is removed from the static PendingPayments list instead.
 */
package com.elnovel.invoice.ui.invoice;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;
import app.invoice.draw.CommonUtils;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import model.PendingPayments;
import app.util.AppUtils;

import java.util.Map;
import java.util.UUID;

public final class DeletePaymentListener implements DialogInterface.OnClickListener {
	public final AddPaymentActivity activity;
	public final int position;

	public DeletePaymentListener(AddPaymentActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Map map = activity.payments.get(position);
		// The removed amount is added back to the balance and taken off totalPaid; a 40 payment
		// with balance 60 and totalPaid 100 leaves balance 100 and totalPaid 60.
		double receivedAmount = CommonUtils.parseMapDouble(map, "amount", new StringBuilder(), "");
		activity.balance = activity.balance + receivedAmount;
		activity.totalPaid = activity.totalPaid - receivedAmount;
		activity.payments.remove(position);
		activity.adapter.setItems(activity.payments);
		activity.adapter.notifyDataSetChanged();

		// fullyPaid is true when the balance is zero or below, and paidTop is shown only while
		// money is still owed.
		if (activity.balance > 0) {
			activity.fullyPaid = false;
		} else {
			activity.fullyPaid = true;
		}

		if (activity.fullyPaid) {
			activity.paidTop.setVisibility(View.GONE);
		} else {
			activity.paidTop.setVisibility(View.VISIBLE);
		}
		// map.get("isNew") must hold an integer; a missing key gives the string "null", and
		// parseInt throws NumberFormatException.
		String str_isNew = "" + map.get("isNew");
		int isNew = Integer.parseInt(str_isNew);
		if (!TextUtils.isEmpty(activity.invoiceId)) {
			// The payment map must hold an "id" entry, or toString throws.
			String id = map.get("id").toString();
			long deleteTime = System.currentTimeMillis();
			activity.database.markPaymentDeleted(id, deleteTime);
			activity.database.updateBalance(activity.invoiceId, deleteTime, activity.balance);
			String linkedId = UUID.randomUUID().toString();
			InvoiceRecord record = new InvoiceRecord();
			record.createAt = deleteTime;
			record.id = linkedId;
			record.linkId = activity.invoiceId;
			record.payAmount = receivedAmount;
			record.syncAt = deleteTime;
			record.type = 4;
			activity.database.insertHistory(record, MyApplication.userId, 0);
			activity.executor.execute(new Runnable() {
				@Override
				public void run() {
					// The cloud calls share one try, so a failure skips everything after it; if
					// deletePayment throws, the balance is not uploaded and no sync marks are
					// written.
					long syncTime = AppUtils.getNetworkTime();
					try {
						CloudSync.deletePayment(id, syncTime);
						activity.database.markPaymentSynced(id, syncTime);
						CloudSync.updateInvoiceBalance(activity.invoiceId, activity.balance, syncTime);
						activity.database.markInvoiceSynced(activity.invoiceId, syncTime);
						String linkedInfo = SyncHelper.historyToJson(record);
						InvoiceTable invoiceTable = new InvoiceTable();
						invoiceTable.setUserID(MyApplication.userId);
						invoiceTable.setDataType("4");
						invoiceTable.setDataID(linkedId);
						invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
						invoiceTable.setContentInfo(linkedInfo);
						CloudSync.saveTable(invoiceTable);
						activity.database.markHistorySynced(linkedId, syncTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (PendingPayments.payments.size() > position) {
			PendingPayments.payments.remove(position);
		}
		// Set on both branches, including when the payment was only pending.
		activity.resultCode = Activity.RESULT_OK;
	}
}
