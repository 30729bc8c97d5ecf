/*
 * Dialog click listener whose onClick does nothing, for buttons that need no action.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.DialogInterface;

public final class IgnoreClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }
}
