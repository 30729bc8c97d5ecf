/*
 * Dialog button handler that turns tax off on the owning tax fragment by clearing its applyTax
 * flag.
 */
package app.settings;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final TaxFragment owner;

    public CancelClickListener(TaxFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.applyTax = false;
    }
}
