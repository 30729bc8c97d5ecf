/*
 * Dialog click handler with an empty body, for a button that needs a listener but no action.
 */
package com.elnovel.invoice.ui.invoice;

import android.content.DialogInterface;

public final class AddInvoiceConfirmListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Intentionally does nothing.
    }
}
