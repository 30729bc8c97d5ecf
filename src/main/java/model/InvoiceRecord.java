package model;

/** A history line of an invoice or estimate (table History; SyncHelper.historyToJson). */
public class InvoiceRecord {
    /** data_id */
    public String id;
    /** data_type */
    public int type;
    /** data_father_id: the document. */
    public String fatherId;
    /** data_link_id */
    public String linkId;
    /** data_date0 */
    public long date;
    /** pay_amount */
    public double payAmount;
    public long createAt;
    public long syncAt;

    public String title;
}
