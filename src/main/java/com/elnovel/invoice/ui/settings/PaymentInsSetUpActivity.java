/*
 * Lets the user set up the payment instructions shown to clients: a PayPal account, a bank
 * account, default payment terms and a free-text description. onCreate loads the stored
 * PaymentInfo for the current user, fills the fields and switches, and calls refreshViews to show
 * or hide each section. The setup links and the terms row open child screens with request codes
 * that onActivityResult matches to update the fields. Save turns the fields into JSON, stores it
 * locally and queues an upload on a single-thread executor, which onDestroy shuts down.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;
import app.invoice.SyncHelper;
import app.settings.listeners.BankMenuListener;
import app.settings.listeners.PaymentMethodMenuListener;
import app.settings.listeners.SendSettingTask;

import model.PaymentInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PaymentInsSetUpActivity extends base.BaseActivity implements View.OnClickListener{
    /**
     * Each switch's checked state is mirrored into paypalAccepted or bankAccepted_init by the
     * listeners set in onCreate.
     */
    public Switch paypalSwitch, bankSwitch;
    public TextView paypalSetupText,bankSetupText,bankNumText,termText,paypalAccountText,charCountText;
    public ImageView paypalMenuIcon;
    public ImageView bankMenuIcon;
    public PopupMenu paypalMenu;
    public PopupMenu bankMenu;
    public RelativeLayout paypalAcceptLayout, bankAcceptLayout, defaultPaymentLayout;
    public String payee;
    public String bankName;
    public String bankNum;
    public String description;
    public int paymentTerms;
    public String paypalAccount;
    /**
     * The "Accepted" flags follow the switches, while the "Enabled" flags decide whether a
     * method's section is shown or only its setup link; refreshViews clears both when the account
     * data is incomplete.
     */
    public boolean bankAccepted_init = true;
    public boolean bankEnabled = false;
    public boolean paypalAccepted = true;
    public boolean paypalEnabled = false;
    public EditText descriptionEdit;
    /**
     * Created in onCreate and used both to load the record and, on save, to store it.
     */
    public InvoiceDao storage;
    /**
     * A one-thread pool, so queued uploads run one at a time in the order they were submitted.
     */
    public ExecutorService executor;

    /**
     * Visibility is set from the Enabled flags first, and then the account checks below can
     * override it; the order matters because an empty account forces the section back to its unset
     * look even when its Enabled flag was true.
     */
    public final void refreshViews() {
        if(!paypalEnabled){
            paypalSetupText.setVisibility(TextView.VISIBLE);
            paypalMenuIcon.setVisibility(ImageView.GONE);
            paypalAcceptLayout.setVisibility(View.GONE);
        }else {
            paypalSetupText.setVisibility(TextView.GONE);
            paypalMenuIcon.setVisibility(ImageView.VISIBLE);
            paypalAcceptLayout.setVisibility(View.VISIBLE);
        }
        if(!bankEnabled){
            bankSetupText.setVisibility(TextView.VISIBLE);
            bankMenuIcon.setVisibility(ImageView.GONE);
            bankAcceptLayout.setVisibility(View.GONE);
        }else {
            bankSetupText.setVisibility(TextView.GONE);
            bankMenuIcon.setVisibility(ImageView.VISIBLE);
            bankAcceptLayout.setVisibility(View.VISIBLE);
        }

        // With no PayPal account the method is switched off: unchecking the switch also fires its
        // listener when the state changes, and both flags are cleared so that save sends them as
        // false.
        if(!TextUtils.isEmpty(paypalAccount)){
            paypalAccountText.setVisibility(TextView.VISIBLE);
            paypalAccountText.setText(paypalAccount);
            paypalSwitch.setClickable(true);
        }else {
            paypalAccountText.setVisibility(TextView.GONE);
            paypalAccepted = false;
            paypalEnabled = false;
            paypalSwitch.setChecked(false);
            paypalSetupText.setVisibility(TextView.VISIBLE);
            paypalMenuIcon.setVisibility(ImageView.GONE);
            paypalAcceptLayout.setVisibility(View.GONE);
        }

        // The bank counts as set up only when both the name and the number are non-empty; a payee
        // alone is not enough. For example, a name with an empty number hides the section and
        // turns the bank off.
        if(!TextUtils.isEmpty(bankName)&&!TextUtils.isEmpty(bankNum)){
            bankNumText.setText(bankName+":"+bankNum);
            bankSwitch.setClickable(true);
        }else {
            bankSwitch.setChecked(false);
            bankAccepted_init = false;
            bankEnabled = false;
            bankSetupText.setVisibility(TextView.VISIBLE);
            bankMenuIcon.setVisibility(ImageView.GONE);
            bankAcceptLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code matches one launch in onClick: 867 is the bank screen, 868 PayPal and
        // 869 the terms screen. A result other than RESULT_OK leaves the fields unchanged.
        switch (requestCode){
            case 867:
                if (resultCode == RESULT_OK) {
                    // The bank screen returns its values inside a Bundle under "data", unlike the
                    // PayPal and terms screens, which put them straight into the Intent.
                    Bundle bundle=data.getBundleExtra("data");
                    payee = bundle.getString("payee");
                    bankName = bundle.getString("bank_name");
                    bankNum = bundle.getString("bank_num");
                    // The bank is switched on before refreshViews, which turns it off again if the
                    // returned name or number is empty.
                    bankAccepted_init = true;
                    bankSwitch.setChecked(true);
                    bankEnabled = true;
                    refreshViews();
                }
                break;
            case 868:
                if (resultCode == RESULT_OK) {
                    paypalEnabled=true;
                    paypalAccount = data.getStringExtra("account");
                    refreshViews();
                }
                break;
            case 869:
                if (resultCode == RESULT_OK) {
                    // A missing extra reads as 0, which shows the same-day label; 30 shows "30 "
                    // followed by the days string.
                    int term = data.getIntExtra("terms", 0);
                    paymentTerms = term;
                    if(term==0){
                        termText.setText(getResources().getString(R.string.same_day));
                    }else{
                        termText.setText(paymentTerms + " " + getResources().getString(R.string.days));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Each setup screen gets the current values so it can open already filled in.
            case R.id.bank_setup:
                Intent intent = new Intent(PaymentInsSetUpActivity.this, SetUpBankActivity.class);
                intent.putExtra("bank_name",bankName);
                intent.putExtra("bank_num",bankNum);
                intent.putExtra("payee",payee);
                startActivityForResult(intent,867);
                break;
            case R.id.paypal_setup:
                Intent paypalIntent = new Intent(this, PaypalSetupActivity.class);
                paypalIntent.putExtra("account",paypalAccount);
                startActivityForResult(paypalIntent,868);
                break;
            case R.id.default_payment_rl:
                Intent termsIntent = new Intent(this, PaymentTermsActivity.class);
                termsIntent.putExtra("terms",paymentTerms);
                startActivityForResult(termsIntent,869);
                break;
            case R.id.paypal_menu_iv:
                // Both menus are built in onCreate, so the null checks only matter if a click
                // arrives before that.
                if(paypalMenu !=null){
                    paypalMenu.show();
                }
                break;
            case R.id.bank_menu_iv:
                if(bankMenu !=null){
                    bankMenu.show();
                }
                break;
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_ins_set);
        getSupportActionBar().setTitle(R.string.client_payment_instruction);
        // The "set_payment" flag is written with commit, which writes synchronously, every time
        // this screen opens.
        final SharedPreferences sp = getSharedPreferences("com.appxy.invoice",
                MODE_PRIVATE);

        sp.edit().putBoolean("set_payment", true).commit();
        this.storage = new InvoiceDao(this);
        this.executor = Executors.newFixedThreadPool(1);

        paypalSetupText = findViewById(R.id.paypal_setup);
        bankSetupText = findViewById(R.id.bank_setup);
        paypalMenuIcon = findViewById(R.id.paypal_menu_iv);
        bankMenuIcon = findViewById(R.id.bank_menu_iv);
        paypalAcceptLayout = findViewById(R.id.accept_apypal_rl);
        bankAcceptLayout = findViewById(R.id.accept_bank_rl);
        paypalSwitch = findViewById(R.id.paypal_sw);
        bankSwitch = findViewById(R.id.bank_sw);
        termText = findViewById(R.id.term_tv);
        bankNumText = findViewById(R.id.bank_num_tv);
        paypalAccountText = findViewById(R.id.paypal_account_tv);
        defaultPaymentLayout = findViewById(R.id.default_payment_rl);
        descriptionEdit = findViewById(R.id.description_tv);
        charCountText = findViewById(R.id.num_tv);

        // Caps the description at 1000 characters and shows the running count.
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable!=null){
                    String chars = editable.toString();
                    int count = chars.length();
                    if(count<=1000){
                        charCountText.setText(count+"/1000");
                    }else{
                        charCountText.setText(1000 +"/1000");
                        descriptionEdit.setText(chars.substring(0, 1000));
                        descriptionEdit.setSelection(1000);
                    }
                }
            }
        });
        paypalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                paypalAccepted = b;
            }
        });
        bankSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bankAccepted_init = b;
            }
        });


        // Menu item handling is passed to listener objects that are given this activity.
        paypalMenu = new PopupMenu(this, paypalMenuIcon);
        Menu menu = paypalMenu.getMenu();
        paypalMenu.getMenuInflater().inflate(R.menu.menu_setup_paypal, menu);
        paypalMenu.setOnMenuItemClickListener(new PaymentMethodMenuListener(PaymentInsSetUpActivity.this));

        bankMenu = new PopupMenu(this, bankMenuIcon);
        Menu menu_ = bankMenu.getMenu();
        bankMenu.getMenuInflater().inflate(R.menu.menu_setup_bank, menu_);
        bankMenu.setOnMenuItemClickListener(new BankMenuListener(PaymentInsSetUpActivity.this));

        // With no stored record, the field defaults stay in place: both Accepted flags start true
        // and both Enabled flags false. refreshViews then finds no account, so both switches end
        // up unchecked and only the setup links are shown.
        PaymentInfo billingInfo = storage.getPaymentInfo(MyApplication.userId);
        if (billingInfo != null) {
            payee = billingInfo.payServiceName;
            bankName = billingInfo.bankName;
            bankNum = billingInfo.bankNumber;
            bankAccepted_init = billingInfo.bankAccept;
            paymentTerms = billingInfo.dueTerms;
            description = billingInfo.otherInstruction;
            paypalAccepted = billingInfo.paypalAccept;
            paypalAccount = billingInfo.paypalAccount;
            // A stored payee alone, or a stored bank-accept flag, is enough to mark the bank as
            // enabled here, but refreshViews still turns it off unless both the name and the
            // number are present.
            if(!TextUtils.isEmpty(payee)||!TextUtils.isEmpty(bankName)||!TextUtils.isEmpty(bankNum)||bankAccepted_init){
                bankEnabled = true;
            }
            if(!TextUtils.isEmpty(paypalAccount)||paypalAccepted){
                paypalEnabled = true;
            }
        }

        // The switch listeners are already attached, so these calls write the same values back
        // into the flags.
        paypalSwitch.setChecked(paypalAccepted);
        bankSwitch.setChecked(bankAccepted_init);
        if(paymentTerms==0){
            termText.setText(getResources().getString(R.string.same_day));
        }else{
            termText.setText(paymentTerms + " " + getResources().getString(R.string.days));
        }
        descriptionEdit.setText(description);
        // Runs after the fields and switches are filled, because it reads the account fields and
        // may uncheck the switches.
        refreshViews();

        // Click listeners are attached last, so onClick never runs before the fields are loaded.
        paypalSetupText.setOnClickListener(this);
        bankSetupText.setOnClickListener(this);
        paypalMenuIcon.setOnClickListener(this);
        bankMenuIcon.setOnClickListener(this);
        defaultPaymentLayout.setOnClickListener(this);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {
            if(descriptionEdit.getText()!=null){
                description = app.invoice.AppUtils.getTrimmedText(descriptionEdit);
            }
            // The overall accept flag is true when at least one method's section is enabled,
            // whatever the switches show.
            boolean accepted_ = bankEnabled||paypalEnabled;

            String json = SyncHelper.billingFieldsToJson(payee,
                    bankName, bankNum, bankAccepted_init, paymentTerms, description,
                    paypalAccepted, paypalAccount, accepted_);
            long currentTime = System.currentTimeMillis();
            // The local copy is saved first with the device clock. The upload then runs on the
            // executor, so the screen can close without waiting for the network.
            this.storage.savePaymentInfo(MyApplication.userId, json,
                    currentTime);
            this.executor.execute(new SendSettingTask(json));
            setResult(RESULT_OK);
        }
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets an upload that is already queued finish, but no new ones can be submitted.
        if (this.executor != null) {
            this.executor.shutdown();
        }
    }
}
