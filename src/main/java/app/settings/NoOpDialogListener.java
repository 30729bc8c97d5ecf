package app.settings;

import android.content.DialogInterface;

/**
 * A dialog button listener that does nothing, used where the button should only close the dialog.
 */
public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface di, int i) {}
}
