/*
 * Dialog button listener whose onClick does nothing, for places that need a listener but no
 * action.
 */
package app.settings;

import android.content.DialogInterface;

/**
 * The empty implements of listener
 *
 */
public final class EmptyDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
