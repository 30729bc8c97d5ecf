/*
 * Builds one cloud record for an expense item and, once the record is saved, stores the sync time
 * locally and starts uploading the item's image and thumbnail. It reads the network time once and
 * uses that value for both the record's sync timestamp and the local sync time, so the two match.
 * The record ID comes from the tab's itemId, not from the item. Any exception is printed and
 * swallowed, so the caller gets no failure signal.
 */
package app.expense;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.item.NewExpenseActivityTab;

import java.io.File;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceItem;
import transfer.UploadListener;
import app.util.AppUtils;

public final class ExpenseSyncTask implements Runnable {
    public final NewExpenseActivityTab tab;
    public final InvoiceItem item;

    public ExpenseSyncTask(NewExpenseActivityTab tab, InvoiceItem item) {
        this.tab = tab;
        this.item = item;
    }

    @Override
    public void run() {
        long now = AppUtils.getNetworkTime();
        String content = SyncHelper.itemToJson(item);

        InvoiceTable invoiceTable = new InvoiceTable();
        invoiceTable.setDataID(tab.itemId);
        invoiceTable.setContentInfo(content);
        // The same type code "2" is set by the item and time upload tasks, so all three write
        // records of one kind.
        invoiceTable.setDataType("2");
        invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(now));
        invoiceTable.setUserID(MyApplication.userId);

        try {
            CloudSync.saveTable(invoiceTable);
            // Reached only if saveTable returned; if it throws, the local synced mark and both
            // image uploads are skipped.
            tab.dataManager.updateItemSyncTime(tab.itemId, now);

            // Only a null name skips the uploads; an empty name still goes on and uploads objects
            // named ".jpg" and "_s.jpg" if the files exist.
            if (tab.attachmentName != null) {
                TransferUtility transferUtility = TransferUtility.builder()
                        .context(tab)
                        .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                        .s3Client(CloudSync.getS3Client(tab))
                        .build();

                // Sets up the SDK's network-loss handler for this context, which lets transfers
                // pause and resume when connectivity changes.
                TransferNetworkLossHandler.getInstance(tab);

                String filePath = tab.imagePath;
                String fileName = tab.attachmentName + ".jpg";
                // A null imagePath makes the File constructor throw NullPointerException, which
                // the catch below swallows, so the thumbnail is then never tried.
                File file = new File(filePath);
                if (file.exists()) {
                    // upload returns at once and the transfer runs in the background, so run ends
                    // before either file has finished.
                    TransferObserver observer = transferUtility.upload("invoicerpro-imagestorage", fileName, file);
                    observer.setTransferListener(new UploadListener());
                }
                String thumbPath = tab.thumbnailPath;
                String thumbName = tab.attachmentName + "_s.jpg";
                File thumb = new File(thumbPath);
                if (thumb.exists()) {
                    TransferObserver observer = transferUtility.upload("invoicerpro-imagestorage", thumbName, thumb);
                    observer.setTransferListener(new UploadListener());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
