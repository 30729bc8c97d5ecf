package model;

import java.util.ArrayList;
import java.util.Map;

/**
 * What one screen leaves for the next: the payments added to an invoice that is not saved yet,
 * and the design the preview screen shows.
 */
public class PendingPayments {
    /** Payments as maps (the keys the payment list reads), newest first. */
    public static ArrayList<Map<String, Object>> payments = new ArrayList<>();
    public static InvoiceOptions previewDesign;
}
