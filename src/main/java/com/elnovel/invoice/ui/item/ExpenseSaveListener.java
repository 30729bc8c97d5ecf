/*
 * Builds a new expense from the values the expense screen holds, inserts it into the local
 * database on the click thread, and then syncs it on the activity's executor. The background task
 * turns the item into JSON, saves it as a cloud table row, and stores the network time as the
 * local sync time. When an attachment name is set, it then queues uploads of the cropped image and
 * its thumbnail to S3.
 */
package com.elnovel.invoice.ui.item;

import android.app.Activity;
import android.view.View;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import app.invoice.SyncHelper;
import model.InvoiceItem;
import cloud.CloudSync;
import transfer.UploadListener;
import app.util.AppUtils;

import java.io.File;
import java.util.UUID;

public final class ExpenseSaveListener implements View.OnClickListener {
	public final NewExpenseActivity activity;
	
	public ExpenseSaveListener(NewExpenseActivity newExpenseActivity) {
		activity = newExpenseActivity;
	}
	
	/**
	 * Each click generates a new random id, so every call inserts a new record rather than
	 * updating one. createAt and editAt share the same click timestamp.
	 */
	public void onClick(View v) {
		final long timeMillis = System.currentTimeMillis();
		final InvoiceItem item = new InvoiceItem();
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
		item.id = UUID.randomUUID().toString();
		item.createAt = timeMillis;
		item.attribute0 = activity.attribute0;
		item.attribute1 = activity.attribute1;
		item.attribute2 = activity.attribute2;
		item.attribute3 = activity.attribute3;
		item.attribute4 = activity.attribute4;
		activity.itemDao.insertItem(item, MyApplication.userId, 0);

		final String id = item.id;
		activity.executor.execute(new Runnable() {
			@Override
			public void run() {
				// The sync time comes from AppUtils.getNetworkTime, not the device clock. The same
				// value goes to the cloud row, formatted as an ISO GMT string, and to the local
				// row as raw milliseconds, so the two copies agree.
				long networkTime = AppUtils.getNetworkTime();
				String contentInfo = SyncHelper.itemToJson(item);
				InvoiceTable invoiceTable = new InvoiceTable();
				invoiceTable.setDataID(id);
				invoiceTable.setContentInfo(contentInfo);
				invoiceTable.setDataType("2");
				invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(networkTime));
				invoiceTable.setUserID(MyApplication.userId);
				try {
					CloudSync.saveTable(invoiceTable);
					// Reached only if saveTable returns without throwing. Any exception skips this
					// line and the uploads, and is only logged.
					activity.itemDao.updateItemSyncTime(id, networkTime);
					if (activity.attachmentName != null) {
						TransferUtility transferUtility = TransferUtility.builder()
								.context(activity)
								.awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
								.s3Client(CloudSync.getS3Client(activity))
								.build();
						TransferNetworkLossHandler.getInstance(activity);
						String cropPath = activity.cropPath;
						// Object keys are the attachment name plus ".jpg" for the cropped image
						// and plus "_s.jpg" for the thumbnail: name "abc" gives abc.jpg and
						// abc_s.jpg. Each file is uploaded only if it exists, so a missing
						// thumbnail does not stop the full image.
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
		// These calls run right after the task is queued, so the screen closes without waiting for
		// the cloud save or the uploads.
		activity.saveDialog.dismiss();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
