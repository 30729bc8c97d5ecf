package app.settings;

import android.content.Intent;
import android.widget.CompoundButton;

import com.elnovel.invoice.ui_tab.settings.SignatureActivityTab;

/**
 * Signature switch: updates both the fragment flag and the design model.
 */
public final class SignatureToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final InvoiceDesignFragment host;

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        host.showSignature = checked;
        host.design.addSign = checked;
        // Turning it on with no signature loaded opens the signature screen (request code 876)
        // instead of redrawing the preview.
        if (host.signatureBitmap == null && checked) {
            Intent intent = new Intent(host.context, SignatureActivityTab.class);
            intent.putExtra("sign_id", host.signatureId);
            host.startActivityForResult(intent, 876);
        } else {
            host.refreshPreviews();
        }
    }

    public SignatureToggleListener(InvoiceDesignFragment host) {
        this.host = host;
    }
}
