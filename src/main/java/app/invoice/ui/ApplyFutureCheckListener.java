package app.invoice.ui;

import android.widget.CompoundButton;

import com.elnovel.invoice.ui.invoice.VATActivity;

/**
 * "Apply to future" box of the add-rate dialog: only records whether the new rate is also stored
 * for later documents; the save button reads it.
 */
public final class ApplyFutureCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final VATActivity activity;

    public ApplyFutureCheckListener(VATActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.isNewTax = isChecked;
    }
}
