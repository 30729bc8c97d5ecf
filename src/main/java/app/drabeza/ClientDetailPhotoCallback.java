/*
 * Download callback for the client detail activity. On completion it decodes the downloaded file
 * from its path and shows the bitmap in the activity's avatar view; a null decode result clears
 * it.
 */
package app.drabeza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elnovel.invoice.ui_tab.client.ClientDetailActivityTab;

import java.io.File;

import download.ImageDownloader;

public final class ClientDetailPhotoCallback implements ImageDownloader.ImageLoadCallback {
    public final ClientDetailActivityTab activity;
    public final File file;

    public ClientDetailPhotoCallback(ClientDetailActivityTab activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onLoaded() {

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        activity.avatar.setImageBitmap(bitmap);
    }
}
