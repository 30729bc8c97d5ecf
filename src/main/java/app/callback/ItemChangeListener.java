package app.callback;

import model.InvoiceItem;

/**
 * Notified when an item is added to or removed from the chosen ones.
 */
public interface ItemChangeListener {
    void onItemAdded(InvoiceItem item);
    void onItemRemoved(InvoiceItem item);
}
