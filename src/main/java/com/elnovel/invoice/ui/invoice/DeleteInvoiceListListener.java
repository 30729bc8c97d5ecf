/*
 * Deletes the invoice at a given row of InvoiceListActivity. The row's id and balance are read,
 * the invoice, its lines and its payments are marked deleted locally, and a history entry is
 * written when an estimate link exists. The cloud deletions are queued on the activity's executor.
 * A message with what set to 1 then goes to the activity's resultHandler, which gets the row
 * position and balance to update the screen.
 */
package com.elnovel.invoice.ui.invoice;

import android.content.DialogInterface;
import android.os.Message;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.model.InvoiceListItem;
import model.InvoiceRecord;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

public final class DeleteInvoiceListListener implements DialogInterface.OnClickListener {
	public final InvoiceListActivity activity;
	public final int position;

	public DeleteInvoiceListListener(InvoiceListActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// position must still index activity.items when the button is clicked; the id and balance
		// are read here before any state changes.
		final InvoiceListItem item = activity.items.get(position);
		final String id = item.dataId;
		final double balanceDifference = item.balanceAmount;

		long deleteTime = System.currentTimeMillis();
		activity.dataSource.markDeleted(id, 0, deleteTime);
		String estimateLinkId = activity.dataSource.getEstimateLinkId(id);
		// selectedItem holds the history record, or null when the invoice has no estimate link.
		activity.selectedItem = null;
		if (!TextUtils.isEmpty(estimateLinkId)) {
			String linkedId = UUID.randomUUID().toString();
			activity.selectedItem = new InvoiceRecord();
			activity.selectedItem.createAt = deleteTime;
			activity.selectedItem.type = 13;
			activity.selectedItem.id = linkedId;
			activity.selectedItem.linkId = estimateLinkId;
			activity.selectedItem.fatherId = id;
			activity.selectedItem.syncAt = deleteTime;
			activity.dataSource.insertHistory(activity.selectedItem, MyApplication.userId, 0);
		}
		activity.dataSource.markLinesAndPaymentsDeleted(id, deleteTime);
		// Copied into a final local so the background task uploads this click's record even if a
		// later delete resets selectedItem first.
		final InvoiceRecord historyRecord = activity.selectedItem;
		activity.executor.execute(new Runnable() {
			@Override
			public void run() {
				long syncTime = AppUtils.getNetworkTime();
				// A failure in the invoice delete or the history upload is only printed and skips
				// the remaining sync marks; payment deletions still run.
				try {
					CloudSync.deleteItem(id, MyApplication.userId,syncTime);
					activity.dataSource.markInvoiceSynced(id, syncTime);
					if (historyRecord != null) {
						String contentInfo = SyncHelper.historyToJson(historyRecord);
						InvoiceTable historyTable = new InvoiceTable();
						historyTable.setUserID(MyApplication.userId);
						historyTable.setDataType("4");
						historyTable.setDataID(historyRecord.id);
						historyTable.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
						historyTable.setContentInfo(contentInfo);
						CloudSync.saveTable(historyTable);
						activity.dataSource.markHistorySynced(historyRecord.id, syncTime);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Each payment is deleted in its own try, so one failure does not stop the others.
				ArrayList<String> attachmentIds = activity.dataSource.getPaymentIds(id);
				for (String str_id : attachmentIds) {
					try {
						CloudSync.deleteItem(str_id, MyApplication.userId,syncTime);
						activity.dataSource.markPaymentSynced(str_id,syncTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		// The message carries the removed row's balance in obj (a boxed Double) and its position
		// in arg1; deleting row 2 with a balance of 150.0 sends arg1 2 and obj 150.0.
		Message message = new Message();
		message.obj = balanceDifference;
		message.arg1 = position;
		message.what = 1;
		activity.resultHandler.sendMessage(message);
	}
}
