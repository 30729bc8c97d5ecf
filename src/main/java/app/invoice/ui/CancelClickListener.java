package app.invoice.ui;

import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui.invoice.ReminderActivity;

/**
 * Closes the reminder date list and puts the list selection back to the entry the screen shows.
 */
public final class CancelClickListener implements View.OnClickListener {
    public final ReminderActivity activity;
    public final Dialog dialog;

    public CancelClickListener(ReminderActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.selectedIndex = activity.selectedPosition;
        dialog.dismiss();
    }
}
