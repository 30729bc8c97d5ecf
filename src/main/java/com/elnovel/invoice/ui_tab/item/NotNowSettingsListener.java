/*
 * Listener for the "not now" button in the settings dialog; clicking it does nothing beyond
 * closing the dialog.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.DialogInterface;

public final class NotNowSettingsListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
