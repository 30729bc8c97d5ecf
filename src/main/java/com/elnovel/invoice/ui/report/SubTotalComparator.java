/*
 * Orders client maps by their subTotal value, largest first, for the aging report.
 */
package com.elnovel.invoice.ui.report;

import app.invoice.draw.CommonUtils;

import java.util.Comparator;
import java.util.Map;

public final class SubTotalComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        Map listMap1 = (Map)o1;
        Map listMap2 = (Map)o2;
        double subTotal1 = CommonUtils.parseMapDouble(listMap1, "subTotal", new StringBuilder(), "");
        double subTotal2 = CommonUtils.parseMapDouble(listMap2, "subTotal", new StringBuilder(), "");


        // Reversed comparison: a larger total returns -1 and so sorts first.
        if (subTotal1 > subTotal2) {
            return -1;
        }
        else if (subTotal1 < subTotal2){
            return 1;
        }
        else {
            return 0;
        }
    }
}
