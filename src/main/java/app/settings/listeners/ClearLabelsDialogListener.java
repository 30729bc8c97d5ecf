/*
 * Dialog button handler on the custom labels screen. It empties the twenty-nine label inputs the
 * activity holds, from the invoice title through balance due, and then sets clearOnSave.
 */
package app.settings.listeners;

import android.content.DialogInterface;

import com.elnovel.invoice.ui.settings.CustomLabelsActivity;

public final class ClearLabelsDialogListener implements DialogInterface.OnClickListener {

    public final CustomLabelsActivity activity;

    public ClearLabelsDialogListener(CustomLabelsActivity activity) {
        this.activity = activity;
    }

    /**
     * The which argument is never read, so every dialog button wired to this listener performs the
     * same clear.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.invoiceInput.setText("");
        activity.estimateInput.setText("");
        activity.forInput.setText("");
        activity.billToInput.setText("");
        activity.taxIdInput.setText("");
        activity.invoiceNumInput.setText("");
        activity.estimateNumInput.setText("");
        activity.invoiceDateInput.setText("");
        activity.estimateDateInput.setText("");
        activity.termsInput.setText("");
        activity.dueDateInput.setText("");
        activity.itemCodeInput.setText("");
        activity.descriptionInput.setText("");
        activity.unitPriceInput.setText("");
        activity.quantityInput.setText("");
        activity.taxInput.setText("");
        activity.amountInput.setText("");
        activity.paymentInput.setText("");
        activity.payeeInput.setText("");
        activity.receiveBankInput.setText("");
        activity.accountNumInput.setText("");
        activity.commentsInput.setText("");
        activity.termConditionInput.setText("");
        activity.subtotalInput.setText("");
        activity.discountInput.setText("");
        activity.markupInput.setText("");
        activity.totalInput.setText("");
        activity.paidInput.setText("");
        activity.balanceDueInput.setText("");
        // Only the inputs and this flag change here. This listener itself saves and syncs nothing.
        activity.clearOnSave = true;
    }
}
