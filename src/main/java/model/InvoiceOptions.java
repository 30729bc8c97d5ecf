/*
 * Holds the document design as public fields, with getters only for the first group. The fields
 * from add_signauture on have no accessors here and are read or written directly. showAmount,
 * showDiscount and showLogo are boxed Boolean, so on a new object they are null and unboxing them
 * throws NullPointerException. The primitive flags start as false and the ints as 0.
 */
package model;

/** Document design (Settings.data_design_info; SyncHelper.designToJson). */
public class InvoiceOptions {
    public int color;
    public int style;
    public String logoId;
    /**
     * hideLogo and showLogo are separate fields, and this class does not keep them in step.
     */
    public boolean hideLogo;
    public boolean showCompany;
    public boolean showTaxId;
    public boolean showPayment;
    public boolean showDueDate;
    public boolean showItemCode;
    public boolean showTax;
    public boolean showQuantity;
    public boolean showPrice;
    public String comments;
    public boolean termsOn;
    /**
     * getTerms returns this text whatever termsOn holds.
     */
    public String terms;
    /**
     * signId, signDate and addSign have getters; the later c_signature and add_signauture are
     * separate fields.
     */
    public String signId;
    public long signDate;
    public boolean addSign;
    public boolean setup;

    public boolean add_signauture;
    public boolean attachment_type;
    public int c_method;
    public String c_method_id;
    public String c_signature;
    public String companyId;
    /**
     * Starts at 0 on a new object until something sets it.
     */
    public int decimalPlaces;
    public int dueDate;
    public boolean fax_invoice;
    public String footerNote;
    public String headerNote;
    public boolean make_pdf;
    public boolean print_invoice;
    public boolean save_invoice;
    public boolean send_invoice;
    public boolean share_invoice;
    /**
     * Boxed, so null is a possible third value besides true and false.
     */
    public Boolean showAmount;
    public boolean showClientInfo;
    public boolean showCompanyInfo;
    public boolean showDescription;
    public Boolean showDiscount;
    public boolean showItemDescription;
    public Boolean showLogo;
    public boolean showPaidStamp;
    public boolean showShipping;
    public boolean showWatermark;
    public boolean sign_color;
    public long timestamp;

    public int getColor() {
        return color;
    }

    public String getLogoId() {
        return logoId;
    }

    public long getSignDate() {
        return signDate;
    }

    public String getSignId() {
        return signId;
    }

    public int getStyle() {
        return style;
    }

    public String getTerms() {
        return terms;
    }

    /**
     * Reads addSign, not add_signauture.
     */
    public boolean isAddSign() {
        return addSign;
    }

    public boolean isHideLogo() {
        return hideLogo;
    }

    public boolean isShowCompany() {
        return showCompany;
    }

    public boolean isShowDueDate() {
        return showDueDate;
    }

    public boolean isShowItemCode() {
        return showItemCode;
    }

    public boolean isShowPayment() {
        return showPayment;
    }

    public boolean isShowPrice() {
        return showPrice;
    }

    public boolean isShowQuantity() {
        return showQuantity;
    }

    public boolean isShowTax() {
        return showTax;
    }

    public boolean isShowTaxId() {
        return showTaxId;
    }

    /**
     * Like every getter here, this one returns the field unchanged.
     */
    public boolean isTermsOn() {
        return termsOn;
    }
}
