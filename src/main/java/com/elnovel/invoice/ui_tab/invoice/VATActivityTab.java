/*
 * Lets the user pick a tax rate, add custom rates, delete stored ones and toggle whether tax is
 * inclusive, then returns the choice to the caller. onCreate reads the starting selection from the
 * intent, wires up the list, dialogs and switch, and queues a load of stored rates on a
 * single-thread executor. The loaded list comes back to the UI thread through refreshHandler. The
 * selection lives in the public fields taxId, taxName, taxRate and taxInclusive, which the list
 * listener, the long-click delete and AddTaxRateClickListener write. The save menu item sends
 * those fields back in a Bundle. Because the executor has one thread, the load, uploads and
 * deletes run in the order they are queued.
 */
package com.elnovel.invoice.ui_tab.invoice;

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

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;

import app.adapter.TaxListAdapter;
import app.invoice.actions.EmptyDialogClickListener;
import app.invoice.actions.VatCheckedChangeListener;
import app.invoice.actions.VatSwitchCancelListener;
import app.invoice.actions.VatSwitchConfirmListener;
import app.list.PasswordLockActivity;
import model.TaxRecord;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VATActivityTab extends PasswordLockActivity {

    /**
     * Index at which the no-tax row is inserted; the list code treats that row as index 0.
     */
    public static final int DEFAULT_VALUE = 0;
    public InvoiceDao repository;
    public ExecutorService executor;
    public TextView addRateView;
    /**
     * Current selection, written by onSelect, the load task and AddTaxRateClickListener, and
     * returned by the save menu item.
     */
    public String taxId;
    public String taxName;
    public double taxRate;
    public int taxInclusive;
    public ListView listView;
    public TaxListAdapter adapter;
    public ArrayList<TaxRecord> taxRates;
    /**
     * Index of the selected row in taxRates, kept in step with adapter.selectedPosition by
     * onSelect, the delete handler and refreshHandler.
     */
    public int selectedPosition = 0;
    /**
     * Starts true and is not changed in this class; AddTaxRateClickListener stores and uploads new
     * rates only while it is set.
     */
    public boolean isNewRate = true;
    /**
     * Set by a real touch on the switch, so that only user-made changes open the confirmation
     * dialog.
     */
    public boolean inclusiveTouched = false;
    public Switch inclusiveSwitch;
    /**
     * Position supplied by the caller and passed back unchanged in the result; it stays -1 when
     * the intent gives none.
     */
    public int position=-1;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vat);
        Intent intent = getIntent();

        if (intent!=null){
            // tax_id is read only when present, so taxId otherwise stays null and the load treats
            // a rate above 0 as a custom one.
            if (intent.hasExtra("tax_id")) {
                taxId = intent.getStringExtra("tax_id");
            }
            taxName=intent.getStringExtra("tax_name");
            // A missing tax_rate gives 0.0, and a missing tax_inclusive gives 0, which is not
            // inclusive.
            taxRate=intent.getDoubleExtra("tax_rate", 0.0);
            taxInclusive=intent.getIntExtra("tax_inclusive", 0);
            if (intent.hasExtra("position")){
                position=intent.getIntExtra("position", -1);
            }
        }
        taxRates=new ArrayList<>();
        repository = new InvoiceDao(this);
        // One worker thread makes queued tasks run strictly in order.
        executor = Executors.newFixedThreadPool(1);
        setDialogSize();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        listView=findViewById(R.id.listView);
        addRateView = findViewById(R.id.add_rate_tv);
        inclusiveSwitch=findViewById(R.id.inclusive_sw);
        // The switch is set before its listeners are attached, so this does not open the notice
        // dialog.
        inclusiveSwitch.setChecked(taxInclusive == 1);
        listView.setDividerHeight(0);
        adapter=new TaxListAdapter(this);
        listView.setAdapter(adapter);
        adapter.listener = new TaxListAdapter.TaxSelectListener() {
            @Override
            public void onSelect(int position) {
                // position 0 is the "no tax" entry
                if (position==0){
                    taxName=getResources().getString(R.string.no_tax);
                    taxId=null;
                    taxRate=0;
                    // Choosing no tax also resets taxInclusive to 0.
                    taxInclusive= 0;
                }else {
                    // Other rows copy the stored name, id and rate but leave taxInclusive as it
                    // was.
                    TaxRecord record=taxRates.get(position);
                    taxName=record.name;
                    taxId=record.id;
                    taxRate=record.rate;
                }

                selectedPosition=position;
                adapter.selectedPosition=position;
                adapter.notifyDataSetChanged();
            }
        };
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                // Returning false for row 0 keeps the no-tax row from being deleted.
                if (index == 0) {
                    return false;
                }
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(VATActivityTab.this);
                LayoutInflater layoutInflater = LayoutInflater.from(VATActivityTab.this);
                View mView = layoutInflater.inflate(R.layout.dialog_delete, null);

                TextView deleteView=mView.findViewById(R.id.delete_tv);
                builder.setView(mView);
                final Dialog dialog = builder.create();
                dialog.show();
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // index is the row that was long-clicked when the dialog opened; taxRates
                        // is read again when delete is tapped.
                        TaxRecord tax=taxRates.get(index);
                        // This local shadows the taxId field; the selection follows the removed row.
                        String taxId=tax.id;
                        taxRates.remove(index);
                        // Shifting keeps the same record selected: with row 4 selected, deleting
                        // row 2 moves the selection to 3. Deleting the selected row itself falls
                        // back to no tax through onSelect(0).
                        if (index == selectedPosition) {
                            adapter.listener.onSelect(0);
                        } else if (index < selectedPosition) {
                            selectedPosition--;
                        }
                        adapter.selectedPosition = selectedPosition;
                        adapter.setItems(taxRates);
                        adapter.notifyDataSetChanged();
                        long now=System.currentTimeMillis();
                        // This call runs at once with the device time. The cloud delete runs later
                        // with network time, and updateTaxSyncTime is skipped if deleteItem throws.
                        repository.markTaxDeleted(taxId,now);
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                long sendTime= AppUtils.getNetworkTime();
                                try {
                                    CloudSync.deleteItem(taxId, MyApplication.userId, sendTime);
                                    repository.updateTaxSyncTime(taxId, sendTime);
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

        addRateView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflater = LayoutInflater.from(VATActivityTab.this);
                View mView = layoutInflater.inflate(R.layout.dialog_add_rate, null);
                EditText nameText =mView.findViewById(R.id.name_et);
                AmountEditText rateText = mView.findViewById(R.id.rate_et);
                CheckBox checkBox = (CheckBox) mView.findViewById(R.id.apply_cb);
                androidx.appcompat.app.AlertDialog.Builder mAlertDialog = new androidx.appcompat.app.AlertDialog.Builder(VATActivityTab.this);
                mAlertDialog.setTitle(R.string.other_rate);
                mAlertDialog.setView(mView);
                // The save button hands the dialog's fields to AddTaxRateClickListener, which
                // appends the rate to taxRates and selects it.
                mAlertDialog.setPositiveButton(R.string.save, new AddTaxRateClickListener(VATActivityTab.this,nameText, rateText));
                mAlertDialog.setNegativeButton(R.string.cancel, new EmptyDialogClickListener());
                Dialog myAlertDialog = mAlertDialog.create();
                myAlertDialog.show();
                checkBox.setOnCheckedChangeListener(new VatCheckedChangeListener(VATActivityTab.this));
            }
        });
        inclusiveSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                inclusiveTouched=true;
                // Returning false lets the switch still handle the touch and toggle.
                return false;
            }
        });
        inclusiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes made before any touch skip the dialog. The flag is not cleared in this
                // class, so after the first touch every change prompts.
                if (inclusiveTouched){
                    androidx.appcompat.app.AlertDialog.Builder amountDialog = new androidx.appcompat.app.AlertDialog.Builder(VATActivityTab.this);
                    amountDialog.setTitle(R.string.notice);
                    amountDialog.setMessage(R.string.add_to_future_notice_content);
                    amountDialog.setPositiveButton(R.string.save, new VatSwitchConfirmListener(VATActivityTab.this));
                    amountDialog.setNegativeButton(R.string.cancel, new VatSwitchCancelListener(VATActivityTab.this));
                    Dialog dialog = amountDialog.create();
                    dialog.show();
                }
            }
        });
        // Runs on the worker thread and replaces taxRates with a fresh list from the repository.
        // The adapter sees the list only when refreshHandler runs on the UI thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                taxRates=repository.getTaxRates(MyApplication.userId);
                TaxRecord noTax=new TaxRecord();
                noTax.name=getResources().getString(R.string.no_tax);
                // Row 0 is the no-tax entry with no id, so stored rates start at index 1.
                taxRates.add(DEFAULT_VALUE, noTax);
                // An incoming rate with no id and a value above 0 is shown as an extra last row
                // and selected; with two stored rates it lands at index 3. It is not saved to the
                // repository here.
                if (TextUtils.isEmpty(taxId) && taxRate>0){
                    TaxRecord otherRate=new TaxRecord();
                    otherRate.name=taxName;
                    otherRate.rate=taxRate;
                    taxRates.add(otherRate);
                    selectedPosition=taxRates.size()-1;
                    refreshHandler.sendEmptyMessage(REFRESH_DATA);
                    return;
                }
                // Otherwise the row whose id equals taxId is selected, and its stored name and
                // rate replace the intent values. With no match, selectedPosition stays 0, the
                // no-tax row.
                for (TaxRecord record:taxRates){
                    String rateId=record.id;
                    if (!TextUtils.isEmpty(taxId) && taxId.equals(rateId)){
                        selectedPosition=taxRates.indexOf(record);
                        taxName=record.name;
                        taxRate=record.rate;
                        Log.e("select tex", taxName + " " + taxRate + "  " + taxId);
                    }
                }
                refreshHandler.sendEmptyMessage(REFRESH_DATA);
            }
        });

    }


    private static final int REFRESH_DATA = -1;

    /**
     * Created with the activity on the UI thread, so handleMessage runs there. Every message,
     * whatever its what value, pushes taxRates and selectedPosition to the adapter.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adapter.setItems(taxRates);
            adapter.selectedPosition=selectedPosition;
            Log.e("tax check", selectedPosition+" ");
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // Only the save item sets a result; any other item finishes without setting one here.
        if (item.getItemId() == R.id.save) {
            Log.e("save tex", taxName + " " + taxRate + "  " + taxId);
            Intent intent=new Intent();
            Bundle bundle=new Bundle();
            bundle.putString("tax_id",taxId);
            bundle.putString("tax_name",taxName);
            // The keys differ from the ones read in onCreate: "rate" and "inclusive" here versus
            // "tax_rate" and "tax_inclusive" on entry, all wrapped under "data".
            bundle.putDouble("rate",taxRate);
            bundle.putInt("inclusive",taxInclusive);
            bundle.putInt("position", position);
            intent.putExtra("data",bundle);
            setResult(RESULT_OK,intent);
        }
        finish();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public final void onDestroy() {
        // shutdown lets already-queued tasks, such as pending uploads or deletes, finish but
        // refuses new ones.
        executor.shutdown();
        super.onDestroy();
    }


}
