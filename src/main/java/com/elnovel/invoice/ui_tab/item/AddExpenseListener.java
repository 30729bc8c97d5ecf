/*
 * Saves a new expense when its view is clicked. The handler copies the form values held on the
 * owning NewExpenseActivityTab into a fresh InvoiceItem, stores it locally, then closes the screen
 * without waiting for a background task on the tab's executor. That task sends the item as JSON
 * inside an InvoiceTable and records the sync time locally only after the save succeeds. It then
 * queues uploads of the attachment image and its thumbnail to S3. The task reads the tab's
 * attachment and path fields after finish(), so their values at that time decide what is uploaded.
 */
package com.elnovel.invoice.ui_tab.item;

import android.view.View;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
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
import android.app.Activity;

public final class AddExpenseListener implements View.OnClickListener {
    public final NewExpenseActivityTab tab;

    public AddExpenseListener(NewExpenseActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(View view) {
        // One timestamp serves as both editAt and createAt, so a new item starts with equal
        // creation and edit times.
        long nowMillis = System.currentTimeMillis();
        final InvoiceItem item = new InvoiceItem();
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
        // The random UUID is the item id locally and the DataID of the cloud row, linking the two
        // copies; it is held in a final local so the Runnable can read it.
        final String dataId = UUID.randomUUID().toString();
        item.id = dataId;
        item.createAt = nowMillis;
        item.attribute0 = this.tab.attribute0;
        item.attribute1 = this.tab.attribute1;
        item.attribute2 = this.tab.attribute2;
        item.attribute3 = this.tab.attribute3;
        item.attribute4 = this.tab.attribute4;
        // The local insert runs synchronously before the cloud task is queued, so the item stays
        // on the device even if the cloud save below fails.
        this.tab.dataManager.insertItem(item, MyApplication.userId, 0);
        this.tab.executor.execute(new Runnable() {
            @Override
            public final void run() {
                // Network time stamps the sync, and the same value goes to the cloud row as an ISO
                // GMT string and to the local sync time, so both sides agree.
                long nowGMTDate = AppUtils.getNetworkTime();
                String data = SyncHelper.itemToJson(item);
                InvoiceTable table = new InvoiceTable();
                table.setDataID(dataId);
                table.setContentInfo(data);
                table.setDataType("2");
                table.setSyncAt(AppUtils.formatIsoDateGmt(nowGMTDate));
                table.setUserID(MyApplication.userId);
                try {
                    // If saveTable throws, the catch below skips both the local sync-time update
                    // and the attachment uploads.
                    CloudSync.saveTable(table);
                    AddExpenseListener.this.tab.dataManager.updateItemSyncTime(dataId, nowGMTDate);

                    // Uploads happen only when an attachment name is set; the name is the base of
                    // both S3 keys, e.g. "abc" gives "abc.jpg" and "abc_s.jpg".
                    if (tab.attachmentName != null) {
                        final TransferUtility transferUtility = TransferUtility.builder().context(tab)
                                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration()).s3Client(CloudSync
                                        .getS3Client(tab)).build();
                        TransferNetworkLossHandler.getInstance(tab);

                        String attachmentImagePath = AddExpenseListener.this.tab.imagePath;
                        String attachName = AddExpenseListener.this.tab.attachmentName;
                        String key = attachName + ".jpg";
                        File file = new File(attachmentImagePath);
                        // Each upload is skipped when its file is absent, so a missing full image
                        // does not stop the thumbnail upload.
                        if (file.exists()) {
                            transferUtility.upload("YOUR_S3_BUCKET_NAME", key, file).setTransferListener(new
                                    UploadListener());
                        }

                        String attachmentThumbImagePath = tab.thumbnailPath;
                        String key1 = AddExpenseListener.this.tab.attachmentName + "_s.jpg";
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
        // The screen closes right after the task is queued; the caller gets only RESULT_OK, with
        // no data.
        this.tab.saveDialog.dismiss();
        this.tab.setResult(Activity.RESULT_OK);
        this.tab.finish();

    }
}
