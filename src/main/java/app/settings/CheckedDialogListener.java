/*
 * Dialog button handler for TaxFragment that turns tax on, setting both the visible switch and the
 * applyTax flag so the two agree.
 */
package app.settings;

import android.content.DialogInterface;

public final class CheckedDialogListener implements DialogInterface.OnClickListener {
    public final TaxFragment checkBox;

    public CheckedDialogListener(TaxFragment checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        checkBox.applySwitch.setChecked(true);
        checkBox.applyTax = true;
    }
}
