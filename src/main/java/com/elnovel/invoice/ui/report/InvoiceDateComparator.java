/*
 * Compares invoice row maps by their "invoiceDate" value, so sorting puts the earliest invoice
 * first.
 */
package com.elnovel.invoice.ui.report;

import app.invoice.draw.CommonUtils;

import java.util.Comparator;
import java.util.Map;

public final class InvoiceDateComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Map<String, Object> item1 = (Map<String, Object>)o1;
        Map<String, Object> item2 = (Map<String, Object>)o2;
        long date1 = CommonUtils.parseMapLong(item1, "invoiceDate", new StringBuilder(), "");
        long date2 = CommonUtils.parseMapLong(item2, "invoiceDate", new StringBuilder(), "");
        // Explicit comparisons avoid the overflow that subtracting two long dates and casting the
        // result to int could cause.
        if(date1 < date2) {
            return -1;
        } else if(date1 > date2) {
            return 1;
        } else {
            return 0;
        }
    }
}
