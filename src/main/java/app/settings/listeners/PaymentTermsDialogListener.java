/*
 * Confirm handler for the custom payment terms dialog. It parses the typed number of days into
 * selectedTerms. For a positive result it shows that value as the custom choice and clears any
 * preset selection in the list.
 */
package app.settings.listeners;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elnovel.invoice.ui.settings.PaymentTermsActivity;
import com.elnovel.invoicepro.a.R;

import app.adapter.PaymentTermsAdapter;

public final class PaymentTermsDialogListener implements DialogInterface.OnClickListener {

    public final PaymentTermsActivity activity;

    public final EditText editText;

    public PaymentTermsDialogListener(PaymentTermsActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (editText.getText() != null && !TextUtils.isEmpty(editText.getText().toString().trim())) {
            try {
                // The trimmed text is parsed, so "abc" throws, is caught, and leaves
                // the previous selectedTerms in place.
                activity.selectedTerms = Integer.parseInt(editText.getText().toString().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Blank or whitespace-only input resets the terms to 0, which blanks the custom label
            // below.
            activity.selectedTerms = 0;
        }

        // Zero or a negative value, such as -5, takes the else branch and empties the custom text.
        // Otherwise 30 shows as 30 followed by the days string.
        if (activity.selectedTerms > 0) {
            activity.customTermsText.setText(activity.selectedTerms + " " + activity.getResources().getString(R.string.days));
            activity.customCheck.setVisibility(View.VISIBLE);
            // The activity's position and the adapter's selectedIndex are both set to -1, so no
            // preset row stays checked once a custom value wins. notifyDataSetChanged then redraws
            // the rows.
            activity.selectedPosition = -1;
            PaymentTermsAdapter termsAdapter = activity.termsAdapter;
            termsAdapter.selectedIndex = -1;
            termsAdapter.notifyDataSetChanged();
        } else {
            activity.customTermsText.setText("");
        }
    }
}
