/*
 * Handles the popup menu for the bank entry on the payment setup screen. The edit item opens the
 * bank setup screen, prefilled with the activity's current bank name, number and payee, under
 * request code 867. The delete item clears those three fields and both bank flags, then redraws
 * through refreshViews.
 */
package app.settings.listeners;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.elnovel.invoice.ui.settings.PaymentInsSetUpActivity;
import com.elnovel.invoice.ui.settings.SetUpBankActivity;
import com.elnovel.invoicepro.a.R;

public final class BankMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final PaymentInsSetUpActivity activity;

    public BankMenuListener(PaymentInsSetUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            Intent bankSetupIntent = new Intent(activity, SetUpBankActivity.class);
            bankSetupIntent.putExtra("bank_name", activity.bankName);
            bankSetupIntent.putExtra("bank_num", activity.bankNum);
            bankSetupIntent.putExtra("payee", activity.payee);
            activity.startActivityForResult(bankSetupIntent, 867);
        } else if (item.getItemId() == R.id.delete) {
            activity.bankEnabled = false;
            activity.bankAccepted_init = false;
            activity.payee = null;
            activity.bankName = null;
            activity.bankNum = null;
            activity.refreshViews();
        }
        // Returns false for either item, so the click is reported as not consumed.
        return false;
    }
}
