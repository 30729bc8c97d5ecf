/*
 * Deletes the invoice shown in InvoiceDetailActivity. Local rows for the invoice, its lines and
 * its payments are marked deleted with one timestamp, and a history entry is written when the
 * invoice has an estimate link. The cloud deletions then run on the activity's executor and the
 * screen closes with RESULT_OK. The estimate link is read from the activity's estimateLinkId
 * field, not looked up in the database, and the document type passed to markDeleted is fixed at 0.
 */
package com.elnovel.invoice.ui.invoice;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

public final class DeleteInvoiceDetailListener implements DialogInterface.OnClickListener {
	public final InvoiceDetailActivity activity;

	public DeleteInvoiceDetailListener(InvoiceDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// One device-clock timestamp is used for every local mark and for the history record.
		long deleteTime = System.currentTimeMillis();
		activity.database.markDeleted(activity.invoiceId, 0, deleteTime);
		activity.database.markLinesAndPaymentsDeleted(activity.invoiceId, deleteTime);
		// Cleared first so that, when there is no link now, a record from an earlier delete is not
		// uploaded.
		activity.historyRecord = null;
		if (!TextUtils.isEmpty(activity.estimateLinkId)) {
			String recordId = UUID.randomUUID().toString();
			activity.historyRecord = new InvoiceRecord();
			activity.historyRecord.createAt = deleteTime;
			activity.historyRecord.type = 13;
			activity.historyRecord.id = recordId;
			activity.historyRecord.linkId = activity.estimateLinkId;
			activity.historyRecord.fatherId = activity.invoiceId;
			activity.historyRecord.syncAt = deleteTime;
			activity.database.insertHistory(activity.historyRecord, MyApplication.userId, 0);
		}
		activity.executor.execute(new Runnable() {
			@Override
			public void run() {
				long syncTime = AppUtils.getNetworkTime();
				// A failure in the invoice delete or the history upload is only printed and skips
				// the sync marks after it; the payment deletions below still run.
				try {
					CloudSync.deleteItem(activity.invoiceId, MyApplication.userId,syncTime);
					activity.database.markInvoiceSynced(activity.invoiceId, syncTime);
					if (activity.historyRecord != null) {
						String contentInfo = SyncHelper.historyToJson(activity.historyRecord);
						InvoiceTable historyTable = new InvoiceTable();
						historyTable.setUserID(MyApplication.userId);
						historyTable.setDataType("4");
						historyTable.setDataID(activity.historyRecord.id);
						historyTable.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
						historyTable.setContentInfo(contentInfo);
						CloudSync.saveTable(historyTable);
						activity.database.markHistorySynced(activity.historyRecord.id, syncTime);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Payment ids are read inside the background task, after the local deletion marks;
				// each one is deleted in its own try so that one failure does not stop the others.
				ArrayList<String> attachmentIds = activity.database.getPaymentIds(activity.invoiceId);
				for (String id : attachmentIds) {
					try {
						CloudSync.deleteItem(id, MyApplication.userId,syncTime);
						activity.database.markPaymentSynced(id,syncTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		// moreMenuDialog may be null, so it is dismissed only when it exists.
		if (activity.moreMenuDialog != null) {
			activity.moreMenuDialog.dismiss();
		}
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
