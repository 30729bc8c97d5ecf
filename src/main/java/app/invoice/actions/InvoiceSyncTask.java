/*
 * When the image download reports completion, calls PhotoDownloadListener.rebuildWhenShown with a
 * supplier of the current PDF path and a callback that regenerates the PDF with the invoice title.
 */
package app.invoice.actions;

import download.ImageDownloader;

// Regenerates the PDF once the image is loaded
public final class InvoiceSyncTask implements ImageDownloader.ImageLoadCallback {
    public final InvoiceDetailFragment invoice;

    public InvoiceSyncTask(final InvoiceDetailFragment invoice) {
        this.invoice = invoice;
    }

    @Override
    public final void onLoaded() {
        estimate.PhotoDownloadListener.rebuildWhenShown(() -> this.invoice.pdfPath,
                () -> this.invoice.generatePdf(this.invoice.invoiceTitle));
    }
}
