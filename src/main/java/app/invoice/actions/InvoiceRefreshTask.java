package app.invoice.actions;

// Thread to refresh invoices
public final class InvoiceRefreshTask implements Runnable {
    public final InvoiceDetailFragment invoice;

    public InvoiceRefreshTask(final InvoiceDetailFragment fragment) {
        this.invoice = fragment;
    }

    /**
     * Loading finishes before the message is sent, so the handler always sees the refreshed data.
     */
    @Override
    public final void run() {
        // Refresh the invoice
        InvoiceDetailFragment.loadInvoice(this.invoice, this.invoice.invoiceId);

        // Notify the UI
        this.invoice.uiHandler.sendEmptyMessage(0);
    }
}
