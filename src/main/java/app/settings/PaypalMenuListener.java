/*
 * Popup menu handler for the paypal section of PaymentInsFragment. The edit item reopens
 * PaypalSetupActivityTab with the current account under request code 868, which the fragment's
 * onActivityResult handles, and the account item removes the account.
 */
package app.settings;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.elnovel.invoice.ui_tab.settings.PaypalSetupActivityTab;
import com.elnovel.invoicepro.a.R;

public final class PaypalMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final PaymentInsFragment fragment;

    public PaypalMenuListener(PaymentInsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item.getItemId() == R.id.edit){
            Intent intent = new Intent(fragment.context, PaypalSetupActivityTab.class);
            intent.putExtra("account", fragment.paypalAccount);
            fragment.startActivityForResult(intent, 868);
        }else if(item.getItemId() == R.id.account){
            // With the account null, refreshPaymentViews also sets paypalAccepted false and
            // unchecks the switch.
            fragment.paypalEnabled = false;
            fragment.paypalAccount = null;
            fragment.refreshPaymentViews();
        }
        return false;
    }
}
