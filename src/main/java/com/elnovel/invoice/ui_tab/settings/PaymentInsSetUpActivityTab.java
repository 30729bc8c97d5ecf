/*
 * Edits the user's payment instructions: PayPal account, bank details, default due terms and a
 * free-text description. onCreate loads the stored PaymentInfo into the fields. Clicks open
 * PaypalSetupActivityTab, SetUpBankActivityTab or PaymentTermsActivityTab for a result under
 * request codes 868, 867 and 869. onActivityResult copies the returned values back into the fields
 * and redraws through updateSections. The enabled flags decide which sections show details, and
 * the switch flags record whether each method is accepted. Saving serializes every field to JSON,
 * stores it locally with the device time and queues a SyncTimeTask on a one-thread executor.
 */
package com.elnovel.invoice.ui_tab.settings;

import app.invoice.AppUtils;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.list.PasswordLockActivity;
import app.settings.BankMenuListener;
import app.settings.PaymentInsMenuListener;
import app.settings.SyncTimeTask;

import app.invoice.SyncHelper;

import model.PaymentInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PaymentInsSetUpActivityTab extends PasswordLockActivity implements View.OnClickListener {
    public TextView paypalSetupText;
    public TextView bankSetupText;
    public TextView bankNumText, paypalAccountText,
            termText;
    public EditText descriptionEdit;
    public TextView charCountText;
    public RelativeLayout paypalAcceptLayout, bankAcceptLayout,
            defaultPaymentLayout;
    public Switch paypalSwitch, bankSwitch;
    public String description;
    public int terms;
    public String payee, bankName, bankNum, paypalAccount;
    public ImageView paypalMenuIcon, bankMenuIcon;
    public PopupMenu paypalMenu, bankMenu;
    public InvoiceDao store;
    public ExecutorService executor;
    /**
     * True when a method's section should show its details instead of its setup link;
     * updateSections can clear either flag again.
     */
    public boolean bankEnabled, paypalEnabled;
    /**
     * These start true, so with no stored record both switches are first checked. updateSections
     * then turns them off because the account fields are empty.
     */
    public boolean bankSwitchOn = true, paypalSwitchOn = true;

    // Shows either the setup link or the configured details for PayPal and bank transfer.
    public final void updateSections() {
        if (!paypalEnabled) {
            paypalSetupText.setVisibility(View.VISIBLE);
            paypalMenuIcon.setVisibility(View.GONE);
            paypalAcceptLayout.setVisibility(View.GONE);
        } else {
            paypalSetupText.setVisibility(View.GONE);
            paypalMenuIcon.setVisibility(View.VISIBLE);
            paypalAcceptLayout.setVisibility(View.VISIBLE);
        }
        if (!bankEnabled) {
            bankSetupText.setVisibility(View.VISIBLE);
            bankMenuIcon.setVisibility(View.GONE);
            bankAcceptLayout.setVisibility(View.GONE);
        } else {
            bankSetupText.setVisibility(View.GONE);
            bankMenuIcon.setVisibility(View.VISIBLE);
            bankAcceptLayout.setVisibility(View.VISIBLE);
        }

        // This second pass overrides the first. If the stored record has paypalAccept true but an
        // empty account, onCreate sets paypalEnabled, and this branch clears it again and shows
        // the setup link.
        if (!TextUtils.isEmpty(paypalAccount)) {
            paypalAccountText.setVisibility(View.VISIBLE);
            paypalAccountText.setText(paypalAccount);
            // The switch only becomes clickable once an account exists.
            paypalSwitch.setClickable(true);
        } else {
            paypalAccountText.setVisibility(View.GONE);
            paypalSwitchOn = false;
            paypalEnabled = false;
            paypalSwitch.setChecked(false);
            paypalSetupText.setVisibility(View.VISIBLE);
            paypalMenuIcon.setVisibility(View.GONE);
            paypalAcceptLayout.setVisibility(View.GONE);
        }
        // Both the bank name and the number are needed. A payee alone lets onCreate enable the
        // section, but this branch then disables it.
        if (!TextUtils.isEmpty(bankName) && !TextUtils.isEmpty(bankNum)) {
            // Shown as "name:number", for example "Chase:1234".
            bankNumText.setText(bankName + ":" + bankNum);
            bankSwitch.setClickable(true);
        } else {
            // Unchecking fires the switch listener, which already sets bankSwitchOn to false; the
            // assignment below sets it again.
            bankSwitch.setChecked(false);
            bankSwitchOn = false;
            bankEnabled = false;
            bankSetupText.setVisibility(View.VISIBLE);
            bankMenuIcon.setVisibility(View.GONE);
            bankAcceptLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 867:
                if (resultCode == Activity.RESULT_OK) {
                    // The bank screen sends its values inside a Bundle extra keyed "data", not as
                    // top-level extras.
                    Bundle bundle = data.getBundleExtra("data");
                    payee = bundle.getString("payee");
                    bankName = bundle.getString("bank_name");
                    bankNum = bundle.getString("bank_num");
                    bankEnabled = true;
                    bankSwitchOn = true;
                    // New bank details always turn acceptance on; setChecked also runs the
                    // listener, so the flag and the widget agree.
                    bankSwitch.setChecked(true);
                    updateSections();
                }
                break;
            case 869:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra counts as 0. The value 0 shows the same-day label, and for
                    // example 30 shows "30 " followed by the days string.
                    terms = data.getIntExtra("terms", 0);
                    if (terms == 0) {
                        termText.setText(getResources().getString(R.string.same_day));
                    } else {
                        termText.setText(terms + " " + getResources().getString(R.string.days));
                    }

                }
                break;
            case 868:
                if (resultCode == Activity.RESULT_OK) {
                    // Only the account and the enabled flag change here. paypalSwitchOn keeps its
                    // last value, and updateSections just makes the switch clickable.
                    paypalEnabled = true;
                    paypalAccount = data.getStringExtra("account");
                    updateSections();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each child screen gets the current values so it can prefill them. The request codes must
        // match the cases in onActivityResult.
        switch (v.getId()) {
            case R.id.paypal_setup:
                Intent intentPaypal = new Intent(this, PaypalSetupActivityTab.class);
                intentPaypal.putExtra("account", paypalAccount);
                startActivityForResult(intentPaypal, 868);
                break;
            case R.id.bank_setup:
                Intent intentBank = new Intent(this, SetUpBankActivityTab.class);
                intentBank.putExtra("bank_name", bankName);
                intentBank.putExtra("bank_num", bankNum);
                intentBank.putExtra("payee", payee);
                startActivityForResult(intentBank, 867);
                break;
            case R.id.paypal_menu_iv:
                if (paypalMenu != null)
                    paypalMenu.show();
                break;
            case R.id.bank_menu_iv:
                if (bankMenu != null)
                    bankMenu.show();
                break;
            case R.id.default_payment_rl:
                Intent intentTerms = new Intent(this, PaymentTermsActivityTab.class);
                intentTerms.putExtra("terms", terms);
                startActivityForResult(intentTerms, 869);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_ins_set);
        AppBarLayout appBarLayout = (AppBarLayout) this.findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        TextView titleTv = this.findViewById(R.id.title_tv);
        titleTv.setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle(com.elnovel.invoicepro.a.R.string.client_payment_instruction);
        this.setSupportActionBar(toolbar);
        setDialogSize();
        // Opening this screen records in the "com.appxy.invoice" preferences that payment setup
        // was visited; commit writes it at once.
        SharedPreferences preferences = getSharedPreferences("com.appxy.invoice",
                MODE_PRIVATE);
        preferences.edit().putBoolean("set_payment", true).commit();
        store = new InvoiceDao(this);
        // A single worker runs the queued sync tasks one after another in the order they were
        // saved.
        executor = Executors.newFixedThreadPool(1);

        paypalSetupText = findViewById(R.id.paypal_setup);
        bankSetupText = findViewById(R.id.bank_setup);
        paypalMenuIcon = findViewById(R.id.paypal_menu_iv);
        bankMenuIcon = this.findViewById(R.id.bank_menu_iv);
        paypalAcceptLayout = this.findViewById(R.id.accept_apypal_rl);
        bankAcceptLayout = this.findViewById(R.id.accept_bank_rl);
        paypalSwitch = this.findViewById(R.id.paypal_sw);
        bankSwitch = this.findViewById(R.id.bank_sw);
        termText = findViewById(R.id.term_tv);
        bankNumText = this.findViewById(R.id.bank_num_tv);
        paypalAccountText = this.findViewById(R.id.paypal_account_tv);
        defaultPaymentLayout = this.findViewById(R.id.default_payment_rl);
        descriptionEdit = this.findViewById(R.id.description_tv);

        charCountText = this.findViewById(R.id.num_tv);

        // Limits the description to 1000 characters and shows the current count.
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) return;
                String text = s.toString();
                int count = text.length();
                // If 1005 characters are pasted, the text is cut to 1000. setText runs this
                // watcher again with 1000, which shows "1000/1000", and the cursor moves to the
                // end.
                if (count <= 1000) {
                    charCountText.setText(count + "/" + 1000);
                } else {
                    charCountText.setText(1000 + "/" + 1000);
                    descriptionEdit.setText(text.substring(0, 1000));
                    descriptionEdit.setSelection(1000);
                }

            }
        });

        // These keep the flags in step with the widget, including changes made by setChecked in
        // code.
        paypalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                paypalSwitchOn = isChecked;
            }
        });

        bankSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bankSwitchOn = isChecked;
            }
        });

        paypalMenu = new PopupMenu(this, paypalMenuIcon);
        Menu
                menu = paypalMenu.getMenu();
        MenuInflater
                menuInflater = paypalMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_setup_paypal, menu);
        paypalMenu.setOnMenuItemClickListener(new PaymentInsMenuListener(this));

        bankMenu = new PopupMenu(this, bankMenuIcon);

        menuInflater = bankMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_setup_bank, bankMenu.getMenu());
        bankMenu.setOnMenuItemClickListener(new BankMenuListener(this));

        // Loads the saved record for the current user; with none, the fields keep their defaults:
        // null strings, terms 0 and switches on.
        PaymentInfo paymentInfo = store.getPaymentInfo(MyApplication.userId);
        if (paymentInfo != null) {
            payee = paymentInfo.payServiceName;
            bankName = paymentInfo.bankName;
            bankNum = paymentInfo.bankNumber;
            bankSwitchOn = paymentInfo.bankAccept;
            terms = paymentInfo.dueTerms;
            description = paymentInfo.otherInstruction;
            paypalAccount = paymentInfo.paypalAccount;
            paypalSwitchOn = paymentInfo.paypalAccept;

            // The bank section counts as set up if any bank field is present or bank acceptance
            // was saved.
            if (!TextUtils.isEmpty(payee) || !TextUtils.isEmpty(bankName)
                    || !TextUtils.isEmpty(bankNum) || bankSwitchOn) {

                bankEnabled = true;
            }
            if (!TextUtils.isEmpty(paypalAccount) || paypalSwitchOn) {
                paypalEnabled = true;
            }
        }

        // The listeners are already attached, so these calls write back the same values into the
        // flags.
        paypalSwitch.setChecked(paypalSwitchOn);
        bankSwitch.setChecked(bankSwitchOn);
        if (terms == 0) {
            termText.setText(getResources().getString(R.string.same_day));
        } else {
            termText.setText(terms + " " + getResources().getString(R.string.days));
        }
        // The description may be null when nothing is stored.
        descriptionEdit.setText(description);
        // Called last, after the flags and switches are set, so its resets to empty accounts win.
        updateSections();
        paypalSetupText.setOnClickListener(this);
        bankSetupText.setOnClickListener(this);
        paypalMenuIcon.setOnClickListener(this);
        bankMenuIcon.setOnClickListener(this);
        defaultPaymentLayout.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater
                inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {

            if (descriptionEdit.getText() != null) {
                // The trimmed text is what gets saved.
                description = AppUtils.getTrimmedText(descriptionEdit);
            }
            // The payouts flag is true when at least one of PayPal or bank is enabled.
            boolean payouts = paypalEnabled || bankEnabled;
            String billingFields = SyncHelper.billingFieldsToJson(payee, bankName, bankNum,
                    bankSwitchOn, terms, description, paypalSwitchOn, paypalAccount, payouts);

            long time = System.currentTimeMillis();

            // The local copy is written before the background task is queued, so it does not wait
            // on the network.
            store.savePaymentInfo(MyApplication.userId, billingFields, time);
            executor.execute(new SyncTimeTask(billingFields));

            setResult(Activity.RESULT_OK);

        }
        // This runs for every menu item, so any item closes the screen. Only Save sets RESULT_OK;
        // otherwise the caller gets the default canceled result.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued uploads still finish; the worker thread ends once they are done.
        executor.shutdown();
    }
}
