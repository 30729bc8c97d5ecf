package app.callback;

/**
 * Shows the invoices of one status (overdue, unpaid, unsent) with their total balance.
 */
public interface ProgressListener {
    void showInvoiceList(int status, double totalBalance);
}
