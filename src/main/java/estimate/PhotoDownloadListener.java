package estimate;

import android.text.TextUtils;

import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui_tab.estimate.EstimateDetailsActivityTab;

import download.ImageDownloader;

/**
 * The design photo (logo) has been downloaded: a PDF already shown is built again so it carries
 * the photo.
 */
public final class PhotoDownloadListener implements ImageDownloader.ImageLoadCallback {
    public final Runnable rebuild;

    public PhotoDownloadListener(EstimateDetailsActivityTab tab) {
        this.rebuild = () -> {
            if (!TextUtils.isEmpty(tab.pdfPath)) tab.renderPdf();
        };
    }

    public PhotoDownloadListener(EstimateDetailFragment fragment) {
        this.rebuild = () -> {
            if (!TextUtils.isEmpty(fragment.pdfPath)) fragment.renderPdf();
        };
    }

    public PhotoDownloadListener(EstimateDetailsActivity activity) {
        this.rebuild = () -> {
            if (!TextUtils.isEmpty(activity.pdfPath)) activity.renderPdf();
        };
    }

    public PhotoDownloadListener(InvoiceDetailActivity activity) {
        this.rebuild = () -> {
            if (!TextUtils.isEmpty(activity.pdfPath)) activity.generatePdf(activity.documentTitle);
        };
    }

    @Override
    public void onLoaded() {
        rebuild.run();
    }
}
