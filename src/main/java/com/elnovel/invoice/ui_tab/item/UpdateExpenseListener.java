/*
 * Saves changes to an existing expense when clicked. The handler rebuilds the InvoiceItem from the
 * owning NewExpenseActivityTab under the tab's existing itemId and createdAt, updates the local
 * row, and queues a cloud update on the tab's executor before closing with RESULT_OK. The
 * background task sets the local sync time only after CloudSync.updateItem succeeds. It then
 * uploads the attachment image and thumbnail to S3 under keys built from the attachment name, as
 * for a new expense.
 */
package com.elnovel.invoice.ui_tab.item;

import android.view.View;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import model.InvoiceItem;
import cloud.CloudSync;
import transfer.UploadListener;
import app.util.AppUtils;

import java.io.File;
import android.app.Activity;

public final class UpdateExpenseListener implements View.OnClickListener {
    public final NewExpenseActivityTab tab;

    public UpdateExpenseListener(NewExpenseActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(View view) {
        long nowMillis = System.currentTimeMillis();
        // A new InvoiceItem is filled from the tab rather than an existing one being changed, so
        // only the fields set below come from the form.
        final InvoiceItem item = new InvoiceItem();
        item.id = tab.itemId;
        item.name = this.tab.vendorName;
        item.date0 = this.tab.date;
        item.attachment = this.tab.attachmentName;
        item.categoryName = this.tab.categoryName;
        item.categoryId = this.tab.categoryId;
        item.categoryIcon = this.tab.categoryIcon;
        item.expenseAmount = this.tab.amount;
        item.expenseTax = this.tab.tax;
        item.description = this.tab.description;
        item.starred = this.tab.starred;
        item.editAt = nowMillis;
        item.type = 1;
        // The original creation time is kept while editAt moves to now, so only the edit time
        // reflects this save.
        item.createAt = this.tab.createdAt;
        item.attribute0 = this.tab.attribute0;
        item.attribute1 = this.tab.attribute1;
        item.attribute2 = this.tab.attribute2;
        item.attribute3 = this.tab.attribute3;
        item.attribute4 = this.tab.attribute4;
        // The local update runs synchronously first, so the device keeps the edit even if the
        // cloud update below fails.
        this.tab.dataManager.updateItem(item);
        this.tab.executor.execute(new Runnable() {
            @Override
            public final void run() {
                // One network-time value is used for the cloud update and the local sync time.
                long nowGMTDate = AppUtils.getNetworkTime();

                try {
                    // updateItem takes the item itself rather than a prepared InvoiceTable.
                    CloudSync.updateItem(item, nowGMTDate);
                    UpdateExpenseListener.this.tab.dataManager.updateItemSyncTime(item.id, nowGMTDate);

                    // A failure in updateItem jumps to the catch, so attachments are uploaded only
                    // after the cloud update succeeds.
                    if (tab.attachmentName != null) {
                        final TransferUtility transferUtility = TransferUtility.builder().context(tab)
                                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration()).s3Client(CloudSync
                                        .getS3Client(tab)).build();
                        TransferNetworkLossHandler.getInstance(tab);

                        String attachmentImagePath = UpdateExpenseListener.this.tab.imagePath;
                        String attachName = UpdateExpenseListener.this.tab.attachmentName;
                        String key = attachName + ".jpg";
                        File file = new File(attachmentImagePath);
                        // Each upload is skipped when its file is absent, so a missing image file
                        // does not stop the thumbnail upload.
                        if (file.exists()) {
                            transferUtility.upload("YOUR_S3_BUCKET_NAME", key, file).setTransferListener(new
                                    UploadListener());
                        }

                        String attachmentThumbImagePath = tab.thumbnailPath;
                        String key1 = UpdateExpenseListener.this.tab.attachmentName + "_s.jpg";
                        File thumbImageFile = new File(attachmentThumbImagePath);
                        if (thumbImageFile.exists()) {
                            transferUtility.upload("YOUR_S3_BUCKET_NAME", key1, thumbImageFile).setTransferListener(new
                                    UploadListener());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The screen closes without waiting for the cloud update or the uploads.
        this.tab.saveDialog.dismiss();
        this.tab.setResult(Activity.RESULT_OK);
        this.tab.finish();
    }
}
