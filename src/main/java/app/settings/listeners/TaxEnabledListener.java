/*
 * Copies the button's checked state into TaxActivity.startYearSet on each change, so the flag
 * follows the latest state.
 */
package app.settings.listeners;

import android.widget.CompoundButton;

import com.elnovel.invoice.ui.settings.TaxActivity;

public final class TaxEnabledListener implements CompoundButton.OnCheckedChangeListener {
    public final TaxActivity activity;

    public TaxEnabledListener(TaxActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.startYearSet = isChecked;
    }
}
