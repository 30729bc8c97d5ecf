package app.invoice.actions;

import android.content.DialogInterface;
import android.content.Intent;

import com.elnovel.invoice.ui.invoice.ReminderActivity;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;

/**
 * Opens the reminder screen from a dialog. Sends the due date, existing
 * remind date, invoice ID, and client ID as extras, then starts
 * {@link ReminderActivity} with requestCode 890.
 */
public final class ReminderClickListener implements DialogInterface.OnClickListener {

    private final InvoiceDetailActivityTab tab;
    private final long dueDate;

    public ReminderClickListener(InvoiceDetailActivityTab tab, long dueDate) {
        this.tab = tab;
        this.dueDate = dueDate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // remindDate, invoiceId and clientId are read from tab at click time, while dueDate was
        // fixed when the listener was built. The result returns with request code 890.
        Intent i = new Intent();
        i.setClass(tab, ReminderActivity.class);
        i.putExtra("dueDate", dueDate);
        i.putExtra("remindDate", tab.remindDate);
        i.putExtra("invoiceID", tab.invoiceId);
        i.putExtra("clientID", tab.clientId);
        tab.startActivityForResult(i, 890);
    }
}
