/*
 * Reverts the inclusive switch when its dialog is cancelled. inclusiveTouched is cleared before
 * the flip, so any change listener the flip triggers sees it as false.
 */
package app.invoice.actions;

import android.content.DialogInterface;
import android.widget.Switch;

import com.elnovel.invoice.ui_tab.invoice.VATActivityTab;

// Cancel, set the inclusive switch to be the opposite of itself
public final class VatSwitchCancelListener implements DialogInterface.OnClickListener {
    public final VATActivityTab vatTab;

    public VatSwitchCancelListener(final VATActivityTab vatTab) {
        this.vatTab = vatTab;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.vatTab.inclusiveTouched = false;
        Switch inclusiveSwitch = this.vatTab.inclusiveSwitch;
        inclusiveSwitch.setChecked(!inclusiveSwitch.isChecked());
    }
}
