/*
 * Handles the popup menu for the PayPal entry on the payment setup screen. The edit item opens the
 * PayPal setup screen with the current account under request code 868. The item with id account
 * disables PayPal, clears the account and redraws through refreshViews.
 */
package app.settings.listeners;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.elnovel.invoice.ui.settings.PaymentInsSetUpActivity;
import com.elnovel.invoice.ui.settings.PaypalSetupActivity;
import com.elnovel.invoicepro.a.R;

public final class PaymentMethodMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final PaymentInsSetUpActivity activity;

    public PaymentMethodMenuListener(PaymentInsSetUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            Intent intent = new Intent(activity, PaypalSetupActivity.class);
            intent.putExtra("account", activity.paypalAccount);
            activity.startActivityForResult(intent, 868);
        } else if (item.getItemId() == R.id.account) {
            activity.paypalEnabled = false;
            activity.paypalAccount = null;
            activity.refreshViews();
        }
        // Returns false for both items, so the click stays unconsumed.
        return false;
    }
}
