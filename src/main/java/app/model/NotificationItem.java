package app.model;

/** A reminder notification (table Notifi) with the invoice and client it is about. */
public class NotificationItem {
    public String invoiceId;
    public String title;
    /** data_date: when the reminder fired; it also identifies the Notifi row. */
    public long date;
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
