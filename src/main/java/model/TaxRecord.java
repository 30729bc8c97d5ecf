package model;

/** A tax rate (table Tax; SyncHelper.taxToJson). */
public class TaxRecord {
    /** data_id */
    public String id;
    public String name;
    public double rate;
    public long createAt;
    public long editAt;
    public long deleteAt;
    public long syncAt;
}
