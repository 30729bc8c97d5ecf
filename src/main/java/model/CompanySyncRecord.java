/*
 * Holds one user's settings as flat public fields, with the setting groups kept as whole strings
 * that this class never parses. The setters store their argument as given, so, unlike
 * CustomLabels, a null or empty value overwrites what was there. setupState is the only field that
 * has a getter.
 */
package model;

/** The Settings row of a user as exchanged with the cloud. */
public class CompanySyncRecord {
    public String userId;
    public String email;
    public String password;
    public long syncAt;
    /**
     * Each of these setting strings is stored and returned whole; reading its contents is left to
     * the code that builds or applies this record.
     */
    public String companyInfo;
    public String currency;
    public String customLabels;
    public String designInfo;
    public String discountInfo;
    public String numberInfo;
    public String paymentInfo;
    public String taxInfo;
    /**
     * An int, so a new object starts at 0 until setSetupState is called.
     */
    public int setupState;
    /**
     * Nothing in this class gives attribute0, attribute2 to attribute4 or menuSort a meaning; they
     * are copied as given, and menuSort has no setter.
     */
    public String attribute0;
    /** the other companies' JSON, joined by "&lt;----&gt;" */
    public String attribute1;
    public String attribute2;
    public String attribute3;
    public String attribute4;
    public String menuSort;

    public int getSetupState() {
        return setupState;
    }

    /**
     * No checks in any setter: the value replaces the field even when it is null.
     */
    public void setAttribute0(String attribute0) {
        this.attribute0 = attribute0;
    }

    public void setAttribute1(String attribute1) {
        this.attribute1 = attribute1;
    }

    public void setAttribute2(String attribute2) {
        this.attribute2 = attribute2;
    }

    public void setAttribute3(String attribute3) {
        this.attribute3 = attribute3;
    }

    public void setAttribute4(String attribute4) {
        this.attribute4 = attribute4;
    }

    public void setCompanyInfo(String companyInfo) {
        this.companyInfo = companyInfo;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCustomLabels(String customLabels) {
        this.customLabels = customLabels;
    }

    public void setDesignInfo(String designInfo) {
        this.designInfo = designInfo;
    }

    public void setDiscountInfo(String discountInfo) {
        this.discountInfo = discountInfo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNumberInfo(String numberInfo) {
        this.numberInfo = numberInfo;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public void setSetupState(int setupState) {
        this.setupState = setupState;
    }

    /**
     * syncAt is only stored here; nothing in this class compares or updates it.
     */
    public void setSyncAt(long syncAt) {
        this.syncAt = syncAt;
    }

    public void setTaxInfo(String taxInfo) {
        this.taxInfo = taxInfo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
