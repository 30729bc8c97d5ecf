package app.settings;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import java.util.UUID;

import cloud.CloudSync;
import model.TaxRecord;
import app.util.AppUtils;

/**
 * Handles the Save button of the rate dialog built by TaxFragment.showRateDialog. It checks the
 * name and the rate. Then it either updates the rate at position (mode 1) or appends a new one,
 * writes it to taxDb, and updates the default-rate choice and the list. Only edits queue a cloud
 * update on the fragment's executor.
 */
public final class SaveRateClickListener implements DialogInterface.OnClickListener {
    public final TaxFragment fragment;
    public final EditText nameEdit;
    public final AmountEditText rateEdit;
    /**
     * 1 edits the rate at position; any other value adds a new rate.
     */
    public final int mode;
    /**
     * Index into fragment.rates, used only in edit mode.
     */
    public final int position;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String name = null;
        if (this.nameEdit.getText() != null) {
            name = this.nameEdit.getText().toString();
        }

        String rateStr = null;
        if (this.rateEdit.getText() != null) {
            // Removes the percent sign and turns a decimal comma into a point, so "7,5%" parses as
            // 7.5.
            rateStr = this.rateEdit.getText().toString().replace("%", "").replace(",", ".");
        }

        // The name is checked before the rate. Each failed check shows a toast and returns without
        // saving, while the AlertDialog button still closes the dialog.
        if (TextUtils.isEmpty(name)) {
            TaxFragment.showToast(this.fragment, this.fragment.getResources().getString(R.string.enter_tax_name));
            return;
        }

        if (TextUtils.isEmpty(rateStr)) {
            TaxFragment.showToast(this.fragment, this.fragment.getResources().getString(R.string.enter_tax_rate));
            return;
        }

        double rateValue = 0.0;

        try {
            // Text that is not a number, such as "7.5.1", shows the format-error toast and saves
            // nothing.
            rateValue = Double.parseDouble(rateStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            TaxFragment.showToast(this.fragment, this.fragment.getResources().getString(R.string.rate_number_format_error));
            return;
        }

        // Local clock time for editAt and createAt; the cloud task uses network time instead.
        long now = System.currentTimeMillis();
        TaxRecord rate;

        if (this.mode == 1) {
            // Edit mode
            rate = this.fragment.rates.get(this.position);
            rate.name = name;
            rate.editAt = now;
            rate.rate = rateValue;
            this.fragment.taxDb.updateTax(rate, 0);
            // A local alias that the anonymous Runnable below can capture.
            TaxRecord recordCopy = rate;

            // The cloud update queues behind earlier executor work. taxDb.updateTaxSyncTime runs only after it
            // succeeds, with the same network time.
            this.fragment.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    long syncTime = AppUtils.getNetworkTime();
                    try {
                        CloudSync.updateTaxRate(recordCopy, MyApplication.userId, syncTime);
                        SaveRateClickListener.this.fragment.taxDb.updateTaxSyncTime(recordCopy.id, syncTime);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            // Add mode
            rate = new TaxRecord();
            rate.id = UUID.randomUUID().toString();
            rate.rate = rateValue;
            rate.editAt = now;
            rate.createAt = now;
            rate.name = name;
            this.fragment.taxDb.insertTax(MyApplication.userId, rate, 0);
            // Appended last, so it is listed just above the footer row.
            this.fragment.rates.add(rate);
            this.fragment.adapter.setRates(this.fragment.rates);
        }

        // A checked box makes this rate the default. An unchecked box clears the default only when
        // showRateDialog found that this rate was the default; otherwise the existing default
        // stays.
        if (this.fragment.setAsDefault) {
            this.fragment.defaultRateId = rate.id;
            this.fragment.adapter.selectedName = this.fragment.defaultRateId;
        } else if (this.fragment.defaultRateExists) {
            this.fragment.defaultRateId = null;
            this.fragment.adapter.selectedName = null;
        }

        // Runs in both modes, after the default choice is set on the adapter.
        this.fragment.adapter.notifyDataSetChanged();
    }

    public SaveRateClickListener(TaxFragment fragment, EditText nameEdit, AmountEditText rateEdit, int mode, int position) {
        this.fragment = fragment;
        this.nameEdit = nameEdit;
        this.rateEdit = rateEdit;
        this.mode = mode;
        this.position = position;
    }
}
