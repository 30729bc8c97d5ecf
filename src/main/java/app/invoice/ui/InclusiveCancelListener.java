package app.invoice.ui;

import android.content.DialogInterface;

import com.elnovel.invoice.ui.invoice.VATActivity;

/**
 * Cancels the inclusive-tax change: the switch flips back. The touch flag is cleared first, so
 * flipping it back does not ask again.
 */
public final class InclusiveCancelListener implements DialogInterface.OnClickListener {
    public final VATActivity activity;

    public InclusiveCancelListener(VATActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.inclusiveChanged = false;
        activity.inclusiveSwitch.setChecked(!activity.inclusiveSwitch.isChecked());
    }
}
