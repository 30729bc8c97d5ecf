package download;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.io.File;

import cloud.CloudSync;

/**
 * Fetches an image the app keeps in the S3 bucket (photos, logos, signatures, attachments) into
 * a local folder, and tells the caller on the main thread once the file is there.
 */
public class ImageDownloader {

    /** Called when the downloaded file is complete. */
    public interface ImageLoadCallback {
        void onLoaded();
    }

    private final Context context;

    public ImageDownloader(Context context) {
        this.context = context;
    }

    /**
     * Downloads the object {@code key} of the image bucket to {@code dirPath/fileName} (a logo
     * kept as id.png locally is the object id.jpg). {@code callback} may be null.
     */
    public void download(String dirPath, String key, String fileName, final ImageLoadCallback callback) {
        File dir = new File(dirPath);
        dir.mkdirs();
        TransferUtility transferUtility = TransferUtility.builder().context(context)
                .s3Client(CloudSync.getS3Client(context)).build();
        // The transfer deletes its file first: over a kept image it writes beside it and replaces
        // it only when complete (an offline or half-done download leaves the kept image in place).
        // The listener is registered before the transfer starts, so its completion is not missed.
        final File file = new File(dir, fileName);
        final File part = file.exists() ? new File(dir, fileName + ".part") : file;
        transferUtility.download(CloudSync.BUCKET, key, part, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED && (part == file || part.renameTo(file)) && callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e("download", key + " failed", ex);
                part.delete();
            }
        });
    }
}
