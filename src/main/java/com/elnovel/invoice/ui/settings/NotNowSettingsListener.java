/*
 * Does nothing when clicked, so the dialog's negative button only dismisses it.
 */
package com.elnovel.invoice.ui.settings;

import android.content.DialogInterface;

public final class NotNowSettingsListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
