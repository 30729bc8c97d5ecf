/*
 * Dialog OK handler for a custom payment-term length. It reads a day count from the EditText into
 * the tab's selectedTerms. When the count is positive, it shows it as "N days" with the custom
 * check icon and clears the preset list selection.
 */
package app.settings;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elnovel.invoice.ui_tab.settings.PaymentTermsActivityTab;
import com.elnovel.invoicepro.a.R;

public final class PaymentDaysDialogListener implements DialogInterface.OnClickListener {

    public final EditText input;
    public final PaymentTermsActivityTab tab;

    public PaymentDaysDialogListener(PaymentTermsActivityTab tab, EditText input) {
        this.tab = tab;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Empty or whitespace-only input means zero days.
        if (input.getText() == null || TextUtils.isEmpty(input.getText().toString().trim())) {
            tab.selectedTerms = 0;
        } else {
            try {
                // Parses the trimmed text. If parsing fails, selectedTerms keeps its previous
                // value.
                tab.selectedTerms = Integer.parseInt(input.getText().toString().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A positive count deselects every preset (index -1) in both the tab and its adapter; for
        // example, "30" shows "30 days". Zero or a negative count only blanks the label.
        if (tab.selectedTerms > 0) {
            tab.customTermsText.setText(tab.selectedTerms + " " + tab.getResources().getString(R.string.days));
            tab.customCheckIcon.setVisibility(View.VISIBLE);
            tab.selectedIndex = -1;
            tab.termsAdapter.selectedIndex = -1;
            tab.termsAdapter.notifyDataSetChanged();
        } else {
            tab.customTermsText.setText("");
        }
    }
}
