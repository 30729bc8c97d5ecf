/*
 * Runs the tax settings screen: apply-tax and tax-inclusive switches, a tax label, a start month
 * and day, and a list of tax rates with one default. onCreate builds the InvoiceDao and a
 * single-thread executor. onCreateView wires the views and queues TaxInfoLoader on that executor,
 * while refreshHandler copies the fields into the views. Rate adds, edits and deletions go through
 * dialogs built here and in the listener classes, and edits and deletions reach the cloud through
 * executor tasks. The label, switches, default rate and month-day are saved to taxDb only in
 * onDestroy, which also shuts the executor down.
 */
package app.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AmountEditText;
import com.elnovel.invoicepro.a.R;
import com.contrarywind.view.WheelView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapter.RateListAdapter;
import cloud.CloudSync;
import model.TaxRecord;
import app.invoice.SyncHelper;
import app.outline.TextAndExportUtils;
import app.util.AppUtils;
import android.view.Gravity;

public final class TaxFragment extends Fragment implements View.OnClickListener {
    /**
     * Id of the default rate, or null; compared with TaxRecord.id and copied into
     * adapter.selectedName.
     */
    public String defaultRateId;
    public RateListAdapter adapter;
    public TextView startYearText;
    /**
     * Set by showRateDialog when the rate being edited is the default, so SaveRateClickListener
     * can clear the default when the box ends up unchecked.
     */
    public boolean defaultRateExists;
    /**
     * Month-day text such as "3-5", built by MonthDayConfirmListener and saved in onDestroy.
     */
    public String monthDayRange;

    public RelativeLayout startYearLayout;
    public EditText taxLabelEdit;
    public Switch applySwitch;
    public Switch inclusiveSwitch;
    public boolean setAsDefault;
    /**
     * One-based month, 1 to 12, shown with selectedDay in startYearText; starts at January 1.
     */
    public int selectedMonth;
    public int selectedDay;

    public String taxLabel;
    public String savedTaxInfo;

    public boolean applyTax;
    public boolean inclusive;
    // While set, the next change of the apply switch is ignored
    public boolean suppressSwitchEvent;

    public Typeface typeface;
    /**
     * Wheel choices not yet confirmed. They reach selectedMonth and selectedDay only when Done is
     * pressed, so closing the dialog any other way keeps the old date.
     */
    public int pendingMonth;
    public int pendingDay;

    /**
     * Backs the adapter. List position i is rates[i], and the footer row sits at position
     * rates.size().
     */
    public ArrayList<TaxRecord> rates;
    public ListView rateList;
    public Context context;
    public app.invoice.InvoiceDao taxDb;
    /**
     * A single thread, so the loader and the cloud tasks run one at a time in the order they were
     * queued.
     */
    public ExecutorService executor;

    // Pushes the current tax settings into the views
    public Handler refreshHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            // It touches views, so it must run on the thread whose looper it was bound to, which
            // Handler() takes from the thread constructing the fragment.
            super.handleMessage(message);
            TaxFragment.this.applySwitch.setChecked(TaxFragment.this.applyTax);
            TaxFragment.this.taxLabelEdit.setText(TaxFragment.this.taxLabel);
            // Clears the suppress flag when tax applies, so later user toggles of the apply switch
            // are acted on; with applyTax false the flag stays set.
            if (TaxFragment.this.suppressSwitchEvent && TaxFragment.this.applyTax) {
                TaxFragment.this.suppressSwitchEvent = false;
            }
            TaxFragment.this.applySwitch.setChecked(TaxFragment.this.applyTax);
            TaxFragment.this.inclusiveSwitch.setChecked(TaxFragment.this.inclusive);
            // Month name from AppUtils.getMonthName, a space, then the day number.
            TextAndExportUtils.setIntText(new StringBuilder().append(AppUtils.getMonthName(TaxFragment.this.context, TaxFragment.this.selectedMonth)).append(" "),
                    TaxFragment.this.selectedDay, TaxFragment.this.startYearText);
            TaxFragment.this.adapter.selectedName = TaxFragment.this.defaultRateId;
            TaxFragment.this.adapter.setRates(TaxFragment.this.rates);
            TaxFragment.this.adapter.notifyDataSetChanged();
        }
    };

    /**
     * Tax applies, the date is January 1, no default is pending, and the first apply-switch change
     * is ignored.
     */
    public TaxFragment() {
        this.applyTax = true;
        this.setAsDefault = false;
        this.selectedMonth = 1;
        this.selectedDay = 1;
        this.suppressSwitchEvent = true;
        this.defaultRateExists = false;
    }

    /**
     * Mode 1 fills the dialog from the rate at position. Any other mode opens it for a new rate
     * with a default name of "Rate" followed by the stored rate count plus one.
     */
    public static void showRateDialog(TaxFragment fragment, int mode, int position) {
        String title = fragment.getResources().getString(R.string.add_rate);
        if (mode == 1) {
            title = fragment.getResources().getString(R.string.edit_rate);
        }
        int rateCount = fragment.taxDb.countTaxRates(MyApplication.userId);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.context);
        View dialogView = LayoutInflater.from(fragment.context).inflate(R.layout.dialog_set_rate, null);
        EditText nameEdit = (EditText) dialogView.findViewById(R.id.name_et);
        AmountEditText rateEdit = (AmountEditText) dialogView.findViewById(R.id.rate_et);
        CompoundButton defaultCheck = (CheckBox) dialogView.findViewById(R.id.set_default_cb);
        if (mode == 1) {
            TaxRecord rate = fragment.rates.get(position);
            String name = rate.name;
            double value = rate.rate;
            // Pre-checks the box and sets defaultRateExists when the rate being edited is the
            // current default.
            if (rate.id.equals(fragment.defaultRateId)) {
                defaultCheck.setChecked(true);
                fragment.defaultRateExists = true;
            }
            nameEdit.setText(name);
            // Shown with a percent sign, so 7.5 becomes "7.5%", which SaveRateClickListener strips
            // off again.
            rateEdit.setText(value + "%");
        } else {
            nameEdit.setText(app.outline.StringAndPrefsUtils.builderOf("Rate").append(rateCount + 1).toString());
        }
        // Attached after any pre-check above, so setAsDefault changes only when the user toggles
        // the box.
        defaultCheck.setOnCheckedChangeListener(new DefaultRateCheckListener(fragment));
        builder.setView(dialogView);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.save, new SaveRateClickListener(fragment, nameEdit, rateEdit, mode, position));
        builder.setNegativeButton(R.string.cancel, new NoOpDialogListener());
        builder.create().show();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreate and the dialogs; the fragment lifecycle calls onAttach before
        // onCreate.
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // Only the start date row is registered with this listener.
        if (view.getId() == R.id.start_year_el) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.context);
            View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_month_check, null);
            WheelView monthWheel = (WheelView) dialogView.findViewById(R.id.month_wheel);
            WheelView dayWheel = (WheelView) dialogView.findViewById(R.id.day_wheel);
            builder.setView(dialogView);
            List months = Arrays.asList(this.getResources().getStringArray(R.array.month_array));
            monthWheel.setAdapter(new app.wheel.ArrayWheelAdapter(months, 6));
            monthWheel.setTypeface(this.typeface);
            dayWheel.setTypeface(this.typeface);
            // Wheel indexes are zero-based, so month 3 selects index 2.
            monthWheel.setCurrentItem(this.selectedMonth - 1);
            this.pendingMonth = this.selectedMonth;
            int daysInMonth = 0;
            // February always gets 28 days. Other months use the maximum of the current year's
            // calendar, with the day set to 1 before the month so the month change cannot roll
            // over from a 31st into the next month.
            if (this.pendingMonth == 2) {
                daysInMonth = 28;
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, this.selectedMonth - 1);
                int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                daysInMonth = maxDay;
            }
            final ArrayList list = new ArrayList();
            // Day labels "1" to daysInMonth, matching the zero-based wheel index plus one.
            for (int i = 0; i < daysInMonth; ++i) {
                list.add("" + (i + 1));
            }
            dayWheel.setAdapter(new app.wheel.ArrayWheelAdapter(list, 6));
            dayWheel.setCurrentItem(this.selectedDay - 1);
            this.pendingDay = this.selectedDay;
            // Month changes go to DayWheelListener along with the day wheel; day changes set
            // pendingDay.
            monthWheel.setOnItemSelectedListener(new DayWheelListener(this, dayWheel));
            dayWheel.setOnItemSelectedListener(new DayWheelSelectListener(this));
            // Only Done commits the date, and no negative button is set.
            builder.setPositiveButton(R.string.done, new MonthDayConfirmListener(this, months));
            builder.create().show();
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Uses the context stored by onAttach.
        this.typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/ROBOTO-REGULAR.TTF");
        this.rates = new ArrayList<>();
        this.taxDb = new app.invoice.InvoiceDao(this.context);
        // Shared by the loader, the edit syncs and the delete syncs, and shut down in onDestroy.
        this.executor = Executors.newSingleThreadExecutor();
        // Default label, kept until loaded settings or the user replace it.
        this.taxLabel = this.getResources().getString(R.string.vat);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.activity_tax, viewGroup, false);
        ((AppBarLayout) view.findViewById(R.id.appbar)).setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Centers the toolbar title by finding the TextView showing the tax string. Width -1 is
        // MATCH_PARENT.
        for (int i = 0; i < toolbar.getChildCount(); ++i) {
            View v = toolbar.getChildAt(i);
            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                if (this.context.getResources().getString(R.string.tax).equals(textView.getText())) {
                    textView.setGravity(Gravity.CENTER);
                    Toolbar.LayoutParams params = new Toolbar.LayoutParams(-1);
                    params.gravity = Gravity.CENTER;
                    textView.setLayoutParams(params);
                }
            }
        }
        this.applySwitch = (Switch) view.findViewById(R.id.apply_sw);
        this.taxLabelEdit = (EditText) view.findViewById(R.id.tax_label_et);
        this.inclusiveSwitch = (Switch) view.findViewById(R.id.inclusive_sw);
        this.startYearText = (TextView) view.findViewById(R.id.start_year_et);
        this.startYearLayout = (RelativeLayout) view.findViewById(R.id.start_year_el);
        this.rateList = (ListView) view.findViewById(R.id.listView);
        this.rateList.setDividerHeight(0);
        this.adapter = new RateListAdapter(this.context);
        this.rateList.setAdapter(this.adapter);
        View footerView = LayoutInflater.from(this.context).inflate(R.layout.set_rate_footview, null);
        // The footer is selectable and sits at position rates.size(), which the click handler
        // below treats as add.
        this.rateList.addFooterView(footerView, null, true);
        this.rateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position past the last rate is the footer and opens the add dialog; any other
                // position edits that rate.
                if (position >= TaxFragment.this.rates.size()) {
                    showRateDialog(TaxFragment.this, 0, position);
                } else {
                    showRateDialog(TaxFragment.this, 1, position);
                }
            }
        });
        this.rateList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long-pressing the footer is not consumed, so no delete dialog opens.
                if (position >= TaxFragment.this.rates.size()) {
                    return false;
                } else {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(TaxFragment.this.context);
                    final View dialogView = LayoutInflater.from(TaxFragment.this.context).inflate(R.layout.dialog_delete, null);
                    builder.setView(dialogView);
                    final Dialog dialog = builder.create();
                    dialog.show();
                    ((TextView) dialogView.findViewById(R.id.delete_tv)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            // The id is read before removal. The rate leaves the list first, then
                            // taxDb marks it deleted with local time, then the cloud delete is
                            // queued.
                            final String taxId = TaxFragment.this.rates.get(position).id;
                            TaxFragment.this.rates.remove(position);
                            TaxFragment.this.adapter.setRates(TaxFragment.this.rates);
                            TaxFragment.this.adapter.notifyDataSetChanged();
                            long time = System.currentTimeMillis();
                            TaxFragment.this.taxDb.markTaxDeleted(taxId, time);
                            TaxFragment.this.executor.execute(new Runnable() {
                                @Override
                                public final void run() {
                                    // taxDb.updateTaxSyncTime runs only after the cloud delete succeeds, with
                                    // this network time. A failure is only logged.
                                    long time = AppUtils.getNetworkTime();

                                    try {
                                        CloudSync.deleteItem(taxId, MyApplication.userId, time);
                                        TaxFragment.this.taxDb.updateTaxSyncTime(taxId, time);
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
                // When the flag is set, this change only clears it and nothing else happens.
                if (!TaxFragment.this.suppressSwitchEvent) {
                    // Turning the switch off asks for confirmation, and applyTax is not set to
                    // false in this branch; the dialog buttons use CancelClickListener and
                    // CheckedDialogListener.
                    if (!isChecked) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(TaxFragment.this.context);
                        builder.setTitle(R.string.item_not_taxable);
                        builder.setMessage(R.string.turn_off_tax_apply_notice);
                        builder.setPositiveButton(R.string.turn_off, new CancelClickListener(TaxFragment.this));
                        builder.setNegativeButton(R.string.cancel, new CheckedDialogListener(TaxFragment.this));
                        builder.create().show();
                    } else {
                        // Turning the switch on takes effect at once, without a dialog.
                        TaxFragment.this.applyTax = isChecked;
                    }
                } else {
                    TaxFragment.this.suppressSwitchEvent = false;
                }
            }
        });
        this.inclusiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TaxFragment.this.inclusive = isChecked;
            }
        });
        // Queued after every view and listener is set up, so the loaded settings find them ready.
        this.executor.execute(new TaxInfoLoader(this));
        this.startYearLayout.setOnClickListener(this);
        return view;
    }

    @Override
    public final void onDestroy() {
        String newName = null;
        if (this.taxLabelEdit.getText() != null) {
            newName = this.taxLabelEdit.getText().toString();
        }

        // An empty label field keeps the previous taxLabel.
        if (!TextUtils.isEmpty(newName)) {
            this.taxLabel = newName;
        }

        // The tax settings are saved only here and with local time; this class makes no cloud call
        // for them.
        String taxInfoJson = SyncHelper.taxSettingsToJson(this.applyTax, this.taxLabel, this.defaultRateId, this.inclusive, this.monthDayRange);
        long now = System.currentTimeMillis();
        this.taxDb.saveTaxSettings(MyApplication.userId, taxInfoJson, now);
        // shutdown lets queued cloud tasks finish but accepts no new ones.
        this.executor.shutdown();
        super.onDestroy();
    }

    /**
     * Long toast on the context stored by onAttach; SaveRateClickListener uses it for input
     * errors.
     */
    public static void showToast(TaxFragment fragment, String message) {
        Toast.makeText(fragment.context, message, Toast.LENGTH_LONG).show();
    }
}
