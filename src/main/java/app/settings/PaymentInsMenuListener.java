/*
 * Handles the popup menu for the PayPal entry on PaymentInsSetUpActivityTab. The edit item opens
 * PaypalSetupActivityTab with the current account and expects a result under request code 868. The
 * item with id account clears the PayPal flag and account, then rebuilds the tab's sections.
 */
package app.settings;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.elnovel.invoice.ui_tab.settings.PaymentInsSetUpActivityTab;
import com.elnovel.invoice.ui_tab.settings.PaypalSetupActivityTab;
import com.elnovel.invoicepro.a.R;

public final class PaymentInsMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final PaymentInsSetUpActivityTab tab;

    public PaymentInsMenuListener(PaymentInsSetUpActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            Intent intent = new Intent(tab, PaypalSetupActivityTab.class);
            intent.putExtra("account", tab.paypalAccount);
            tab.startActivityForResult(intent, 868);
        } else if (item.getItemId() == R.id.account) {
            tab.paypalEnabled = false;
            tab.paypalAccount = null;
            tab.updateSections();
        }
        // False leaves the click unconsumed in every case.
        return false;
    }
}
