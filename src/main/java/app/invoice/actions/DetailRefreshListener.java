package app.invoice.actions;

import download.ImageDownloader.ImageLoadCallback;

import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;

/**
 * Handles image loading completion requiring a PDF re-render:
 * regenerates the invoice PDF once one is shown.
 */
public final class DetailRefreshListener implements ImageLoadCallback {

    private final InvoiceDetailActivityTab tab;

    public DetailRefreshListener(InvoiceDetailActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void onLoaded() {
        estimate.PhotoDownloadListener.rebuildWhenShown(() -> tab.pdfPath, () -> tab.renderPdf(tab.invoiceTitle));
    }
}
