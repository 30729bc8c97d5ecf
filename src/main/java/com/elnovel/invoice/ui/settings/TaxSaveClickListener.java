/*
 * Saves the contents of a tax dialog. It reads the name and rate fields, rejects an empty name, an
 * empty rate or a rate that will not parse, then either edits the tax at `position` or creates a
 * new one. An edit is written to the local database at once and then uploaded to the cloud on the
 * activity's executor. A new tax is inserted locally and appended to the activity's list.
 * Afterwards the activity's flags decide whether the saved tax becomes the default selection, and
 * the adapter is refreshed.
 */
package com.elnovel.invoice.ui.settings;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import model.TaxRecord;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.UUID;

public final class TaxSaveClickListener implements DialogInterface.OnClickListener {
    public final TaxActivity activity;
    public final EditText nameInput;
    public final AmountEditText rateInput;
    public final int editMode;
    public final int position;

    public TaxSaveClickListener(TaxActivity activity, EditText nameInput, AmountEditText rateInput, int editMode, int position) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.rateInput = rateInput;
        this.editMode = editMode;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String name = nameInput.getText() != null ? nameInput.getText().toString() : null;
        String rateStr = null;
        if (rateInput.getText() != null) {
            // Strips the percent sign and turns a decimal comma into a dot, so "7,5%" becomes
            // "7.5", which `Double.parseDouble` accepts.
            rateStr = rateInput.getText().toString().replace("%", "").replace(",", ".");
        }
        // The name is checked before the rate. Each failed check shows a toast and returns before
        // anything is saved.
        if (TextUtils.isEmpty(name)) {
            TaxActivity.showToast(activity, activity.getResources().getString(R.string.enter_tax_name));
            return;
        }
        if (TextUtils.isEmpty(rateStr)) {
            TaxActivity.showToast(activity, activity.getResources().getString(R.string.enter_tax_rate));
            return;
        }
        double rate = 0;
        try {
            // Text such as "1.2.3" or "abc" throws here and is reported with its own toast instead
            // of being saved as 0.
            rate = Double.parseDouble(rateStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            TaxActivity.showToast(activity, activity.getResources().getString(R.string.rate_number_format_error));
            return;
        }
        long now = System.currentTimeMillis();
        TaxRecord taxRate;
        // An `editMode` of 1 edits the entry at `position` in place. Any other value creates a new
        // tax.
        if (editMode == 1) {
            taxRate = activity.taxRates.get(position);
            taxRate.name = name;
            taxRate.editAt = now;
            taxRate.rate = rate;
            // The local write runs on the calling thread, before the cloud upload starts.
            activity.database.updateTax(taxRate, 0);
            // `taxRate` is assigned in both branches, so it is not effectively final. The
            // anonymous `Runnable` needs this final copy of the reference.
            final TaxRecord captured = taxRate;
            activity.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The sync stamp uses network time rather than the device clock.
                    long now = AppUtils.getNetworkTime();
                    try {
                        CloudSync.updateTaxRate(captured, MyApplication.userId, now);
                        // The sync time is recorded only after the upload returns without
                        // throwing. A failed upload leaves the stored sync time unchanged.
                        activity.database.updateTaxSyncTime(captured.id, now);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            taxRate = new TaxRecord();
            // A new tax gets a random UUID as its id, and its create and edit times are the same
            // instant.
            taxRate.id = UUID.randomUUID().toString();
            taxRate.rate = rate;
            taxRate.editAt = now;
            taxRate.createAt = now;
            taxRate.name = name;
            activity.database.insertTax(MyApplication.userId, taxRate, 0);
            // Only the create path hands the list to the adapter again. The edit path changed an
            // object that is already in the list.
            activity.taxRates.add(taxRate);
            activity.adapter.setRates(activity.taxRates);
        }
        // If `startYearSet` is true, the saved tax becomes the default and is selected. Otherwise,
        // if `defaultRateEdited` is true, the default is cleared. If neither is true, the
        // selection is left as it was.
        if (activity.startYearSet) {
            activity.defaultTaxId = taxRate.id;
            activity.adapter.selectedName = activity.defaultTaxId;
        } else if (activity.defaultRateEdited) {
            activity.defaultTaxId = null;
            activity.adapter.selectedName = null;
        }
        // Runs on both paths, so the edited or added row and any change to the selection are
        // redrawn.
        activity.adapter.notifyDataSetChanged();
    }
}
