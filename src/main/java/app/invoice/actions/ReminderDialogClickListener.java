/*
 * On click, copies the reminder tab's current choice into its visible fields and dismisses the
 * dialog. Date and time texts are always rewritten from remindTime.
 */
package app.invoice.actions;

import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui_tab.invoice.ReminderActivityTab;

import app.util.AppUtils;

// Shows the selected reminder date and time, then closes the dialog
public final class ReminderDialogClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final ReminderActivityTab reminderTab;

    public ReminderDialogClickListener(final ReminderActivityTab reminderTab,
                                             final Dialog dialog) {
        this.reminderTab = reminderTab;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Index 0 hides the date title; any higher index shows the dateOptions entry at that
        // index.
        if (this.reminderTab.selectedDateIndex > 0) {
            this.reminderTab.dateTitle.setVisibility(View.VISIBLE);
            this.reminderTab.dateTitle.setText(this.reminderTab.dateOptions.get(this.reminderTab.selectedDateIndex));
        } else {
            this.reminderTab.dateTitle.setVisibility(View.GONE);
        }
        this.reminderTab.dateText.setText(AppUtils.formatWeekdayDate(this.reminderTab.remindTime));
        this.reminderTab.timeText.setText(AppUtils.formatTime(this.reminderTab.remindTime));
        this.dialog.dismiss();
    }
}
