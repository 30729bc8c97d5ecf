/*
 * Empty click handler for Not now in the settings dialog; the button press alone closes the
 * dialog.
 */
package com.elnovel.invoice.ui.settings;

import android.content.DialogInterface;

public final class SettingsDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
