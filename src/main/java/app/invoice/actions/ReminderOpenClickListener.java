/*
 * Opens the reminder screen for the detail fragment's invoice, passing the due date, the current
 * reminder date, the invoice id and the client id as extras.
 */
package app.invoice.actions;

import android.content.DialogInterface;
import android.content.Intent;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;

// Open the interface to set the reminder date
public final class ReminderOpenClickListener implements DialogInterface.OnClickListener {
    public final InvoiceDetailFragment invoice;
    public final long dueDate;

    public ReminderOpenClickListener(final InvoiceDetailFragment invoice, final long dueDate) {
        this.invoice = invoice;
        this.dueDate = dueDate;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent remindActivity = new Intent();
        remindActivity.setClass(this.invoice.context, ReminderActivityTab.class);
        remindActivity.putExtra("dueDate", this.dueDate);
        remindActivity.putExtra("remindDate", this.invoice.remindDate);
        remindActivity.putExtra("invoiceID", this.invoice.invoiceId);
        remindActivity.putExtra("clientID", this.invoice.clientId);
        // Request code 890 identifies this launch when the result returns to the detail fragment's
        // onActivityResult.
        this.invoice.startActivityForResult(remindActivity, 890);
    }
}
