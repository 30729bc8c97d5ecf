/*
 * Mirrors the rate dialog's set-default checkbox into TaxFragment.setAsDefault, which
 * SaveRateClickListener reads when the rate is saved.
 */
package app.settings;

import android.widget.CompoundButton;

public final class DefaultRateCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final TaxFragment fragment;

    public DefaultRateCheckListener(TaxFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        fragment.setAsDefault = checked;
    }
}
