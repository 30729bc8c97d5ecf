/*
 * Background job that saves a new expense to the cloud and then uploads its images. It turns the
 * item into JSON inside an InvoiceTable record with data type "2", the user id and a GMT ISO
 * syncAt taken from network time, then saves it. After the save, that same time is stored as the
 * item's local sync time. Only when the activity has an attachment name are the cropped image and
 * its thumbnail sent to S3. Exceptions are printed and swallowed.
 */
package app.invoice.listeners;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.item.NewExpenseActivity;

import java.io.File;

import app.invoice.SyncHelper;
import app.util.AppUtils;
import cloud.CloudSync;
import model.InvoiceItem;
import transfer.UploadListener;

public final class ExpenseUploadTask implements Runnable {

    public final NewExpenseActivity activity;
    public final InvoiceItem item;

    @Override
    public final void run() {
        // One timestamp feeds both the cloud syncAt and the local sync time, so the two match
        // exactly.
        long now = AppUtils.getNetworkTime();
        final String jsonString = SyncHelper.itemToJson(item);
        InvoiceTable invoiceTable = new InvoiceTable();
        // The record id comes from activity.itemId, the same value used for the local sync-time
        // update below.
        invoiceTable.setDataID(activity.itemId);
        invoiceTable.setContentInfo(jsonString);
        invoiceTable.setDataType("2");
        invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(now));
        invoiceTable.setUserID(MyApplication.userId);
        try {
            CloudSync.saveTable(invoiceTable);
            // Reached only if saveTable did not throw, so a failed cloud save leaves the local
            // sync time unchanged.
            activity.itemDao.updateItemSyncTime(
                    activity.itemId, now);
            if (activity.attachmentName != null) {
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

                String uploadFile = activity.cropPath;
                // The full image goes under "<attachmentName>.jpg" and the thumbnail under
                // "<attachmentName>_s.jpg" in the same bucket; for example, name abc gives abc.jpg
                // and abc_s.jpg.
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

                Log.e("expense pic", activity.cropPath + " \n" + activity.cropThumbPath);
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

    public ExpenseUploadTask(NewExpenseActivity activity, InvoiceItem item) {
        this.activity = activity;
        this.item = item;
    }

}
