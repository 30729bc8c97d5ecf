/*
 * Dialog button handler that does nothing, so the button's only effect is the dialog closing
 * itself.
 */
package app.list;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {

    public NoOpDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
