/*
 * Click listener whose body is empty, used for a dialog's dismiss button.
 */
package app.settings;

import android.content.DialogInterface;

public final class PermissionDeniedListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
