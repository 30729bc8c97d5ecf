/*
 * Callback run when an image download finishes. It decodes the file at the given path into the
 * style screen's logo bitmap and sends message 0 to the preview handler to redraw. A file that
 * fails to decode leaves logoBitmap null, and the message is still sent.
 */
package app.settings.listeners;

import android.graphics.BitmapFactory;

import com.elnovel.invoice.ui.settings.InvoiceStyleActivity;

import download.ImageDownloader.ImageLoadCallback;

public final class LogoLoadCallback implements ImageLoadCallback {

    public final InvoiceStyleActivity activity;

    public final String path;

    public LogoLoadCallback(InvoiceStyleActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void onLoaded() {
        activity.logoBitmap = BitmapFactory.decodeFile(path);
        activity.previewHandler.sendEmptyMessage(0);
    }
}
