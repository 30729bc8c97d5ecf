/*
 * Dialog button handler that resets a CustomLabelsFragment form. On click it sets each of the
 * fragment's twenty-nine label inputs to an empty string, then sets the fragment's skipSave flag
 * to true. It keeps no state beyond the fragment reference and writes the fragment's public fields
 * directly, so those input fields must already be bound to views before a click arrives.
 */
package app.settings;

import android.content.DialogInterface;

public final class ClearFormListener implements DialogInterface.OnClickListener {

    public final CustomLabelsFragment form;

    public ClearFormListener(CustomLabelsFragment form) {
        this.form = form;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        form.invoiceInput.setText("");
        form.estimateInput.setText("");
        form.forInput.setText("");
        form.billToInput.setText("");
        form.taxIdInput.setText("");
        form.invoiceNumInput.setText("");
        form.estimateNumInput.setText("");
        form.invoiceDateInput.setText("");
        form.estimateDateInput.setText("");
        form.termsInput.setText("");
        form.dueDateInput.setText("");
        form.itemCodeInput.setText("");
        form.descriptionInput.setText("");
        form.unitPriceInput.setText("");
        form.quantityInput.setText("");
        form.taxInput.setText("");
        form.amountInput.setText("");
        form.paymentInput.setText("");
        form.payeeInput.setText("");
        form.receiveBankInput.setText("");
        form.accountNumInput.setText("");
        form.commentsInput.setText("");
        form.termConditionInput.setText("");
        form.subtotalInput.setText("");
        form.discountInput.setText("");
        form.markupInput.setText("");
        form.totalInput.setText("");
        form.paidInput.setText("");
        form.balanceDueInput.setText("");
        // The flag is raised only after every input has been blanked; which button was pressed
        // (which) is ignored.
        form.skipSave = true;
    }
}
