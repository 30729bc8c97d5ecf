/*
 * Dialog click listener with an empty onClick, for buttons that should trigger nothing.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }
}
