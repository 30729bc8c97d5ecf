/*
 * Empty click handler for the Not now button; the dialog closes itself after the press.
 */
package com.elnovel.invoice.ui.settings;

import android.content.DialogInterface;

public final class NotNowListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
