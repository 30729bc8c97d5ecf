/*
 * Confirm handler for the tax screen's dialog. It turns the apply switch on and sets the
 * activity's apply flag to match.
 */
package app.settings.listeners;

import android.content.DialogInterface;

import com.elnovel.invoice.ui.settings.TaxActivity;

public final class TaxDialogConfirmListener implements DialogInterface.OnClickListener {

    public final TaxActivity taxActivity;

    public TaxDialogConfirmListener(TaxActivity taxActivity) {
        this.taxActivity = taxActivity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int whichButton) {
        taxActivity.applySwitch.setChecked(true);
        taxActivity.apply = true;
    }
}
