/*
 * Writes edits to an existing expense by rebuilding the item from the screen's values under the
 * activity's existing id, updating the local row, and then syncing on the executor. The background
 * task sends the item through CloudSync.updateItem, records the network time as the local sync
 * time, and queues uploads of the attachment image and thumbnail when an attachment name is set.
 */
package com.elnovel.invoice.ui.item;

import android.app.Activity;
import android.view.View;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import model.InvoiceItem;
import cloud.CloudSync;
import transfer.UploadListener;
import app.util.AppUtils;

import java.io.File;

public final class ExpenseUpdateListener implements View.OnClickListener {
	public final NewExpenseActivity activity;
	
	public ExpenseUpdateListener(NewExpenseActivity newExpenseActivity) {
		activity = newExpenseActivity;
	}
	
	public void onClick(View v) {
		final long timeMillis = System.currentTimeMillis();
		final InvoiceItem item = new InvoiceItem();
		item.id = activity.itemId;
		item.name = activity.itemName;
		item.date0 = activity.date;
		item.attachment = activity.attachmentName;
		item.categoryName = activity.categoryName;
		item.categoryId = activity.categoryId;
		item.categoryIcon = activity.categoryIcon;
		item.expenseAmount = activity.amount;
		item.expenseTax = activity.tax;
		item.description = activity.description;
		item.starred = activity.starred;
		item.editAt = timeMillis;
		item.type = 1;
		// createAt comes from the activity, so the original creation time survives the edit. Only
		// editAt takes the current clock.
		item.createAt = activity.createdAt;
		item.attribute0 = activity.attribute0;
		item.attribute1 = activity.attribute1;
		item.attribute2 = activity.attribute2;
		item.attribute3 = activity.attribute3;
		item.attribute4 = activity.attribute4;
		activity.itemDao.updateItem(item);
		
		activity.executor.execute(new Runnable() {
			@Override
			public void run() {
				long networkTime = AppUtils.getNetworkTime();
				try {

					// If updateItem throws, the sync-time update and the uploads are skipped, so
					// the local row keeps its older sync time. The exception is only printed.
					CloudSync.updateItem(item, networkTime);
					activity.itemDao.updateItemSyncTime(item.id, networkTime);
					// Uploads use the same bucket and key scheme as a new expense: name plus
					// ".jpg" and name plus "_s.jpg", each sent only when its file exists. They run
					// on every update while a name is set, whether or not the image changed.
					if (activity.attachmentName != null) {
						TransferUtility transferUtility = TransferUtility.builder()
								.context(activity)
								.awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
								.s3Client(CloudSync.getS3Client(activity))
								.build();
						TransferNetworkLossHandler.getInstance(activity);
						String cropPath = activity.cropPath;
						String name = activity.attachmentName + ".jpg";
						File file = new File(cropPath);
						if (file.exists()) {
							TransferObserver transferObserver = transferUtility.upload("invoicerpro-imagestorage",
									name, file);
							transferObserver.setTransferListener(new UploadListener());
						}
						cropPath = activity.cropThumbPath;
						name = activity.attachmentName + "_s.jpg";
						file = new File(cropPath);
						if (file.exists()) {
							TransferObserver transferObserver = transferUtility.upload("invoicerpro-imagestorage",
									name, file);
							transferObserver.setTransferListener(new UploadListener());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The screen closes as soon as the task is scheduled. RESULT_OK tells the caller only that
		// the local update is done.
		activity.saveDialog.dismiss();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
