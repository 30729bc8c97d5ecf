/*
 * Handles the Save button of VATActivity's add-rate dialog: it checks the name, parses the rate
 * and appends a TaxRecord to the activity's list, which then becomes the selected row. When the
 * activity's isNewTax flag is set, the record also gets a fresh id and timestamps, is inserted
 * locally and is uploaded on the executor. The local sync time is updated only after that upload
 * succeeds. Otherwise the record is only added to the list, without an id, and the activity's
 * taxId is cleared.
 */
package com.elnovel.invoice.ui.invoice;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.TaxRecord;
import app.util.AppUtils;

import java.util.UUID;

public final class AddTaxRateListener implements DialogInterface.OnClickListener {
	public final VATActivity activity;
	public final EditText nameEdit;
	public final AmountEditText rateEdit;

	/**
	 * @param activity screen the new tax rate is added to
	 * @param nameEdit tax name
	 * @param rateEdit tax rate
	 */
	public AddTaxRateListener(VATActivity activity, EditText nameEdit, AmountEditText rateEdit) {
		this.activity = activity;
		this.nameEdit = nameEdit;
		this.rateEdit = rateEdit;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// name stays null when the field has no text; the check below treats null like an empty
		// name, shows a toast and returns before any activity state changes.
		String name = null;
		if (nameEdit.getText() != null) {
			name = app.invoice.AppUtils.getTrimmedText(nameEdit);
		}
		if (TextUtils.isEmpty(name) || name.length() <= 0) {
			Toast.makeText(activity, activity.getResources().getString(R.string.enter_tax_name), Toast.LENGTH_LONG).show();
			return;
		}
		activity.taxName = name;
		// A rate that Double.parseDouble rejects, such as "12,5" or an empty string, falls back to
		// 0.00 instead of blocking the save.
		if (rateEdit.getText() != null) {
			try {
				String rateStr = rateEdit.getText().toString();
				Log.e("rate Str>>>>", rateStr + "<<<<");
				activity.taxRate = Double.parseDouble(rateStr);
			} catch (NumberFormatException exception) {
				exception.printStackTrace();
				activity.taxRate = 0.00;
			}
		} else {
			activity.taxRate = 0.00;
		}
		final TaxRecord record = new TaxRecord();
		record.name = activity.taxName;
		record.rate = activity.taxRate;
		if (activity.isNewTax) {
			// The network time is used for both createAt and editAt, and taxId is set so that the
			// activity's Save menu returns this new tax.
			long currentTime = AppUtils.getNetworkTime();
			final String newId = UUID.randomUUID().toString();
			record.id = newId;
			record.createAt = currentTime;
			record.editAt = currentTime;
			activity.taxId = newId;
			activity.taxDatabase.insertTax(MyApplication.userId, record, 0);
			activity.executor.execute(new Runnable() {
				@Override
				public void run() {
					// The upload uses a second network time; the record keeps the createAt taken
					// before.
					long syncTime = AppUtils.getNetworkTime();
					String info = SyncHelper.taxToJson(record);
					InvoiceTable table = new InvoiceTable();
					table.setContentInfo(info);
					table.setDataID(newId);
					table.setUserID(MyApplication.userId);
					table.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
					table.setDataType("5");
					try {
						CloudSync.saveTable(table);
						activity.taxDatabase.updateTaxSyncTime(newId,syncTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			activity.taxId = null;
		}
		// The record is appended, so size minus one selects it; with "no tax" plus two saved rates
		// the list grows to four and position 3 is selected.
		activity.taxes.add(record);
		activity.taxAdapter.setItems(activity.taxes);
		activity.taxAdapter.selectedPosition = activity.taxes.size() - 1;
		activity.taxAdapter.notifyDataSetChanged();
	}
}
