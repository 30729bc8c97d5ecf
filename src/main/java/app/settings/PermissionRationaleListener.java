/*
 * Empty click listener for the permission rationale dialog's negative button.
 */
package app.settings;

import android.content.DialogInterface;

public final class PermissionRationaleListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        //action canceled
    }
}
