/*
 * Copies the switch state into the VAT tab's isNewRate flag on every change, whether the user or
 * code toggles it; nothing else is updated.
 */
package app.invoice.actions;

import android.widget.CompoundButton;

import com.elnovel.invoice.ui_tab.invoice.VATActivityTab;

// Switch to new or old tax rate
public final class VatCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final VATActivityTab vatTab;

    public VatCheckedChangeListener(final VATActivityTab vatTab) {
        this.vatTab = vatTab;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.vatTab.isNewRate = isChecked;
    }
}
