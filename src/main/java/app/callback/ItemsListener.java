package app.callback;

import java.util.ArrayList;
import java.util.Map;

/**
 * Notified of changes to the total, the loaded items and per-item amounts.
 */
public interface ItemsListener {
    void onTotalChanged(double newValue);
    void onItemsLoaded(int totalCount, ArrayList<Map<String, Object>> itemsData);
    void onAmountChanged(double changedAmount, int itemPos);
    void onItemsUpdated(ArrayList<Map<String, Object>> updatedItems);
}
