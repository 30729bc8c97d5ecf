/*
 * Dialog button handler with an empty body, so pressing that button just dismisses the dialog.
 */
package com.elnovel.invoice.ui_tab;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
