package com.elnovel.invoice.ui_tab.item;

import android.content.DialogInterface;

/**
 * No action. The AlertDialog closes by itself when the button is pressed.
 */
public final class NotNowListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
