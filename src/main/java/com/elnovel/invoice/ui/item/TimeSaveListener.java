/*
 * Saves edits to an existing time entry. It rebuilds the entry from the time screen under the
 * activity's id and original creation time, updates the local row, and recalculates the linked
 * parent and estimate totals when their ids are set. It then sends the update to the cloud on the
 * executor and stores the network time as the sync time on success.
 */
package com.elnovel.invoice.ui.item;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.elnovel.invoicepro.a.R;
import model.InvoiceItem;
import cloud.CloudSync;
import app.util.AppUtils;

public final class TimeSaveListener implements View.OnClickListener {
	public final NewTimeActivity activity;
	
	public TimeSaveListener(NewTimeActivity newTimeActivity) {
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
		item.quantity = activity.durationDays;
		item.createAt = activity.createdAt;
		// Only isAllDay equal to 1 picks the day label, and any other value gets the hour label.
		// quantity holds durationDays either way.
		if (item.timeIsAllDay==1) {
			item.unitType = activity.getResources().getString(R.string.day_type);
		} else {
			item.unitType = activity.getResources().getString(R.string.hour_type);
		}
		item.id = activity.itemId;
		item.editAt = timeMillis;
		item.attribute0 = activity.attribute0;
		item.attribute1 = activity.attribute1;
		item.attribute2 = activity.attribute2;
		item.attribute3 = activity.attribute3;
		item.attribute4 = activity.attribute4;
		item.attachment = activity.attachmentName;
		activity.database.updateTimeEntry(item);
		if (!TextUtils.isEmpty(activity.fatherId)) {
			NewTimeActivity.recalculateTotals(activity, activity.fatherId);
		}
		if (!TextUtils.isEmpty(activity.linkEstimate)) {
			NewTimeActivity.recalculateTotals(activity, activity.linkEstimate);
		}
		activity.executor.execute(new Runnable() {
			@Override
			public void run() {
				long networkTime = AppUtils.getNetworkTime();
				try {
					CloudSync.updateItem(item, networkTime);
					activity.database.updateItemSyncTime(item.id, networkTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// save_new is false here, while the insert and delete listeners for time entries return
		// true.
		activity.saveDialog.dismiss();
		Intent intent = new Intent();
		intent.putExtra("save_new", false);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
