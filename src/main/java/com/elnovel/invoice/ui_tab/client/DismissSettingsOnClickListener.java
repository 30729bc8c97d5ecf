/*
 * Empty-bodied listener for the settings dialog's "not now" button; pressing it only closes the
 * dialog.
 */
package com.elnovel.invoice.ui_tab.client;

import android.content.DialogInterface;

public final class DismissSettingsOnClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

    }
}
