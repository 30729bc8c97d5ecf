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
            Intent intent1 = new Intent(activity, SetUpBankActivity.class);
            intent1.putExtra("bank_name", activity.bankName);
            intent1.putExtra("bank_num", activity.bankNum);
            intent1.putExtra("payee", activity.payee);
            activity.startActivityForResult(intent1, 867);
        } else if (item.getItemId() == R.id.delete) {
            activity.bankEnabled = false;
            activity.bankAccepted_init = false;
            activity.payee = null;
            activity.bankName = null;
            activity.bankNum = null;
            activity.refreshViews();
        }
        return false;
    }
}
