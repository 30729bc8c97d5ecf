/*
 * On confirmation, stores the inclusive switch's current state in the VAT tab as an int: 1 when
 * checked and 0 when not. The switch itself stays as it is.
 */
package app.invoice.actions;

import android.content.DialogInterface;

import com.elnovel.invoice.ui_tab.invoice.VATActivityTab;

// OK, save the status of the tax fee inclusive switch
public final class VatSwitchConfirmListener implements DialogInterface.OnClickListener {
    public final VATActivityTab vatTab;

    public VatSwitchConfirmListener(final VATActivityTab vatTab) {
        this.vatTab = vatTab;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.vatTab.taxInclusive = this.vatTab.inclusiveSwitch.isChecked() ? 1 : 0;
    }
}
