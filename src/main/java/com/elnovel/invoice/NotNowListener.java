/*
 * Dialog button listener whose click handler does nothing at all.
 */
package com.elnovel.invoice;

import android.content.DialogInterface;

public final class NotNowListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
