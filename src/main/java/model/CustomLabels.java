/*
 * Sets every label's default in the constructor: some come from the given Context's string
 * resources, so they follow the app's language, and the rest are fixed English text. The setters
 * then lay the user's renamed words over those defaults. TextUtils.isEmpty treats null and ""
 * alike, so a missing or blank value in saved settings leaves the default in place. The Context is
 * used only in the constructor and is not kept. The fields are public, so a direct write skips the
 * empty check.
 */
package model;

import android.content.Context;
import android.text.TextUtils;

import com.elnovel.invoicepro.a.R;

/**
 * The words printed on documents, each of which the user can rename (Settings.data_custom_labels;
 * SyncHelper.invoiceLabelsToJson). A new object holds the default words; a setter given an empty
 * label keeps the word it holds.
 */
public class CustomLabels {

    /**
     * Every field gets a value before any setter can run, so no setter needs a fallback of its
     * own.
     */
    public CustomLabels(Context context) {
        invoice = context.getString(R.string.invoice);
        estimate = context.getString(R.string.estimate);
        // Hard-coded labels like this one stay in English whatever the device language, unlike the
        // resource-based ones such as invoice and estimate.
        billTo = "Bill To";
        forLabel = "For";
        taxId = context.getString(R.string.tax_id);
        // "Invoice #" is its own label, separate from invoice; renaming the document title does
        // not change the number label.
        invoiceNumber = "Invoice #";
        estimateNumber = "Estimate #";
        invoiceDate = context.getString(R.string.invoice_date);
        estimateDate = "Estimate Date";
        terms = "Terms";
        dueDate = "Due Date";
        itemCode = "Item Code";
        description = context.getString(R.string.description);
        unitPrice = "Unit Price";
        quantity = context.getString(R.string.quantity);
        tax = context.getString(R.string.tax);
        amount = context.getString(R.string.amount);
        // The payment block's labels (instruction, payee, bank, account number) are all fixed
        // English defaults.
        instruction = "Payment Instructions";
        payee = "Payee";
        bank = "Bank";
        accountNumber = "Account Number";
        comments = "Comments";
        termsConditions = context.getString(R.string.terms_conditions);
        subtotal = "Subtotal";
        discount = context.getString(R.string.discount);
        // Markup has its own label beside discount, and both come from resources.
        markup = context.getString(R.string.markup);
        total = context.getString(R.string.total);
        paid = context.getString(R.string.paid);
        balanceDue = "Balance Due";
    }

    /**
     * Each field starts non-null from the constructor. The setters never store null or "", but a
     * direct field write can.
     */
    public String accountNumber;
    public String amount;
    public String balanceDue;
    public String bank;
    public String billTo;
    public String comments;
    public String description;
    public String discount;
    public String dueDate;
    public String estimate;
    public String estimateDate;
    public String estimateNumber;
    public String forLabel;
    public String instruction;
    public String invoice;
    public String invoiceDate;
    public String invoiceNumber;
    public String itemCode;
    public String markup;
    public String paid;
    public String payee;
    public String quantity;
    public String subtotal;
    public String tax;
    public String taxId;
    public String terms;
    public String termsConditions;
    public String total;
    public String unitPrice;

    /**
     * Every setter follows the same rule. For example, setAccountNumber("") or
     * setAccountNumber(null) keeps "Account Number", while setAccountNumber("Acct") replaces it. A
     * string of spaces is not empty, so it does replace the label.
     */
    public void setAccountNumber(String accountNumber) {
        if (!TextUtils.isEmpty(accountNumber)) this.accountNumber = accountNumber;
    }

    public void setAmount(String amount) {
        if (!TextUtils.isEmpty(amount)) this.amount = amount;
    }

    public void setBalanceDue(String balanceDue) {
        if (!TextUtils.isEmpty(balanceDue)) this.balanceDue = balanceDue;
    }

    public void setBank(String bank) {
        if (!TextUtils.isEmpty(bank)) this.bank = bank;
    }

    public void setBillTo(String billTo) {
        if (!TextUtils.isEmpty(billTo)) this.billTo = billTo;
    }

    public void setComments(String comments) {
        if (!TextUtils.isEmpty(comments)) this.comments = comments;
    }

    public void setDescription(String description) {
        if (!TextUtils.isEmpty(description)) this.description = description;
    }

    public void setDiscount(String discount) {
        if (!TextUtils.isEmpty(discount)) this.discount = discount;
    }

    public void setDueDate(String dueDate) {
        if (!TextUtils.isEmpty(dueDate)) this.dueDate = dueDate;
    }

    public void setEstimate(String estimate) {
        if (!TextUtils.isEmpty(estimate)) this.estimate = estimate;
    }

    public void setEstimateDate(String estimateDate) {
        if (!TextUtils.isEmpty(estimateDate)) this.estimateDate = estimateDate;
    }

    public void setEstimateNumber(String estimateNumber) {
        if (!TextUtils.isEmpty(estimateNumber)) this.estimateNumber = estimateNumber;
    }

    /**
     * Sets the "For" label with the same empty check as the others.
     */
    public void setForLabel(String forLabel) {
        if (!TextUtils.isEmpty(forLabel)) this.forLabel = forLabel;
    }

    /**
     * The document title can be renamed but never cleared through this setter.
     */
    public void setInvoice(String invoice) {
        if (!TextUtils.isEmpty(invoice)) this.invoice = invoice;
    }

    public void setInvoiceDate(String invoiceDate) {
        if (!TextUtils.isEmpty(invoiceDate)) this.invoiceDate = invoiceDate;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        if (!TextUtils.isEmpty(invoiceNumber)) this.invoiceNumber = invoiceNumber;
    }

    public void setItemCode(String itemCode) {
        if (!TextUtils.isEmpty(itemCode)) this.itemCode = itemCode;
    }

    public void setMarkup(String markup) {
        if (!TextUtils.isEmpty(markup)) this.markup = markup;
    }

    public void setPaid(String paid) {
        if (!TextUtils.isEmpty(paid)) this.paid = paid;
    }

    public void setPayee(String payee) {
        if (!TextUtils.isEmpty(payee)) this.payee = payee;
    }

    public void setQuantity(String quantity) {
        if (!TextUtils.isEmpty(quantity)) this.quantity = quantity;
    }

    public void setSubtotal(String subtotal) {
        if (!TextUtils.isEmpty(subtotal)) this.subtotal = subtotal;
    }

    public void setTax(String tax) {
        if (!TextUtils.isEmpty(tax)) this.tax = tax;
    }

    public void setTaxId(String taxId) {
        if (!TextUtils.isEmpty(taxId)) this.taxId = taxId;
    }

    public void setTerms(String terms) {
        if (!TextUtils.isEmpty(terms)) this.terms = terms;
    }

    /**
     * Resource-based default, overridable by the same rule.
     */
    public void setTermsConditions(String termsConditions) {
        if (!TextUtils.isEmpty(termsConditions)) this.termsConditions = termsConditions;
    }

    public void setTotal(String total) {
        if (!TextUtils.isEmpty(total)) this.total = total;
    }

    /**
     * Like every setter, this one cannot bring back a default once it is replaced; only a new
     * object starts from the defaults again.
     */
    public void setUnitPrice(String unitPrice) {
        if (!TextUtils.isEmpty(unitPrice)) this.unitPrice = unitPrice;
    }
}
