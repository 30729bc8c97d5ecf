/*
 * Dialog button handler with an empty body; tapping the button runs no code of its own.
 */
package app.invoice.ui;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
