package app.invoice.ui;

import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui.invoice.ReminderActivity;

import app.util.AppUtils;

/**
 * Shows the reminder chosen in the date list on the screen and closes the list.
 */
public final class SaveClickListener implements View.OnClickListener {
    public final ReminderActivity activity;
    public final Dialog dialog;

    public SaveClickListener(ReminderActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.selectedPosition = activity.selectedIndex;
        // A preset shows its label above the date; the custom date (index 0) has none.
        if (activity.selectedIndex > 0) {
            activity.dateTitle.setVisibility(View.VISIBLE);
            activity.dateTitle.setText(activity.remindOptions.get(activity.selectedIndex));
        } else {
            activity.dateTitle.setVisibility(View.GONE);
        }
        activity.dateText.setText(AppUtils.formatWeekdayDate(activity.selectedRemind));
        activity.timeText.setText(AppUtils.formatTime(activity.selectedRemind));
        activity.updateTimeColors(activity.selectedRemind);
        dialog.dismiss();
    }
}
