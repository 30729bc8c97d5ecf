/*
 * Handles the bank entry's popup menu in PaymentInsFragment. Edit opens the tablet bank setup
 * screen filled in from the fragment's bank fields. Delete clears those fields on the fragment
 * itself.
 */
package app.settings;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.elnovel.invoice.ui_tab.settings.SetUpBankActivityTab;
import com.elnovel.invoicepro.a.R;

public final class FragmentBankMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final PaymentInsFragment fragment;

    public FragmentBankMenuListener(PaymentInsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item.getItemId() == R.id.edit){
            Intent intent = new Intent(fragment.context, SetUpBankActivityTab.class);
            intent.putExtra("bank_name", fragment.bankName);
            intent.putExtra("bank_num", fragment.bankNumber);
            intent.putExtra("payee", fragment.payeeName);
            // Started from the fragment rather than its context, so the result with request code
            // 867 comes back to the fragment's onActivityResult.
            fragment.startActivityForResult(intent, 867);
        }else if(item.getItemId() == R.id.delete){
            // Both flags and all three bank fields are cleared before refreshPaymentViews runs.
            fragment.bankEnabled = false;
            fragment.bankAccepted = false;
            fragment.payeeName = null;
            fragment.bankName = null;
            fragment.bankNumber = null;
            fragment.refreshPaymentViews();
        }
        // Returns false on every path, which reports the menu click as not consumed.
        return false;
    }
}
