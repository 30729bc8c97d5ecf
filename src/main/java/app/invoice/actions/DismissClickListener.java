/*
 * Closes the dialog it was built with on any click; it touches nothing else and keeps no state
 * beyond that reference.
 */
package app.invoice.actions;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses a dialog. Used for cancel buttons.
 */
public final class DismissClickListener implements View.OnClickListener {

    private final Dialog dialog;

    public DismissClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
