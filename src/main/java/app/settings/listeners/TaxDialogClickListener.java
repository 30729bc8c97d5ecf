/*
 * Dialog button handler that turns tax application off on TaxActivity by setting apply to false;
 * nothing is saved here.
 */
package app.settings.listeners;

import android.content.DialogInterface;

import com.elnovel.invoice.ui.settings.TaxActivity;

public final class TaxDialogClickListener implements DialogInterface.OnClickListener {
    public final TaxActivity activity;

    public TaxDialogClickListener(TaxActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.apply = false;
    }
}
