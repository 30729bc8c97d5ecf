/*
 * Runs when a client photo download reports completion. It decodes the saved file and puts the
 * bitmap into ClientDetailFragment's avatar view; a file BitmapFactory cannot decode yields null,
 * which clears the image.
 */
package app.drabeza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import download.ImageDownloader;

/**
 * Class to handle file ready event of a client image
 */
public final class AvatarBitmapCallback implements ImageDownloader.ImageLoadCallback {

    public final ClientDetailFragment fragment;
    public final File file;

    public AvatarBitmapCallback(ClientDetailFragment fragment, File file) {
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public final void onLoaded() {

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        fragment.avatar.setImageBitmap(bitmap);
    }
}
