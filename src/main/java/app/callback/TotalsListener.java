package app.callback;

import java.util.ArrayList;
import java.util.Map;

/**
 * Like ItemsListener, but it reports removals by position instead of amount changes.
 */
public interface TotalsListener {
    void onTotalChanged(double newValue);
    void onItemsLoaded(int totalCount, ArrayList<Map<String, Object>> itemsData);
    void onItemRemoved(int firstItemPos);
    void onItemsUpdated(ArrayList<Map<String, Object>> itemsData);
}
