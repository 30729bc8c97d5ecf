/*
 * Compares rows by their "subTotal" values parsed as doubles; equal values compare as 0, keeping
 * their order in a stable sort.
 */
package app.report;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders aging rows by descending sub total.
 */
public final class SubTotalComparator
implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        Map map1 = (Map) o1;
        Map map2 = (Map) o2;
        // Each value goes through text first, so a missing key parses "null" and throws.
        double o1SubTotal = Double.parseDouble(new StringBuilder().append("").append(map1.get("subTotal")).toString());
        double o2SubTotal = Double.parseDouble(new StringBuilder().append("").append(map2.get("subTotal")).toString());
        if (o1SubTotal > o2SubTotal) {
            return -1;
        }
        if (o1SubTotal < o2SubTotal) {
            return 1;
        }
        return 0;
    }
}
