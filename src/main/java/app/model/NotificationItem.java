package app.model;

/** A reminder notification (table Notifi) with the invoice and client it is about. */
public class NotificationItem {
    /** Notifi._id */
    public long id;
    public String invoiceId;
    public String title;
    /** data_date: when the reminder fired. */
    public long date;
    public long createTime;
    public long invoiceDate;
    public long dueDate;
    public double balance;
    public boolean paid;
    public int read;
    public boolean deleted;
    public boolean isEstimateNoti;
    /** The client's name, e-mail, phone, address, organization and photo. */
    public String name;
    public String email;
    public String phone;
    public String clientAddress;
    public String clientOrganization;
    public String avatar;
}
