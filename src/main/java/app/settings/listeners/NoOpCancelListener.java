/*
 * Dialog button handler with an empty body, for buttons that need no action of their own.
 */
package app.settings.listeners;

import android.content.DialogInterface;

public final class NoOpCancelListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
