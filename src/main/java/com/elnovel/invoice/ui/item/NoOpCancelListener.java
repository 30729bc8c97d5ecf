/*
 * Dialog button listener that does nothing, so its button only closes the dialog, as in the
 * settings dialog's "not now".
 */
package com.elnovel.invoice.ui.item;

import android.content.DialogInterface;

public final class NoOpCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
