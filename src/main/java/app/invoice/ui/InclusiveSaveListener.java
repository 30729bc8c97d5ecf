/*
 * Turns the switch state into the integer flag VATActivity.inclusive when the dialog is confirmed.
 */
package app.invoice.ui;

import android.content.DialogInterface;

import com.elnovel.invoice.ui.invoice.VATActivity;

/**
 * Confirms the inclusive-tax switch: stored as 1 when on, 0 when off.
 */
public final class InclusiveSaveListener implements DialogInterface.OnClickListener {
    public final VATActivity activity;

    public InclusiveSaveListener(VATActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The switch is read at confirm time, after the user's flip.
        activity.inclusive = activity.inclusiveSwitch.isChecked() ? 1 : 0;
    }
}
