/*
 * Plain public fields for invoice and estimate numbering: a number id, a prefix and a begin value
 * each.
 */
package model;

/** Document numbering (Settings.data_number_info; SyncHelper.numberSettingsToJson). */
public class NumberingInfo {
    public String invoiceNumberId;
    public String invoicePrefix;
    public int invoiceBegin;
    public String estimateNumberId;
    public String estimatePrefix;
    public int estimateBegin;
}
