/*
 * Decodes the downloaded file and sets it on the client screen's avatarImage. If decoding fails,
 * decodeFile returns null and the view is cleared.
 */
package listener;

import android.graphics.BitmapFactory;

import com.elnovel.invoice.ui.client.ClientDetailActivity;

import java.io.File;

import download.ImageDownloader;

/**
 * Shows the client's avatar once its file has been downloaded into file.
 */
public final class AvatarDownloadListener implements ImageDownloader.ImageLoadCallback {
    public final ClientDetailActivity activity;
    public final File file;

    public AvatarDownloadListener(ClientDetailActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onLoaded() {
        activity.avatarImage.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
    }
}
