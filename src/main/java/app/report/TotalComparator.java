/*
 * Orders maps by their "total" entry from largest to smallest, reading each value through
 * CommonUtils.parseMapDouble.
 */
package app.report;

import app.invoice.draw.CommonUtils;

import java.util.Comparator;
import java.util.Map;

@SuppressWarnings("rawtypes")
public final class TotalComparator implements Comparator {

    @Override
    public final int compare(Object a, Object b) {
        Map<String, Object> mapA = (Map<String, Object>) a;
        Map<String, Object> mapB = (Map<String, Object>) b;

        double totalA = CommonUtils.parseMapDouble(mapA, "total", new StringBuilder(), "");
        double totalB = CommonUtils.parseMapDouble(mapB, "total", new StringBuilder(), "");
        // Inverted signs give descending order: totals 5 and 3 return -1, so 5 sorts first, and
        // equal totals return 0.
        return totalA < totalB ? 1 : totalA > totalB ? -1 : 0;
    }

}
