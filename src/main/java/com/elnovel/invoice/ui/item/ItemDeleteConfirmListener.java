/*
 * Marks the item deleted in the local database with the current time, then deletes it in the cloud
 * on the executor and stores the network time as its sync time. The activity finishes with
 * RESULT_OK without waiting for the cloud call. A failed cloud delete is only printed, and the
 * local row keeps its delete mark.
 */
package com.elnovel.invoice.ui.item;

import android.app.Activity;
import android.content.DialogInterface;

import com.elnovel.invoice.MyApplication;
import cloud.CloudSync;
import app.util.AppUtils;

public final class ItemDeleteConfirmListener implements DialogInterface.OnClickListener {
	public final NewItemActivity activity;
	
	public ItemDeleteConfirmListener(NewItemActivity newItemActivity) {
		activity = newItemActivity;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		final long timeMillis = System.currentTimeMillis();
		activity.dbHelper.markItemDeleted(activity.itemId, timeMillis);
		activity.executor.execute(new Runnable() {
			@Override
			public void run() {
				long networkTime = AppUtils.getNetworkTime();
				try {
					CloudSync.deleteItem(activity.itemId, MyApplication.userId, networkTime);
					activity.dbHelper.updateItemSyncTime(activity.itemId, networkTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
