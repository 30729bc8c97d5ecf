/*
 * Handles a tap inside an existing dialog by asking for confirmation before deleting the invoice
 * at a list position. The confirmation's Delete button hands the activity and position to
 * DeleteInvoiceListListener, and its Cancel button has no listener.
 */
package app.invoice.ui;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoice.ui.invoice.DeleteInvoiceListListener;
import com.elnovel.invoice.ui.invoice.InvoiceListActivity;
import com.elnovel.invoicepro.a.R;

public final class ConfirmDeleteClickListener implements View.OnClickListener {
    public final InvoiceListActivity activity;
    public final int position;
    public final Dialog dialog;

    public ConfirmDeleteClickListener(InvoiceListActivity activity, int position, Dialog dialog) {
        this.activity = activity;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.delete_invoice_msg);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.delete, new DeleteInvoiceListListener(activity, position));
        builder.create().show();
        // The originating dialog is dismissed as soon as the confirmation appears, so cancelling
        // the confirmation does not bring it back.
        dialog.dismiss();
    }
}
