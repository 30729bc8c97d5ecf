/*
 * Mirrors the signature switch into both the style tab's showSignature flag and its design's
 * addSign flag. Turning the switch on while no signature bitmap exists opens the signature screen
 * with request code 876 and passes signatureId. Every other case, including turning it off, just
 * refreshes the previews.
 */
package app.settings;

import android.content.Intent;
import android.widget.CompoundButton;

import com.elnovel.invoice.ui_tab.settings.InvoiceStyleActivityTab;
import com.elnovel.invoice.ui_tab.settings.SignatureActivityTab;

public final class SignatureCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final InvoiceStyleActivityTab styleTab;

    public SignatureCheckListener(InvoiceStyleActivityTab styleTab) {
        this.styleTab = styleTab;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.styleTab.showSignature = isChecked;
        this.styleTab.design.addSign = isChecked;
        if (this.styleTab.signatureBitmap == null && isChecked) {
            Intent intent = new Intent(this.styleTab, SignatureActivityTab.class);
            intent.putExtra("sign_id", this.styleTab.signatureId);
            this.styleTab.startActivityForResult(intent, 876);
        } else {
            this.styleTab.refreshPreviews();
        }
    }
}
