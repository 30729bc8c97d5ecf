/*
 * Background job that pushes a saved client to the cloud and uploads its new avatar. It stamps the
 * client with network time, serialises it to JSON inside an InvoiceTable row and saves it, marking
 * the local row synced only when the save does not throw. Then, if the tab's new avatar id differs
 * from the saved one, it records the cropped image path on the tab and starts an S3 upload through
 * TransferUtility. The avatar step runs whether or not the row save succeeded.
 */
package app.drabeza;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.client.AddClientActivityTab;

import java.io.File;
import java.util.Objects;

import cloud.CloudSync;
import transfer.UploadListener;
import app.invoice.SyncHelper;
import model.ClientInfo;
import app.util.AppUtils;

public final class UploadImageRunnable implements Runnable {

    public final AddClientActivityTab tab;
    public final ClientInfo data;

    public UploadImageRunnable(AddClientActivityTab tab, ClientInfo data) {
        this.tab = tab;
        this.data = data;
    }

    @Override
    public final void run() {

        AddClientActivityTab tab = this.tab;
        ClientInfo data = this.data;

        Objects.requireNonNull(tab);
        // The same timestamp t goes into syncAt, the row's ISO GMT sync time and markClientSynced,
        // so the local and cloud records carry one time.
        long t = AppUtils.getNetworkTime();
        data.syncAt = t;

        String iStr = SyncHelper.clientToJson(data);
        InvoiceTable itb = new InvoiceTable();
        itb.setDataID(data.id);
        itb.setContentInfo(iStr);
        itb.setUserID(MyApplication.userId);
        itb.setSyncAt(AppUtils.formatIsoDateGmt(t));
        itb.setDataType("3");

        try {
            CloudSync.saveTable(itb);
            // Reached only if saveTable returned normally; an exception leaves the local row
            // unmarked.
            tab.clientDb.markClientSynced(data.id, t);

        } catch (Exception e) {

            // Failed to sync to the cloud because of some exception
            e.printStackTrace();
        }

        // Handle avatar photo logic
        String photoId = tab.newAvatarId;

        if (photoId != null && !photoId.equals(tab.savedAvatarId)) {

            StringBuilder sb = new StringBuilder();
            sb.append(tab.appDataDir);
            sb.append("/Image/crop/");
            tab.croppedAvatarPath = app.outline.TextAndExportUtils.appendBoth(sb, tab.newAvatarId, ".jpg");

            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .context(tab)
                            .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                            .s3Client(CloudSync.getS3Client(tab))
                            .build();

            // Initialises the SDK's network-loss handler, which TransferUtility relies on to pause
            // and resume transfers when connectivity changes.
            TransferNetworkLossHandler.getInstance(tab);

            String path = tab.croppedAvatarPath;
            // The object key is the avatar id plus ".jpg", the same name as the local cropped
            // file.
            String key = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), tab.newAvatarId, ".jpg");
            File f = new File(path);

            if (f.exists()) {

                // Only upload if the cropped image exists
                TransferObserver uploadObserver =
                        transferUtility.upload(
                                "invoicerpro-imagestorage",
                                key,
                                f);


                uploadObserver.setTransferListener(new UploadListener());
            }
        }

    }
}
