/*
 * Once an image download reports completion, decodes the saved file, scales it to a height of 48
 * dp at the screen's density, stores the result as the style tab's signature bitmap and signals
 * the tab's handler with message 0. If the file fails to decode, nothing is stored or signalled.
 */
package app.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import download.ImageDownloader;
import app.util.AppUtils;
import com.elnovel.invoice.ui_tab.settings.InvoiceStyleActivityTab;

import java.io.File;

public final class BitmapScaleCallback implements ImageDownloader.ImageLoadCallback {
    public final InvoiceStyleActivityTab tab;
    public final File imageFile;

    public BitmapScaleCallback(InvoiceStyleActivityTab tab, File imageFile) {
        this.tab = tab;
        this.imageFile = imageFile;
    }

    @Override
    public final void onLoaded() {
        Bitmap bitmap = BitmapFactory.decodeFile(this.imageFile.getPath());
        if (bitmap != null) {
            // scale the image to a height of 48dp
            float scale = (float) AppUtils.dpToPx(this.tab, 48.0F) / (float) bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            this.tab.signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            this.tab.handler.sendEmptyMessage(0);
        }

    }
}
