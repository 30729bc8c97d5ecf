/*
 * Does nothing for the rationale dialog's not-now button; AlertDialog dismisses itself after the
 * click.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.DialogInterface;

public final class RationaleCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
