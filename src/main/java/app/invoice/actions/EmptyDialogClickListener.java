package app.invoice.actions;

import android.content.DialogInterface;

// just close the dialog, do not do anything
public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Adds no action of its own, so pressing the button only closes the dialog.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
