package model;

/** Payment instructions printed on documents (Settings.data_payment_info; SyncHelper.billingToJson). */
public class PaymentInfo {
    /** "b_p_name": the payee. */
    public String payServiceName;
    /** "b_name" */
    public String bankName;
    /** "b_number" */
    public String bankNumber;
    /** "o_instru" */
    public String otherInstruction;
    /** "b_accept" */
    public boolean bankAccept;
    /** "d_terms": payment terms in days. */
    public int dueTerms;
    /** "p_accept" */
    public boolean paypalAccept;
    /** "p_acount" */
    public String paypalAccount;
    public boolean setup;

    public String getBankName() {
        return bankName;
    }

    public String getBankNumber() {
        return bankNumber;
    }

    public String getOtherInstruction() {
        return otherInstruction;
    }

    public String getPayServiceName() {
        return payServiceName;
    }

    public String getPaypalAccount() {
        return paypalAccount;
    }

    public boolean isBankAccept() {
        return bankAccept;
    }

    public boolean isPaypalAccept() {
        return paypalAccept;
    }
}
