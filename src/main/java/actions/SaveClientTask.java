package actions;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.ui.client.AddClientActivity;

import android.text.TextUtils;

import app.invoice.SyncHelper;
import app.util.AppUtils;
import cloud.CloudSync;
import model.ClientInfo;
import transfer.UploadListener;

import java.io.File;

/**
 * After a client was saved locally: uploads it as a row of data type "3" and marks it synced; a
 * newly cropped avatar is then sent to the image bucket as <name>.jpg.
 */
public final class SaveClientTask implements Runnable {
    public final AddClientActivity activity;
    public final ClientInfo client;

    public SaveClientTask(AddClientActivity activity, ClientInfo client) {
        this.activity = activity;
        this.client = client;
    }

    @Override
    public void run() {
        long syncTime = AppUtils.getNetworkTime();
        try {
            CloudSync.saveRecord(client.id, "3", SyncHelper.clientToJson(client), syncTime);
            activity.clientRepository.markClientSynced(client.id, syncTime);
        } catch (Exception e) {
            // The row stays unsynced and goes up with the next sync; the avatar still uploads.
            e.printStackTrace();
        }
        // Only a photo cropped in this edit is uploaded; an unchanged avatar is already there.
        if (!TextUtils.isEmpty(activity.newAvatarName) && activity.newAvatarPath != null) {
            File file = new File(activity.newAvatarPath);
            if (file.exists()) {
                TransferUtility transferUtility = TransferUtility.builder()
                        .context(activity)
                        .s3Client(CloudSync.getS3Client(activity))
                        .build();
                transferUtility.upload(CloudSync.BUCKET, activity.newAvatarName + ".jpg", file)
                        .setTransferListener(new UploadListener());
            }
        }
    }
}
