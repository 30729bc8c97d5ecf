/*
 * Dialog button listener whose click does nothing beyond the dialog's own dismissal.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.DialogInterface;

public final class NotNowCancelListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    }
}
