/*
 * Dialog button listener whose onClick is empty, so pressing the button runs nothing further.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.content.DialogInterface;

public final class NotNowClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
