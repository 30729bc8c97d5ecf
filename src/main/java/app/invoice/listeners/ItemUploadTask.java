/*
 * Background job that sends a new or edited item to the cloud and then its images. The item is
 * turned into JSON inside an InvoiceTable record keyed by the item's own id, with data type "2"
 * and a GMT ISO syncAt from network time. After a successful save, that same time becomes the
 * local sync time. When the activity has a non-empty attachment name, the cropped image and
 * thumbnail go to S3. Exceptions are printed and swallowed.
 */
package app.invoice.listeners;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.item.NewItemActivity;

import java.io.File;

import app.invoice.SyncHelper;
import app.util.AppUtils;
import cloud.CloudSync;
import model.InvoiceItem;
import transfer.UploadListener;

public final class ItemUploadTask implements Runnable {

    public final NewItemActivity activity;
    public final InvoiceItem item;

    @Override
    public final void run() {
        final String jsonString = SyncHelper.itemToJson(item);
        InvoiceTable invoiceTable = new InvoiceTable();
        invoiceTable.setUserID(MyApplication.userId);
        invoiceTable.setDataType("2");
        invoiceTable.setContentInfo(jsonString);
        invoiceTable.setDataID(item.id);
        // Fetched once, before the save, so the cloud syncAt and the local sync time below are the
        // same value.
        long now = AppUtils.getNetworkTime();
        invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(now));

        try {
            CloudSync.saveTable(invoiceTable);
            // Reached only if saveTable did not throw, so a failed save leaves the local sync time
            // unchanged.
            activity.dbHelper.updateItemSyncTime(item.id, now);

            // TextUtils.isEmpty treats both null and an empty name as no attachment, so nothing is
            // uploaded in either case.
            if (!TextUtils.isEmpty(activity.attachmentName)) {
                Context context = activity;
                TransferUtility transferUtility =
                        TransferUtility.builder()
                                .context(context)
                                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                .s3Client(CloudSync.getS3Client(context))
                                .build();

                // Initialises the SDK's network-loss handler, which the transfer utility relies on
                // to pause and resume transfers when connectivity drops.
                TransferNetworkLossHandler.getInstance(context);

                String uploadFile = activity.cropImagePath;
                // The cropped image from cropImagePath is stored as "<name>.jpg"; the thumbnail
                // from cropThumbPath is stored as "<name>_s.jpg".
                String keyName = activity.attachmentName + ".jpg";
                File file = new File(uploadFile);
                // A missing file is skipped without error, so either image can upload without the
                // other.
                if (file.exists()) {
                    TransferObserver observer = transferUtility.upload(
                            "invoicerpro-imagestorage",
                            keyName, file
                    );
                    // The upload is asynchronous: the listener gets state and progress after run
                    // has returned.
                    UploadListener listener = new UploadListener();
                    observer.setTransferListener(listener);
                }

                uploadFile = activity.cropThumbPath;
                keyName = activity.attachmentName + "_s.jpg";
                file = new File(uploadFile);
                if (file.exists()) {
                    TransferObserver observer = transferUtility.upload(
                            "invoicerpro-imagestorage",
                            keyName, file
                    );
                    UploadListener listener = new UploadListener();
                    observer.setTransferListener(listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ItemUploadTask(NewItemActivity activity, InvoiceItem item) {
        this.activity = activity;
        this.item = item;
    }

}
