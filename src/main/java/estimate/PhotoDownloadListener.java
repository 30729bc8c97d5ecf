package estimate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui_tab.estimate.EstimateDetailsActivityTab;

import download.ImageDownloader;

import java.util.function.Supplier;

/**
 * The design photo (logo) has been downloaded: the PDF is built again so it carries the photo.
 */
public final class PhotoDownloadListener implements ImageDownloader.ImageLoadCallback {
    public final Runnable rebuild;
    public final Supplier<String> shownPdf;

    public PhotoDownloadListener(EstimateDetailsActivityTab tab) {
        this.shownPdf = () -> tab.pdfPath;
        this.rebuild = tab::renderPdf;
    }

    public PhotoDownloadListener(EstimateDetailFragment fragment) {
        this.shownPdf = () -> fragment.pdfPath;
        this.rebuild = fragment::renderPdf;
    }

    public PhotoDownloadListener(EstimateDetailsActivity activity) {
        this.shownPdf = () -> activity.pdfPath;
        this.rebuild = activity::renderPdf;
    }

    public PhotoDownloadListener(InvoiceDetailActivity activity) {
        this.shownPdf = () -> activity.pdfPath;
        this.rebuild = () -> activity.generatePdf(activity.documentTitle);
    }

    @Override
    public void onLoaded() {
        rebuildWhenShown(shownPdf, rebuild);
    }

    /**
     * Runs rebuild now when the screen shows a PDF, else once the PDF still being built is shown
     * (waited for up to 10 s): that build may have missed the image that just came.
     */
    public static void rebuildWhenShown(Supplier<String> shownPdf, Runnable rebuild) {
        if (!TextUtils.isEmpty(shownPdf.get())) {
            rebuild.run();
            return;
        }
        new Thread(() -> {
            try {
                for (int i = 0; i < 100 && TextUtils.isEmpty(shownPdf.get()); i++) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!TextUtils.isEmpty(shownPdf.get())) rebuild.run();
            });
        }).start();
    }
}
