package app.invoice.actions;

import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;

/**
 * Reverts the reminder time and date selection to the last saved values
 * and closes the dialog.
 */
public final class RevertClickListener implements View.OnClickListener {

    private final ReminderActivityTab tab;
    private final Dialog dialog;

    public RevertClickListener(ReminderActivityTab tab, Dialog dialog) {
        this.tab = tab;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Drops unsaved picks by restoring remindTime from remindDate and the list index from
        // previousDateIndex.
        tab.remindTime = tab.remindDate;
        tab.selectedDateIndex = tab.previousDateIndex;
        dialog.dismiss();
    }
}
