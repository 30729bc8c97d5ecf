/*
 * Each public constructor wraps one detail screen in a Consumer that stores the scaled bitmap in
 * that screen's signatureBitmap field, then rebuilds the PDF only when pdfPath is non-null and
 * non-empty. The private constructor keeps the context, the file and that consumer. onLoaded does
 * the shared part (decode, scale, hand over), so each screen's own steps stay inside its lambda.
 */
package estimate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui_tab.estimate.EstimateDetailsActivityTab;

import app.util.AppUtils;
import download.ImageDownloader;

import java.io.File;
import java.util.function.Consumer;

/**
 * The signature image has been downloaded into file: it is scaled to 48dp high (aspect kept),
 * handed to the screen, and a PDF already shown is built again. A file that cannot be decoded
 * changes nothing.
 */
public final class SignatureDownloadListener implements ImageDownloader.ImageLoadCallback {
    /**
     * Used only to turn the 48dp target height into pixels.
     */
    public final Context context;
    public final File file;
    public final Consumer<Bitmap> target;

    public SignatureDownloadListener(EstimateDetailsActivityTab tab, File file) {
        this(tab, file, bitmap -> {
            tab.signatureBitmap = bitmap;
            // An empty or null path means no PDF is shown yet, so the bitmap is only stored and
            // used by the next build.
            if (tab.pdfPath != null && !tab.pdfPath.isEmpty()) tab.renderPdf();
        });
    }

    public SignatureDownloadListener(EstimateDetailFragment fragment, File file) {
        // The fragment passes its stored context, while the activities pass themselves.
        this(fragment.context, file, bitmap -> {
            fragment.signatureBitmap = bitmap;
            if (fragment.pdfPath != null && !fragment.pdfPath.isEmpty()) fragment.renderPdf();
        });
    }

    public SignatureDownloadListener(EstimateDetailsActivity activity, File file) {
        this(activity, file, bitmap -> {
            activity.signatureBitmap = bitmap;
            if (activity.pdfPath != null && !activity.pdfPath.isEmpty()) activity.renderPdf();
        });
    }

    public SignatureDownloadListener(InvoiceDetailActivity activity, File file) {
        this(activity, file, bitmap -> {
            activity.signatureBitmap = bitmap;
            if (activity.pdfPath != null && !activity.pdfPath.isEmpty()) activity.generatePdf(activity.documentTitle);
        });
    }

    private SignatureDownloadListener(Context context, File file, Consumer<Bitmap> target) {
        this.context = context;
        this.file = file;
        this.target = target;
    }

    @Override
    public void onLoaded() {
        // decodeFile returns null for a missing or unreadable file; the early return then leaves
        // the screen's current signature as it is.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return;
        }
        // The cast makes this a float division. Example: if 48dp is 144 px and the image is 600 px
        // high, scale is 0.24, so a 1000 by 600 image becomes 240 by 144.
        float scale = (float) AppUtils.dpToPx(context, 48.0F) / bitmap.getHeight();
        Matrix matrix = new Matrix();
        // The same factor on both axes keeps the aspect ratio.
        matrix.postScale(scale, scale);
        // The filter flag set to true smooths the scaled pixels; the new bitmap, not the decoded
        // one, goes to the screen.
        target.accept(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }
}
