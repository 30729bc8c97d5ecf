/*
 * Tax settings screen: it shows whether tax applies, a tax label, an inclusive flag, a start month
 * and day, and a list of tax rates with one default. onCreate builds the views and queues
 * TaxDataLoader on a single-thread executor. The loaded values live in the public fields, and
 * handler copies all of them into the views whenever it gets a message. Tapping a rate or the list
 * footer opens showRateDialog to edit or add a rate. A long press deletes a rate locally and then
 * in the cloud, and the start-date row opens a month and day wheel dialog. The menu's save item
 * writes the apply flag, label, default rate id, inclusive flag and tax number as JSON to the
 * local database.
 */
package com.elnovel.invoice.ui.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import app.invoice.InvoiceDao;
import app.wheel.ArrayWheelAdapter;

import app.adapter.RateListAdapter;
import base.BaseActivity;
import app.invoice.SyncHelper;
import model.TaxRecord;
import app.settings.listeners.DayWheelListener;
import app.settings.listeners.MonthWheelListener;
import app.settings.listeners.NoOpDialogListener;
import app.settings.listeners.TaxDataLoader;
import app.settings.listeners.TaxDialogClickListener;
import app.settings.listeners.TaxDialogConfirmListener;
import app.settings.listeners.TaxEnabledListener;
import app.settings.listeners.TaxRateConfirmListener;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;

import cloud.CloudSync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaxActivity extends BaseActivity implements View.OnClickListener{

    public InvoiceDao database;
    public ExecutorService executor;
    public ArrayList<TaxRecord> taxRates;
    public RateListAdapter adapter;

    public Switch applySwitch;
    /**
     * Defaults to true until loaded values replace it; it is sent to handler's setChecked calls
     * and into the saved JSON.
     */
    public boolean apply = true;

    public EditText taxLabelEdit; public String taxLabel, taxSettingsJson;

    public Switch inclusiveSwitch; public boolean inclusive;

    public TextView startYearText; public boolean startYearSet = false;
    public int startMonth = 1, startDay = 1, startMonthTemp, startDayTemp;

    public ListView listView;

    /**
     * taxNumber is not edited on this screen; whatever value it holds goes into the saved JSON
     * unchanged.
     */
    public String taxNumber, defaultTaxId;
    public Typeface typeface;

    /**
     * firstLoad lets the first change of applySwitch pass without a confirmation dialog;
     * defaultRateEdited is set when a rate dialog opens on the current default rate.
     */
    public boolean firstLoad = true, defaultRateEdited = false;

    /**
     * Created without a Looper while the activity is being constructed, so it runs on the main
     * thread, where view updates are allowed.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            applySwitch.setChecked(apply);
            taxLabelEdit.setText(taxLabel);
            // If the setChecked above changed the switch, its listener has already cleared
            // firstLoad; otherwise, with apply true, it is cleared here so a later user toggle to
            // off shows the confirmation.
            if (firstLoad && apply) {
                firstLoad = false;
            }
            applySwitch.setChecked(apply);
            inclusiveSwitch.setChecked(inclusive);

            // Start date label: month name, a space, then the day
            app.outline.TextAndExportUtils.setIntText(new StringBuilder().append(AppUtils.getMonthName(TaxActivity.this, startMonth)).append(" "), startDay, startYearText);
            // The adapter gets the default rate id and the current rate list before
            // notifyDataSetChanged redraws the rows.
            adapter.selectedName = defaultTaxId;
            adapter.setRates(taxRates);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * index 1 edits taxRates[position]; any other value adds a rate, and position is then unused.
     * A new rate is named "Rate" plus one more than countTaxRates returns, e.g. 3 gives "Rate4".
     */
    public static void showRateDialog(@NonNull final TaxActivity activity, final int index, final int position) {
        String title = activity.getResources().getString(R.string.add_rate);
        if (index == 1) {
            title = activity.getResources().getString(R.string.edit_rate);
        }

        // Counted on the main thread before the dialog opens, and used only to name a new rate.
        final int size = activity.database.countTaxRates(MyApplication.userId);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        @SuppressLint("InflateParams") View view = LayoutInflater.from(activity).inflate(R.layout.dialog_set_rate, (ViewGroup)null);
        final EditText editText_name = view.findViewById(R.id.name_et);
        final AmountEditText editText_rate = view.findViewById(R.id.rate_et);
        CheckBox setDefault = view.findViewById(R.id.set_default_cb);
        if (index == 1) {
            TaxRecord tax_r = activity.taxRates.get(position);
            String taxName = tax_r.name;
            double tax_rate = tax_r.rate;
            String id = tax_r.id;
            // The rate's id must be non-null here; a match with defaultTaxId pre-checks the
            // default box.
            if (id.equals(activity.defaultTaxId)) {
                setDefault.setChecked(true);
                // Set as soon as the dialog opens on the default rate, before any save.
                activity.defaultRateEdited = true;
            }

            editText_name.setText(taxName);
            // The rate is shown with a percent suffix from plain double concatenation, so 7.5
            // shows "7.5%" and 5 shows "5.0%".
            editText_rate.setText(tax_rate + "%");
        } else {
            editText_name.setText(app.outline.StringAndPrefsUtils.builderOf("Rate").append(size + 1).toString());
        }

        setDefault.setOnCheckedChangeListener(new TaxEnabledListener(activity));
        builder.setView(view);
        builder.setTitle(title);
        // The save listener receives both fields plus index and position, so it can tell an edit
        // of taxRates[position] from an add.
        DialogInterface.OnClickListener listener_save = new TaxSaveClickListener(activity, editText_name, editText_rate, index, position);
        builder.setPositiveButton(R.string.save, listener_save);
        DialogInterface.OnClickListener cancelListener = new NoOpDialogListener();
        builder.setNegativeButton(R.string.cancel, cancelListener);
        builder.create().show();
    }

    @Override
    public void onClick(@NonNull View v) {
        // Only the start-date row is handled; clicks from any other view are ignored.
        if (v.getId() == R.id.start_year_el) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ViewGroup viewGroup = null;
            View v_cus = this.getLayoutInflater().inflate(R.layout.dialog_month_check, viewGroup);
            WheelView wv_start = v_cus.findViewById(R.id.month_wheel);
            WheelView wv_end = v_cus.findViewById(R.id.day_wheel);
            builder.setView(v_cus);
            List<String> months = Arrays.asList(this.getResources().getStringArray(R.array.month_array));
            wv_start.setAdapter(new ArrayWheelAdapter(months, 6));
            wv_start.setTypeface(this.typeface);
            wv_end.setTypeface(this.typeface);
            // Wheel items are 0-based and months 1-based, so startMonth 3 selects item 2.
            wv_start.setCurrentItem(this.startMonth - 1);
            // The temp copies start equal to the saved month and day; the wheel listeners receive
            // this activity, and the confirm listener receives the month names.
            this.startMonthTemp = this.startMonth;
            int days = 0;
            // February is fixed at 28 days; other months take their length in the current year
            // from Calendar.
            if (startMonthTemp == 2) {
                days = 28;
            } else {
                Calendar calendar = Calendar.getInstance();
                // The day is set to 1 before the month so a lenient Calendar does not roll over:
                // on the 31st, setting April would give May 1 and a 31-day maximum instead of 30.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, this.startMonth - 1);
                days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            List<String> dayLabels = new ArrayList();

            for(int i = 0; i < days; ++i) {
                // Day labels run "1" to days, so label i + 1 sits at item i.
                dayLabels.add(i + 1 + "");
            }

            wv_end.setAdapter(new ArrayWheelAdapter(dayLabels, 6));
            // The saved day is selected with the same 0-based shift, so startDay 15 selects item
            // 14.
            wv_end.setCurrentItem(this.startDay - 1);
            this.startDayTemp = this.startDay;
            wv_start.setOnItemSelectedListener(new MonthWheelListener(this, wv_end));
            wv_end.setOnItemSelectedListener(new DayWheelListener(this));
            DialogInterface.OnClickListener listener_confirm = new TaxRateConfirmListener(this, months);
            builder.setPositiveButton(R.string.done, listener_confirm);
            builder.create().show();
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tax);
        getSupportActionBar().setTitle(R.string.tax);
        this.typeface = Typeface.createFromAsset(this.getAssets(), "fonts/ROBOTO-REGULAR.TTF");
        this.taxRates = new ArrayList();
        this.database = new InvoiceDao(this);
        this.executor = Executors.newSingleThreadExecutor();
        this.taxLabel = this.getResources().getString(R.string.vat);
        this.applySwitch = findViewById(R.id.apply_sw);
        this.taxLabelEdit = findViewById(R.id.tax_label_et);
        this.inclusiveSwitch = findViewById(R.id.inclusive_sw);
        this.startYearText = findViewById(R.id.start_year_et);
        this.listView = findViewById(R.id.listView);
        this.listView.setDividerHeight(0);
        this.adapter = new RateListAdapter(this);
        this.listView.setAdapter(this.adapter);
        @SuppressLint("InflateParams") View footView = LayoutInflater.from(this).inflate(R.layout.set_rate_footview, (ViewGroup)null);
        footView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
        // The footer is a selectable row after the rates, so its position equals taxRates.size().
        this.listView.addFooterView(footView, (Object)null, true);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A position at or past the end of taxRates is the footer and opens the dialog in
                // add mode.
                if (position >= taxRates.size()) {
                    TaxActivity.showRateDialog(TaxActivity.this, 0, position);
                } else {
                    TaxActivity.showRateDialog(TaxActivity.this, 1, position);
                }

            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if (position >= taxRates.size()) {
                    // Returning false leaves a long press on the footer unconsumed, and no delete
                    // dialog is shown.
                    return false;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TaxActivity.this);
                    @SuppressLint("InflateParams") View view_dialog = LayoutInflater.from(TaxActivity.this).inflate(R.layout.dialog_delete, (ViewGroup)null);
                    builder.setView(view_dialog);
                    Dialog dialog = builder.create();
                    dialog.show();
                    TextView deleteText = view_dialog.findViewById(R.id.delete_tv);
                    deleteText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The id is read before remove, which shifts later rows down. The row
                            // disappears at once. markTaxDeleted runs on the main thread with device time. The
                            // cloud delete and updateTaxSyncTime run on the executor with network time, and updateTaxSyncTime is
                            // skipped if the cloud call throws.
                            final String taxId = taxRates.get(position).id;
                            taxRates.remove(position);
                            adapter.setRates(taxRates);
                            adapter.notifyDataSetChanged();
                            long currentTime = System.currentTimeMillis();
                            database.markTaxDeleted(taxId, currentTime);
                            executor.execute(new Runnable() {
                                @Override
                                public final void run() {
                                    long currentTime = AppUtils.getNetworkTime();

                                    try {
                                        CloudSync.deleteItem(taxId, MyApplication.userId, currentTime);
                                        database.updateTaxSyncTime(taxId, currentTime);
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
            }
        });
        this.applySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The first change after the screen opens only clears firstLoad; later changes are
                // handled below.
                if (!TaxActivity.this.firstLoad) {
                    // Turning the switch off asks for confirmation and leaves apply to the
                    // dialog's listeners; turning it on sets apply at once.
                    if (!isChecked) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(TaxActivity.this);
                        adb.setTitle(R.string.item_not_taxable);
                        adb.setMessage(R.string.turn_off_tax_apply_notice);
                        adb.setPositiveButton(R.string.turn_off, new TaxDialogClickListener(TaxActivity.this));
                        adb.setNegativeButton(R.string.cancel, new TaxDialogConfirmListener(TaxActivity.this));
                        adb.create().show();
                    } else {
                        TaxActivity.this.apply = isChecked;
                    }
                } else {
                    TaxActivity.this.firstLoad = false;
                }

            }
        });
        this.inclusiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                inclusive = isChecked;
            }
        });
        // The load is queued only after every view and listener is in place.
        this.executor.execute(new TaxDataLoader(this));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.save) {
            String taxLabel_n = null;
            if (this.taxLabelEdit.getText() != null) {
                taxLabel_n = this.taxLabelEdit.getText().toString();
            }

            // An empty or missing label keeps the previous taxLabel, which is the R.string.vat
            // text from onCreate unless loading replaced it.
            if (!TextUtils.isEmpty(taxLabel_n)) {
                this.taxLabel = taxLabel_n;
            }

            String json_taxSetting = SyncHelper.taxSettingsToJson(this.apply, this.taxLabel, this.defaultTaxId, this.inclusive, this.taxNumber);
            // Saved with device time; no cloud call is made here.
            long currentTime = System.currentTimeMillis();
            this.database.saveTaxSettings(MyApplication.userId, json_taxSetting, currentTime);
        }

        // Runs for every menu item, so any item other than save closes the screen without writing.
        this.finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Queued loads and cloud deletes still finish; the thread then ends.
        this.executor.shutdown();
        super.onDestroy();
    }

    /**
     * Shows the message as a long toast on the given activity.
     */
    public static void showToast(TaxActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
