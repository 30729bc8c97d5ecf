/*
 * Deletes the document open in AddInvoiceActivity when the dialog button is pressed. It marks the
 * record deleted locally and writes a history entry when a linked document exists, then pushes the
 * deletions to the cloud on the activity's executor and closes the screen. Local writes run on the
 * click thread. The cloud calls run later in the background task, which reads the activity's
 * historyRecord and unusedList fields, so those fields carry the state between the two phases.
 */
package com.elnovel.invoice.ui.invoice;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

import java.util.UUID;

public final class AddInvoiceSaveListener implements DialogInterface.OnClickListener {

	public final AddInvoiceActivity activity;

	public AddInvoiceSaveListener(AddInvoiceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// One device-clock timestamp is shared by every local deletion mark and the history
		// record, so all rows changed by this click carry the same time.
		long deleteTime = System.currentTimeMillis();
		activity.dbHelper.markDeleted(activity.invoiceId,activity.docType, deleteTime);
		// Reset first so that a payment list or history record left from an earlier run is never
		// sent by the background task.
		activity.unusedList.clear();
		activity.historyRecord = null;
		// docType 0 also deletes lines and payments and collects the payment ids for cloud
		// deletion; any other docType only writes a history entry, and only when getInvoiceLinkId
		// finds a link.
		if (activity.docType == 0) {
			activity.dbHelper.markLinesAndPaymentsDeleted(activity.invoiceId, deleteTime);
			// unusedList is replaced with this invoice's payment ids; on the other branch it stays
			// empty after the clear, so the background payment loop does nothing.
			activity.unusedList = activity.dbHelper.getPaymentIds(activity.invoiceId);
			String estimateLinkId = activity.dbHelper.getEstimateLinkId(activity.invoiceId);
			if (!TextUtils.isEmpty(estimateLinkId)) {
				String linkedId = UUID.randomUUID().toString();
				activity.historyRecord = new InvoiceRecord();
				activity.historyRecord.createAt = deleteTime;
				activity.historyRecord.type = 13;
				activity.historyRecord.id = linkedId;
				activity.historyRecord.linkId = estimateLinkId;
				activity.historyRecord.fatherId = activity.invoiceId;
				activity.historyRecord.syncAt = deleteTime;
				activity.dbHelper.insertHistory(activity.historyRecord, MyApplication.userId, 0);
			}
		} else {
			String invoiceLinkId = activity.dbHelper.getInvoiceLinkId(activity.invoiceId);
			if (!TextUtils.isEmpty(invoiceLinkId)) {
				String linkedId = UUID.randomUUID().toString();
				activity.historyRecord = new InvoiceRecord();
				activity.historyRecord.id = linkedId;
				activity.historyRecord.linkId = invoiceLinkId;
				activity.historyRecord.fatherId = activity.invoiceId;
				activity.historyRecord.createAt = deleteTime;
				activity.historyRecord.type = 11;
				activity.dbHelper.insertHistory(activity.historyRecord, MyApplication.userId, 0);
			}
		}
		activity.executor.execute(new Runnable() {
			@Override
			public void run() {
				// The cloud sync time comes from AppUtils.getNetworkTime, not the device clock
				// used for the local marks.
				long syncTime = AppUtils.getNetworkTime();
				// If the invoice delete or the history upload throws, the exception is only
				// printed and the sync marks after the failing call are skipped, so those rows
				// stay unsynced; the payment loop below still runs.
				try {
					CloudSync.deleteItem(activity.invoiceId, MyApplication.userId, syncTime);
					activity.dbHelper.markInvoiceSynced(activity.invoiceId, syncTime);
					if (activity.historyRecord != null) {
						String contentInfo = SyncHelper.historyToJson(activity.historyRecord);
						InvoiceTable historyTable = new InvoiceTable();
						historyTable.setUserID(MyApplication.userId);
						historyTable.setDataType("4");
						historyTable.setDataID(activity.historyRecord.id);
						historyTable.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
						historyTable.setContentInfo(contentInfo);
						CloudSync.saveTable(historyTable);
						activity.dbHelper.markHistorySynced(activity.historyRecord.id, syncTime);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Each payment gets its own try, so one failed deletion does not stop the rest.
				for (String id : activity.unusedList) {
					try {
						CloudSync.deleteItem(id, MyApplication.userId, syncTime);
						activity.dbHelper.markPaymentSynced(id, syncTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		// The result code is set before finish so that the caller receives it.
		activity.setResult(883);
		activity.finish();
	}
}
