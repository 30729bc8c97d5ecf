/*
 * Lets the user pick a tax rate for a document and returns it. onCreate reads the current tax from
 * intent extras, then loads saved rates on a single-thread executor, puts a "no tax" entry at
 * index 0, finds the selected row and posts to handler, which refreshes the adapter. Tapping a row
 * copies that rate into taxName, taxId and taxRate. A long press deletes a rate locally and in the
 * cloud, the add view opens a dialog handled by AddTaxRateListener, and user changes to the
 * inclusive switch ask for confirmation. The Save menu item returns the chosen fields in a bundle
 * under "data".
 */
package com.elnovel.invoice.ui.invoice;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import app.adapter.TaxListAdapter;
import base.BaseActivity;
import cloud.CloudSync;
import app.invoice.ui.ApplyFutureCheckListener;
import app.invoice.ui.EmptyDialogClickListener;
import app.invoice.ui.InclusiveCancelListener;
import app.invoice.ui.InclusiveSaveListener;
import model.TaxRecord;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * select tax rate
 */

public class VATActivity extends BaseActivity {
    public static final int DEFAULT_INDEX = 0;
    public ListView listView;
    /**
     * Once loading finishes, index 0 is the "no tax" placeholder and every other index matches the
     * adapter's row positions.
     */
    public ArrayList<TaxRecord> taxes;
    public TextView addRateView;
    public String taxName, taxId;
    public double taxRate;
    /**
     * While true, AddTaxRateListener stores new rates in the database and uploads them; otherwise
     * they are only added to the list.
     */
    public boolean isNewTax = true;
    /**
     * 1 means tax-inclusive and checks the switch; onSelect(0) resets it to 0.
     */
    public int inclusive;
    public int selectedIndex = 0;
    /**
     * Set by a touch so that only user changes to the switch open the notice dialog; changes made
     * in code do not.
     */
    public boolean inclusiveChanged = false;
    public TaxListAdapter taxAdapter;
    public Switch inclusiveSwitch;
    public InvoiceDao taxDatabase;
    public ExecutorService executor;
    /**
     * Stays -1 when no "position" extra is given, and is returned unchanged in the result bundle.
     */
    public int initialPosition = -1;
    /**
     * Created on the main thread, so handleMessage runs there; the message contents are ignored
     * and the adapter re-reads taxes and selectedIndex.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            taxAdapter.setItems(taxes);
            taxAdapter.selectedPosition = selectedIndex;
            taxAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vat);
        Intent intent = getIntent();
        if (intent != null) {
            // taxId stays null without the extra; taxName may also be null when that extra is
            // missing.
            if (intent.hasExtra("tax_id")) {
                taxId = intent.getStringExtra("tax_id");
            }
            taxName = intent.getStringExtra("tax_name");
            taxRate = intent.getDoubleExtra("tax_rate", 0);
            inclusive = intent.getIntExtra("tax_inclusive", 0);
            if (intent.hasExtra("position")) {
                initialPosition = intent.getIntExtra("position", -1);
            }
        }
        taxes = new ArrayList<>();
        taxDatabase = new InvoiceDao(this);
        // One thread, so loading, uploads and deletions run in the order they were submitted.
        executor = Executors.newFixedThreadPool(1);
        getSupportActionBar().setTitle(R.string.vat);
        listView = (ListView) findViewById(R.id.listView);
        addRateView = (TextView) findViewById(R.id.add_rate_tv);
        inclusiveSwitch = (Switch) findViewById(R.id.inclusive_sw);
        inclusiveSwitch.setChecked(inclusive == 1);
        listView.setDividerHeight(0);
        taxAdapter = new TaxListAdapter(this);
        listView.setAdapter(taxAdapter);
        // Row 0 is the "no tax" placeholder: it clears the id and rate and resets inclusive to 0.
        // Any other row copies its record's name, id and rate.
        taxAdapter.listener = new TaxListAdapter.TaxSelectListener() {
            @Override
            public void onSelect(int position) {
                //select tax rate
                if (position == 0) {
                    taxName = getResources().getString(R.string.no_tax);
                    taxId = null;
                    taxRate = 0.00;
                    inclusive = 0;
                } else {
                    TaxRecord tax = taxes.get(position);
                    taxName = tax.name;
                    taxId = tax.id;
                    taxRate = tax.rate;
                }
                selectedIndex = position;
                taxAdapter.selectedPosition = selectedIndex;
                taxAdapter.notifyDataSetChanged();
            }
        };
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false for row 0 keeps the placeholder from ever being deleted.
                if (position == 0) {
                    return false;
                }
                androidx.appcompat.app.AlertDialog.Builder deleteBuilder = new androidx.appcompat.app.AlertDialog.Builder(VATActivity.this);
                LayoutInflater inflater = LayoutInflater.from(VATActivity.this);
                View dialogView = inflater.inflate(R.layout.dialog_delete, null);
                TextView deleteBtn = (TextView) dialogView.findViewById(R.id.delete_tv);
                deleteBuilder.setView(dialogView);
                final Dialog dialog = deleteBuilder.create();
                dialog.show();
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaxRecord delTax = taxes.get(position);
                        String taxId = delTax.id;
                        taxes.remove(position);
                        // Deleting the selected row falls back to "no tax" through onSelect(0);
                        // deleting a row above it shifts the index down so the same tax stays
                        // selected. With row 3 selected, deleting row 1 gives index 2.
                        if (position == selectedIndex) {
                            taxAdapter.listener.onSelect(0);
                        } else if (position < selectedIndex) {
                            selectedIndex--;
                        }
                        taxAdapter.selectedPosition = selectedIndex;
                        taxAdapter.setItems(taxes);
                        taxAdapter.notifyDataSetChanged();
                        // The local deletion mark is written first; the cloud delete runs on the
                        // executor and records the sync time only if it succeeds.
                        long deleteTime = System.currentTimeMillis();
                        taxDatabase.markTaxDeleted(taxId, deleteTime);
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                long syncTime = AppUtils.getNetworkTime();
                                try {
                                    CloudSync.deleteItem(taxId, MyApplication.userId, syncTime);
                                    taxDatabase.updateTaxSyncTime(taxId, syncTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });
        addRateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //add other tax rate
                LayoutInflater inflater = LayoutInflater.from(VATActivity.this);
                View dialogView = inflater.inflate(R.layout.dialog_add_rate, null);
                EditText nameEdit = (EditText) dialogView.findViewById(R.id.name_et);
                AmountEditText rateEdit = (AmountEditText) dialogView.findViewById(R.id.rate_et);
                CheckBox applyCheckBox = (CheckBox) dialogView.findViewById(R.id.apply_cb);
                androidx.appcompat.app.AlertDialog.Builder addRateBuilder = new androidx.appcompat.app.AlertDialog.Builder(VATActivity.this);
                addRateBuilder.setTitle(R.string.other_rate);
                addRateBuilder.setView(dialogView);
                // AddTaxRateListener reads the two edit fields when Save is clicked, so it gets
                // the views rather than their current text.
                addRateBuilder.setPositiveButton(R.string.save, new AddTaxRateListener(VATActivity.this, nameEdit, rateEdit));
                addRateBuilder.setNegativeButton(R.string.cancel, new EmptyDialogClickListener());
                final Dialog dialog = addRateBuilder.create();
                dialog.show();
                applyCheckBox.setOnCheckedChangeListener(new ApplyFutureCheckListener(VATActivity.this));
            }
        });
        inclusiveSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the switch still handle the touch and toggle.
                inclusiveChanged = true;
                return false;
            }
        });
        inclusiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (inclusiveChanged) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(VATActivity.this);
                    builder.setTitle(R.string.notice);
                    builder.setMessage(R.string.add_to_future_notice_content);
                    builder.setPositiveButton(R.string.save, new InclusiveSaveListener(VATActivity.this));
                    builder.setNegativeButton(R.string.cancel, new InclusiveCancelListener(VATActivity.this));
                    final Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        // Runs off the main thread and replaces taxes with a new list; the fields written here are
        // read on the main thread after the handler message arrives.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                taxes = taxDatabase.getTaxRates(MyApplication.userId);
                TaxRecord no_tax_record = new TaxRecord();
                no_tax_record.name = getResources().getString(R.string.no_tax);
                taxes.add(0,no_tax_record);
                // A rate from the intent with no id is appended as an entry with no id and
                // selected; with two saved rates the list becomes no tax, A, B and the new entry,
                // and selectedIndex is 3.
                if (TextUtils.isEmpty(taxId) && taxRate > 0) {
                    final TaxRecord inv_tax = new TaxRecord();
                    inv_tax.name = taxName;
                    inv_tax.rate = taxRate;
                    taxes.add(inv_tax);
                    selectedIndex = taxes.size() - 1;
                    handler.sendEmptyMessage(-1);
                    return;
                }
                // Otherwise the record whose id equals taxId is selected, and its stored name and
                // rate replace the intent values; with no match, selectedIndex keeps its current
                // value, which is 0 unless a row was tapped.
                for (TaxRecord tax : taxes) {
                    String tax_id = tax.id;
                    if (!TextUtils.isEmpty(taxId) && taxId.equals(tax_id)) {
                        selectedIndex = taxes.indexOf(tax);
                        taxName = tax.name;
                        taxRate = tax.rate;
                    }
                }
                handler.sendEmptyMessage(-1);
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Only the Save item returns data, under the keys "rate" and "inclusive" rather than the
        // incoming "tax_rate" and "tax_inclusive".
        if (item.getItemId() == R.id.save) {
            Log.e("save tex", taxName + " " + taxRate + "  " + taxId);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("tax_id", taxId);
            bundle.putString("tax_name", taxName);
            bundle.putDouble("rate", taxRate);
            bundle.putInt("inclusive", inclusive);
            bundle.putInt("position", initialPosition);
            intent.putExtra("data", bundle);
            setResult(RESULT_OK, intent);
        }
        // Any other item also finishes the activity without setting a result, so the caller gets
        // RESULT_CANCELED.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        // shutdown lets queued sync tasks finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }
}
