package model;

import android.content.Context;

import com.elnovel.invoicepro.a.R;

/**
 * The words printed on documents, each of which the user can rename (Settings.data_custom_labels;
 * SyncHelper.invoiceLabelsToJson). A new object holds the default words.
 */
public class CustomLabels {

    public CustomLabels(Context context) {
        invoice = context.getString(R.string.invoice);
        estimate = context.getString(R.string.estimate);
        billTo = "Bill To";
        forLabel = "For";
        taxId = context.getString(R.string.tax_id);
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
        instruction = "Payment Instructions";
        payee = "Payee";
        bank = "Bank";
        accountNumber = "Account Number";
        comments = "Comments";
        termsConditions = context.getString(R.string.terms_conditions);
        subtotal = "Subtotal";
        discount = context.getString(R.string.discount);
        markup = context.getString(R.string.markup);
        total = context.getString(R.string.total);
        paid = context.getString(R.string.paid);
        balanceDue = "Balance Due";
    }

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

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBalanceDue(String balanceDue) {
        this.balanceDue = balanceDue;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setBillTo(String billTo) {
        this.billTo = billTo;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setEstimate(String estimate) {
        this.estimate = estimate;
    }

    public void setEstimateDate(String estimateDate) {
        this.estimateDate = estimateDate;
    }

    public void setEstimateNumber(String estimateNumber) {
        this.estimateNumber = estimateNumber;
    }

    public void setForLabel(String forLabel) {
        this.forLabel = forLabel;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setSubtotal(String subtotal) {
        this.subtotal = subtotal;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public void setTermsConditions(String termsConditions) {
        this.termsConditions = termsConditions;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }
}
