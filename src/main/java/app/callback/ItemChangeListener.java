package app.callback;

import model.InvoiceItem;

/**
 * Notified when an invoice item is added or an existing one changes.
 */
public interface ItemChangeListener {
    void onItemAdded(InvoiceItem item);
    void onItemChanged(InvoiceItem item);
}
