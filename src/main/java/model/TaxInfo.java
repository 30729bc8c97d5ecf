package model;

/** Tax settings (Settings.data_tax_info; SyncHelper.taxSettingsToJson). */
public class TaxInfo {
    /** "apply" */
    public boolean apply;
    /** "label", e.g. VAT */
    public String label;
    /** "default": id of the default rate. */
    public String defaultRate;
    public boolean inclusive;
    /** "start": start of the tax year, "month-day". */
    public String startMonth;
}
