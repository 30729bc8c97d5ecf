/*
 * When the image load reports completion, decodes the file at the stored path into the style tab's
 * logoBitmap and sends message 0 to its handler. A failed decode leaves logoBitmap null.
 */
package app.settings;

import android.graphics.BitmapFactory;

import download.ImageDownloader;
import com.elnovel.invoice.ui_tab.settings.InvoiceStyleActivityTab;

public final class ImageFileCallback implements ImageDownloader.ImageLoadCallback {
    public final InvoiceStyleActivityTab tab;
    public final String imagePath;

    public ImageFileCallback(InvoiceStyleActivityTab tab, String imagePath) {
        this.tab = tab;
        this.imagePath = imagePath;
    }

    @Override
    public final void onLoaded() {
        this.tab.logoBitmap = BitmapFactory.decodeFile(this.imagePath);
        this.tab.handler.sendEmptyMessage(0);
    }
}
