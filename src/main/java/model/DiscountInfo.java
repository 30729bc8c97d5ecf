/*
 * A plain holder of five public fields with no logic; nothing here checks their values.
 */
package model;

/** Discount/markup settings (Settings.data_discount_info; SyncHelper.discountToJson). */
public class DiscountInfo {
    public boolean apply;
    public int applyStyle;
    public int style;
    public int amountStyle;
    public double value;

}
