/*
 * Dialog button listener with an empty onClick, so pressing the button only closes the dialog.
 */
package com.elnovel.invoice.ui.item;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 什么都不做
    }
}
