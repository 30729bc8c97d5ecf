/*
 * Creates a new time entry from the time screen under a fresh random id and inserts it locally.
 * Then, on the executor, it turns the entry into JSON, saves it as a cloud table row, and records
 * the network time as the local sync time. Unlike the edit and delete listeners, it recalculates
 * no linked totals. The activity closes with RESULT_OK and save_new set to true.
 */
package com.elnovel.invoice.ui.item;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;
import app.invoice.SyncHelper;
import model.InvoiceItem;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.UUID;

public final class TimeSaveNewListener implements View.OnClickListener {
	public final NewTimeActivity activity;
	
	public TimeSaveNewListener(NewTimeActivity newTimeActivity) {
		activity = newTimeActivity;
	}
	
	public void onClick(View v) {
		final long timeMillis = System.currentTimeMillis();
		final InvoiceItem item = new InvoiceItem();
		item.clientId = activity.clientId;
		item.date0 = activity.startDate;
		item.date1 = activity.endDate;
		item.description = activity.description;
		item.timeIsAllDay = activity.isAllDay;
		item.type = 2;
		// quantity holds the duration. The unit label is days when isAllDay is 1 and hours for
		// any other value.
		item.quantity = activity.durationDays;
		if (item.timeIsAllDay==1) {
			item.unitType = activity.getResources().getString(R.string.day_type);
		} else {
			item.unitType = activity.getResources().getString(R.string.hour_type);
		}
		// The new id is also written back to activity.itemId, so the activity refers to the
		// inserted entry after this call. createAt and editAt both take the click time.
		activity.itemId = UUID.randomUUID().toString();
		item.id = activity.itemId;
		item.createAt = timeMillis;
		item.editAt = timeMillis;
		item.attribute0 = activity.attribute0;
		item.attribute1 = activity.attribute1;
		item.attribute2 = activity.attribute2;
		item.attribute3 = activity.attribute3;
		item.attribute4 = activity.attribute4;
		item.attachment = activity.attachmentName;
		activity.database.insertItem(item, MyApplication.userId, 0);
		
		final String id = item.id;
		activity.executor.execute(new Runnable() {
			@Override
			public void run() {
				long networkTime = AppUtils.getNetworkTime();
				// The JSON is built from the same item object that was inserted locally. The row's
				// sync time is the network time formatted as an ISO GMT string.
				String contentInfo = SyncHelper.itemToJson(item);
				InvoiceTable invoiceTable = new InvoiceTable();
				invoiceTable.setUserID(MyApplication.userId);
				invoiceTable.setDataID(id);
				invoiceTable.setContentInfo(contentInfo);
				invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(networkTime));
				invoiceTable.setDataType("2");
				try {
					CloudSync.saveTable(invoiceTable);
					// Reached only when saveTable does not throw; failures are only logged.
					activity.database.updateItemSyncTime(id, networkTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		activity.saveDialog.dismiss();
		Intent intent = new Intent();
		intent.putExtra("save_new", true);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
