package model;

/**
 * A row of table Item: type 0 a product or service, 1 an expense, 2 a time entry
 * (SyncHelper.itemToJson); also a line of an invoice.
 */
public class InvoiceItem implements android.os.Parcelable, java.io.Serializable {
    /** Travels between the item screens in intents ("data", "item_list") as a whole. */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<InvoiceItem> CREATOR = new Creator<InvoiceItem>() {
        @Override
        public InvoiceItem createFromParcel(android.os.Parcel in) {
            return (InvoiceItem) in.readSerializable();
        }

        @Override
        public InvoiceItem[] newArray(int size) {
            return new InvoiceItem[size];
        }
    };

    /** data_id */
    public String id;
    /** data_type */
    public int type;
    public String clientId;
    public long createAt;
    public long editAt;
    public long deleteAt;
    public long syncAt;
    /** data_date0 / data_date1: date, or start and end of a time entry. */
    public long date0;
    public long date1;
    public String description;
    /** data_father_id: the invoice the line belongs to. */
    public String fatherId;
    /** data_link_estimate */
    public String linkEstimate;
    public int starred;
    public double cost;
    public String code;
    public int discountCurrencyStyle;
    public int discountStyle;
    public double discountValue;
    /** item_e_amount, item_e_attachment, item_e_category_id, item_e_tax: expense fields. */
    public double expenseAmount;
    public String attachment;
    public String categoryId;
    public double expenseTax;
    public String name;
    public double quantity;
    public String taxId;
    public int taxInclusive;
    public String taxName;
    public double taxRate;
    /** item_time_isAllDay */
    public int timeIsAllDay;
    public double unitPrice;
    public String unitType;
    public String attribute0;
    public String attribute1;
    public String attribute2;
    public String attribute3;
    /** data_attribute4: the company id. */
    public String attribute4;

    public boolean billed;
    public int categoryIcon;
    public String categoryName;
    public String clientAvatar;
    public String clientName;
    public boolean estimated;
    public int itemType;
}
