package app.callback;

/**
 * Edits on a row of the item list being configured: every event names the row by position, and
 * text changes carry the new text.
 */
public interface TabListener {
    void onDiscountClicked(int position);
    void onDescriptionChanged(int position, String description);
    void onTaxClicked(int position);
    void onQuantityChanged(int position, String quantity);
    void onDeleteItem(int position);
    void onPriceChanged(int position, String price);
    void onUnitClicked(int position);
}
