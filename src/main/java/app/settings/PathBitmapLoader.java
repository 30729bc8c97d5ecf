package app.settings;

import android.graphics.BitmapFactory;

import download.ImageDownloader;

/**
 * After an image load, decodes the file at path into the host's logoBitmap and sends message 0 to
 * previewHandler; a failed decode sets logoBitmap to null.
 */
public final class PathBitmapLoader implements ImageDownloader.ImageLoadCallback {
    public final InvoiceDesignFragment host;
    public final String path;

    @Override
    public final void onLoaded() {
        host.logoBitmap = BitmapFactory.decodeFile(path);
        host.previewHandler.sendEmptyMessage(0);
    }

    public PathBitmapLoader(InvoiceDesignFragment host, String path) {
        this.host = host;
        this.path = path;
    }
}
