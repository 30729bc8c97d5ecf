package app.callback;

import java.util.ArrayList;
import java.util.Map;

/**
 * The report chart: told the largest total with the grouping, all rows, the grand total, and the rows to draw.
 */
public interface ItemsListener {
    void setTotalAndGroupType(double v, int groupType);
    void setAllData(ArrayList<Map<String, Object>> data);
    void setSubTotal(double v);
    void showData(int mode, ArrayList<Map<String, Object>> data);
}
