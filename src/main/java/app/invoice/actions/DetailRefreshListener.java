package app.invoice.actions;

import android.text.TextUtils;

import download.ImageDownloader.ImageLoadCallback;

import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;

/**
 * Handles image loading completion requiring a PDF re-render:
 * regenerates the invoice PDF if one has already been generated.
 */
public final class DetailRefreshListener implements ImageLoadCallback {

    private final InvoiceDetailActivityTab tab;

    public DetailRefreshListener(InvoiceDetailActivityTab tab) {
        this.tab = tab;
    }

    /**
     * An empty pdfPath means no PDF has been generated yet, so nothing is re-rendered.
     */
    @Override
    public void onLoaded() {
        if (!TextUtils.isEmpty(tab.pdfPath))
            tab.renderPdf(tab.invoiceTitle);
    }
}
