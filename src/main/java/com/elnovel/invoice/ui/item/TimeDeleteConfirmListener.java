/*
 * Confirms deletion of a time entry. It marks the entry deleted locally, recalculates the totals
 * of its linked parent and estimate, and then deletes it in the cloud on the executor, storing the
 * network time as the sync time. The activity returns RESULT_OK with save_new set to true.
 */
package com.elnovel.invoice.ui.item;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import cloud.CloudSync;
import app.util.AppUtils;

public final class TimeDeleteConfirmListener implements DialogInterface.OnClickListener {
	public final NewTimeActivity activity;
	
	public TimeDeleteConfirmListener(NewTimeActivity newTimeActivity) {
		activity = newTimeActivity;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		final long timeMillis = System.currentTimeMillis();
		activity.database.markItemDeleted(activity.itemId, timeMillis);
		// This runs after the delete mark is written. fatherId and linkEstimate are handled
		// independently, and a null or empty id skips that recalculation.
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
					CloudSync.deleteItem(activity.itemId, MyApplication.userId, networkTime);
					activity.database.updateItemSyncTime(activity.itemId, networkTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Intent intent = new Intent();
		intent.putExtra("save_new", true);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
