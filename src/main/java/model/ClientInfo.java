package model;

/** A client (table Client; SyncHelper.clientToJson). */
public class ClientInfo {
    /** data_id */
    public String id;
    public String name;
    public String phone;
    public String email;
    /** client_photo_id: the photo's id (Image/crop/&lt;id&gt;.jpg). */
    public String photoId;
    /** data_description: notes. */
    public String description;
    public String address0;
    public String address1;
    public String address2;
    /** data_starred */
    public int starred;
    public long createAt;
    public long editAt;
    public long deleteAt;
    public long syncAt;
    /** company_id (data_attribute4 in the JSON) */
    public String companyId;

    public double balance;
    /** The list row's kind: 0 a section header, 1 a client (the default). */
    public int itemType = 1;
    public String organization;
    /** A section header row's text (starred, a letter or #). */
    public String sectionTitle;

    public String getAddress0() {
        return address0;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
