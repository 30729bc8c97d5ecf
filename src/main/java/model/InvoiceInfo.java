package model;

/** A row of table Invoice: an invoice (type 0) or estimate (type 1) (SyncHelper.invoiceToJson). */
public class InvoiceInfo {
    public String id;
    public int type;
    public double balanceAmount;
    public String clientId;
    public long createAt;
    /** data_date0 / data_date1: issue date and due date. */
    public long date0;
    public long date1;
    public long deleteAt;
    public String description;
    public long editAt;
    public long syncAt;
    public String linkEstimate;
    public int allowDiscount;
    public int allowTax;
    /** in_attachments: photo ids, one a line. */
    public String attachments;
    public int estimateState;
    public int hasSent;
    public int number;
    public String numberId;
    public int taxInclusive;
    public int discountCurrencyStyle;
    public int discountStyle;
    public double discountValue;
    public double totalAmount;
    /** JSON copies of the settings the document was made with. */
    public String companyInfo;
    public String customLabels;
    public String designInfo;
    public String paymentInfo;
    /** company_id */
    public String companyId;
    public long remindDate;
    /** notifi_history */
    public String notificationHistory;
    public String attribute2;
    public String attribute3;
}
