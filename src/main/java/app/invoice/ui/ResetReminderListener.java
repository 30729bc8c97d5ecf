package app.invoice.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui.invoice.ReminderActivity;

/**
 * "Reset" after the invoice date changed: opens the reminder screen with the new due date and the
 * current reminder; its result comes back as 890.
 */
public final class ResetReminderListener implements DialogInterface.OnClickListener {
    public final InvoiceDetailActivity activity;
    public final long dueDate;

    public ResetReminderListener(InvoiceDetailActivity activity, long dueDate) {
        this.activity = activity;
        this.dueDate = dueDate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, ReminderActivity.class);
        intent.putExtra("remindDate", activity.reminderDate);
        intent.putExtra("dueDate", dueDate);
        intent.putExtra("invoiceID", activity.invoiceId);
        intent.putExtra("clientID", activity.clientId);
        intent.putExtra("companyID", activity.companyId);
        activity.startActivityForResult(intent, 890);
    }
}
