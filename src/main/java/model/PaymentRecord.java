package model;

/** A payment of an invoice (table Payment; SyncHelper.paymentToJson). */
public class PaymentRecord {
    /** data_id */
    public String id;
    /** data_date0: the day paid. */
    public long date;
    /** pay_amount */
    public double amount;
    public String description;
    /** data_father_id: the invoice paid. */
    public String fatherId;
    public long createAt;
    public long editAt;
    public long deleteAt;
    public long syncAt;
}
