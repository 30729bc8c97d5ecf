/*
 * Callback run when the signature image is ready. It decodes the file, scales it to a fixed
 * on-screen height, stores the result as the style screen's signature bitmap and signals the
 * preview handler with message 0.
 */
package app.settings.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.elnovel.invoice.ui.settings.InvoiceStyleActivity;

import java.io.File;

import download.ImageDownloader.ImageLoadCallback;
import app.util.AppUtils;

public final class ScaledBitmapLoadCallback implements ImageLoadCallback {

    public final InvoiceStyleActivity activity;

    public final File file;

    public ScaledBitmapLoadCallback(InvoiceStyleActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onLoaded() {
        Bitmap srcBitmap = BitmapFactory.decodeFile(file.getPath());
        // A file that fails to decode leaves the previous signature in place and sends no redraw
        // message.
        if (srcBitmap != null) {
            // scale the signature to a height of 48dp
            float scale = (float) AppUtils.dpToPx(activity, 48.0F) / srcBitmap.getHeight();
            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();
            Matrix matrix = new Matrix();
            // Both axes use the same factor, so the aspect ratio is kept. For example, where 48dp
            // is 144px, a 400x200 source gives a factor of 0.72 and a 288x144 result.
            matrix.postScale(scale, scale);
            activity.signatureBitmap = Bitmap
                    .createBitmap(srcBitmap, 0, 0, width, height, matrix, true);
            activity.previewHandler.sendEmptyMessage(0);
        }
    }
}
