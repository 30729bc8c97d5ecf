package app.model;

/** A row of an invoice or estimate list: a document (itemType 1) or a section header. */
public class InvoiceListItem {
    public int itemType;
    /** The document's data_id. */
    public String dataId;
    public String clientId;
    public String clientName;
    public double totalAmount;
    public double balanceAmount;
    /** data_date0 / data_date1 */
    public long date;
    public long dueDate;
    public int number;
    /** in_number_id: the number's prefix. */
    public String prefix;
    public int hasSent;
    /** Paid state shown on the row. */
    public int status;
    public long remindDate;
    /** The header row's text (month or group). */
    public String header;
    /** The linked estimate or invoice. */
    public String linkedId;
    public int linkedNumber;
}
