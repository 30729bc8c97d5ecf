package app.invoice.actions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import java.io.File;

import download.ImageDownloader;
import app.util.AppUtils;

// Scales the loaded image to a fixed height and redraws the PDF
public final class LogoScaleTask implements ImageDownloader.ImageLoadCallback {
    public final File imageFile;
    public final InvoiceDetailFragment invoice;

    public LogoScaleTask(final InvoiceDetailFragment invoice, final File imageFile) {
        this.invoice = invoice;
        this.imageFile = imageFile;
    }

    @Override
    public final void onLoaded() {
        Bitmap bp = BitmapFactory.decodeFile(this.imageFile.getPath());

        // A file that fails to decode leaves signatureBitmap and the PDF unchanged.
        if (bp == null) return;

        // Scale the Bitmap.
        int maxHeight = AppUtils.dpToPx(this.invoice.context, 48.0F);
        // Keeps the aspect ratio. At 2x density 48dp is 96px, so a 400x200 image scales by 0.48 to
        // 192x96.
        float scale = (float) maxHeight / bp.getHeight();
        // Create matrix for the scaling.
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The scaled copy replaces signatureBitmap before the redraw below reads it.
        this.invoice.signatureBitmap = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix, true);

        // Regenerate the PDF if one exists
        if (!TextUtils.isEmpty(this.invoice.pdfPath)) {
            this.invoice.generatePdf(this.invoice.invoiceTitle);
        }
    }
}
