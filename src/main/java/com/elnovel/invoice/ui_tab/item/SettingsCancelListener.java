/*
 * Does nothing for the settings dialog's not-now button; AlertDialog dismisses itself after the
 * click.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.DialogInterface;

public final class SettingsCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
