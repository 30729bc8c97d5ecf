package app.invoice.actions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import download.ImageDownloader.ImageLoadCallback;
import app.util.AppUtils;

import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;

import java.io.File;

/**
 * Handles image loading completion. Scales the loaded image to a height
 * of 48dp and stores it as {@code signatureBitmap}, then re-renders the
 * PDF if one has already been generated.
 */
public final class DetailImageLoadListener implements ImageLoadCallback {

    private final InvoiceDetailActivityTab tab;
    private final File file;

    public DetailImageLoadListener(InvoiceDetailActivityTab tab, File file) {
        this.tab = tab;
        this.file = file;
    }

    /**
     * Does nothing if the file cannot be decoded. Scaling keeps the aspect ratio. At 3x density
     * the target is 144 px, so a 200x400 image scales by 0.36 to 72x144.
     */
    @Override
    public void onLoaded() {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            int targetH = AppUtils.dpToPx(tab, 48.0F);
            float scale = (float) targetH / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            tab.signatureBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // An empty pdfPath means no PDF exists yet, so there is nothing to re-render.
            if (!TextUtils.isEmpty(tab.pdfPath))
                tab.renderPdf(tab.invoiceTitle);
        }
    }
}
