package app.callback;

import java.util.ArrayList;
import java.util.Map;

/**
 * The report table: told the grouping, the tax rate, the rows of a report type, and the payment rows.
 */
public interface TotalsListener {
    void setGroupType(int groupType);
    void setTaxRate(double taxRate);
    void refreshTable(int type, ArrayList<Map<String, Object>> mapArrayList);
    void refreshPayments(ArrayList<Map<String, Object>> mapArrayList);
}
