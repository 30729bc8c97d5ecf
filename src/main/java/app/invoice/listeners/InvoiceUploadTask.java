/*
 * Saves one invoice item to the cloud table and, when the screen has an attachment, uploads its
 * photo and thumbnail to S3. run turns the item into JSON, stamps the row with network time and
 * saves it. It then writes that same time as the item's local sync time before starting the
 * uploads. Any exception is printed and swallowed, and nothing is retried.
 */
package app.invoice.listeners;

import android.text.TextUtils;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.item.NewTimeActivity;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceItem;
import transfer.UploadListener;
import app.util.AppUtils;

import java.io.File;

public final class InvoiceUploadTask implements Runnable {

    public final NewTimeActivity activity;

    public final InvoiceItem invoiceData;

    @Override
    public final void run() {
        long dataSyncTime;
        String jsonContent;
        InvoiceTable invoiceTable;
        // The same timestamp goes into the row's syncAt and into the local sync time, which keeps
        // the two equal.
        dataSyncTime = AppUtils.getNetworkTime();
        jsonContent = SyncHelper.itemToJson(invoiceData);
        invoiceTable = new InvoiceTable();
        invoiceTable.setUserID(MyApplication.userId);
        invoiceTable.setDataID(invoiceData.id);
        invoiceTable.setContentInfo(jsonContent);
        invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(dataSyncTime));
        invoiceTable.setDataType("2");
        try {
            CloudSync.saveTable(invoiceTable);
            // Reached only when saveTable didn't throw, so a failed save never marks the item
            // synced locally.
            activity.database.updateItemSyncTime(invoiceData.id, dataSyncTime);
            if (!TextUtils.isEmpty(activity.attachmentName)) {
                TransferUtility transferUtility = TransferUtility.builder()
                        .context(activity)
                        .awsConfiguration(AWSMobileClient.getInstance()
                                .getConfiguration())
                        .s3Client(CloudSync.getS3Client(activity))
                        .build();
                // Initialized before any upload so the transfer library can pause and resume
                // transfers when the network drops.
                TransferNetworkLossHandler.getInstance(activity);
                String mainImagePath = activity.photoFilePath;
                // For attachment "abc" the keys are "abc.jpg" for the photo and "abc_s.jpg" for
                // the thumbnail.
                String mainImageName = activity.attachmentName + ".jpg";
                File mainImageFile = new File(mainImagePath);
                // A missing file is skipped; a null path instead makes the File constructor throw,
                // which lands in the catch below.
                if (mainImageFile.exists()) {
                    TransferObserver mainImageObserver = transferUtility.upload(
                            "invoicerpro-imagestorage",
                            mainImageName,
                            mainImageFile);
                    // upload returns at once and the listener gets progress, so run may finish
                    // before any bytes are sent.
                    mainImageObserver.setTransferListener(new UploadListener());
                }
                String thumbnailImagePath = activity.thumbFilePath;
                String thumbnailImageName = activity.attachmentName + "_s.jpg";
                File thumbnailImageFile = new File(thumbnailImagePath);
                if (thumbnailImageFile.exists()) {
                    TransferObserver thumbnailImageObserver = transferUtility.upload(
                            "invoicerpro-imagestorage",
                            thumbnailImageName,
                            thumbnailImageFile);
                    thumbnailImageObserver.setTransferListener(new UploadListener());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InvoiceUploadTask(NewTimeActivity activity, InvoiceItem invoiceData) {
        this.activity = activity;
        this.invoiceData = invoiceData;
    }
}
