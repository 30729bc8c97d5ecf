/*
 * Switch handler on the invoice style screen. It turns the signature on or off in both the
 * activity and its design settings, then either opens the signature drawing screen or refreshes
 * the previews.
 */
package app.settings.listeners;

import android.content.Intent;
import android.widget.CompoundButton;

import com.elnovel.invoice.ui.settings.InvoiceStyleActivity;
import com.elnovel.invoice.ui.settings.SignatureActivity;

public final class SignatureToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final InvoiceStyleActivity activity;

    public SignatureToggleListener(InvoiceStyleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.showSignature = isChecked;
        activity.designSettings.addSign = isChecked;
        // without a signature yet, let the user draw one first
        if (activity.signatureBitmap == null && isChecked) {
            Intent intent = new Intent(activity, SignatureActivity.class);
            intent.putExtra("sign_id", activity.signatureId);
            // The drawn signature comes back to the activity under request code 876.
            activity.startActivityForResult(intent, 876);
        } else {
            activity.refreshPreviews();
        }
    }
}
