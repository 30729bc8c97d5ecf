/*
 * Handles the popup menu for the bank payment entry on PaymentInsSetUpActivityTab. Edit opens
 * SetUpBankActivityTab pre-filled with the tab's current bank name, number and payee, and expects
 * a result under request code 867. Delete clears those fields and both bank flags on the tab, then
 * asks the tab to rebuild its sections with updateSections.
 */
package app.settings;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.elnovel.invoice.ui_tab.settings.PaymentInsSetUpActivityTab;
import com.elnovel.invoice.ui_tab.settings.SetUpBankActivityTab;
import com.elnovel.invoicepro.a.R;

public final class BankMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final PaymentInsSetUpActivityTab tab;

    public BankMenuListener(PaymentInsSetUpActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            Intent intent = new Intent(tab, SetUpBankActivityTab.class);
            intent.putExtra("bank_name", tab.bankName);
            intent.putExtra("bank_num", tab.bankNum);
            intent.putExtra("payee", tab.payee);
            // Request code 867 lets the tab's result handler tell this edit apart from other
            // results.
            tab.startActivityForResult(intent, 867);
        } else if (item.getItemId() == R.id.delete) {
            tab.bankEnabled = false;
            tab.bankSwitchOn = false;
            tab.payee = null;
            tab.bankName = null;
            tab.bankNum = null;
            tab.updateSections();
        }
        // False leaves the click unconsumed for either item.
        return false;
    }
}
