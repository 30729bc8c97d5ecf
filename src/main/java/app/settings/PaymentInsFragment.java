/*
 * Payment instructions screen that loads the user's PaymentInfo from InvoiceDao and shows the
 * paypal and bank sections, the payment terms and a free-text description. Setup activities and
 * popup menus change these values. Results come back through onActivityResult by request code: 867
 * for bank, 868 for paypal and 869 for terms. Every account change ends in refreshPaymentViews,
 * which reconciles the enabled and accepted flags and the view visibility with the account data
 * actually present. Nothing is saved while the screen is open. onDestroy turns all fields into
 * JSON, writes them locally and queues a cloud upload on a one-thread executor.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.settings.PaymentTermsActivityTab;
import com.elnovel.invoice.ui_tab.settings.PaypalSetupActivityTab;
import com.elnovel.invoice.ui_tab.settings.SetUpBankActivityTab;
import com.elnovel.invoicepro.a.R;

import model.PaymentInfo;
import app.invoice.SyncHelper;
import app.util.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PaymentInsFragment extends Fragment implements View.OnClickListener {

    public Context context;

    public TextView paypalSetupLink;//paypal
    public TextView bankSetupLink;//bank
    public TextView termsText;//payment terms
    public EditText descriptionEdit;//description
    public TextView charCountText;//character count

    public ImageView paypalMenuIcon;
    public ImageView bankMenuIcon;
    public RelativeLayout defaultPaymentLayout;

    public RelativeLayout paypalAcceptLayout;
    public RelativeLayout bankAcceptLayout;

    public Switch paypalSwitch;
    public Switch bankSwitch;

    /**
     * Both accept flags default to true, but refreshPaymentViews turns either one off when its
     * account data is missing.
     */
    public boolean bankAccepted = true;
    public boolean paypalAccepted = true;

    public PopupMenu paypalMenu;
    public PopupMenu bankMenu;
    /**
     * Due days: 0 is shown as the same-day string, and any other value as that number followed by
     * the days string, for example "30 " plus the days text.
     */
    public int paymentTerms;
    public String payeeName, paypalAccount, bankName, bankNumber, description;
    public TextView bankNumText, paypalAccountText;
    /**
     * An enabled section shows its menu icon and accept switch instead of its setup link.
     */
    public boolean paypalEnabled, bankEnabled;
    public InvoiceDao paymentStore;
    /**
     * Created in onCreate and shut down in onDestroy right after the single upload task is queued.
     */
    public ExecutorService saveExecutor;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = AppUtils.getAppPreferences(context);
        // The set_payment flag is written synchronously with commit as soon as the screen is
        // created, whether or not anything is saved later.
        prefs.edit().putBoolean("set_payment", true).commit();
        paymentStore = new InvoiceDao(context);
        saveExecutor = Executors.newFixedThreadPool(1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_payment_ins_set, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        TextView titleTv = (TextView) rootView.findViewById(R.id.title_tv);
        Typeface tfBold = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO_MEDIUM.TTF");
        titleTv.setTypeface(tfBold);

        paypalSetupLink = (TextView) rootView.findViewById(R.id.paypal_setup);
        bankSetupLink = (TextView) rootView.findViewById(R.id.bank_setup);
        paypalMenuIcon = (ImageView) rootView.findViewById(R.id.paypal_menu_iv);
        bankMenuIcon = (ImageView) rootView.findViewById(R.id.bank_menu_iv);
        paypalAcceptLayout = (RelativeLayout) rootView.findViewById(R.id.accept_apypal_rl);
        bankAcceptLayout = (RelativeLayout) rootView.findViewById(R.id.accept_bank_rl);
        paypalSwitch = (Switch) rootView.findViewById(R.id.paypal_sw);
        bankSwitch = (Switch) rootView.findViewById(R.id.bank_sw);
        termsText = (TextView) rootView.findViewById(R.id.term_tv);
        bankNumText = (TextView) rootView.findViewById(R.id.bank_num_tv);
        paypalAccountText = (TextView) rootView.findViewById(R.id.paypal_account_tv);
        defaultPaymentLayout = (RelativeLayout) rootView.findViewById(R.id.default_payment_rl);

        descriptionEdit = (EditText) rootView.findViewById(R.id.description_tv);
        charCountText = (TextView) rootView.findViewById(R.id.num_tv);
        // Caps the description at 1000 characters. Example: a paste that makes 1005 characters is
        // cut to the first 1000, and the cursor moves to the end. That setText re-enters this
        // watcher with length 1000, which takes the first branch and shows "1000/1000".
        descriptionEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s!=null){
                    String descriptionText=s.toString();
                    int len=descriptionText.length();
                    if(len<=1000){
                        charCountText.setText(len+"/1000");
                    }else {
                        charCountText.setText("1000/1000");
                        descriptionEdit.setText(descriptionText.substring(0,1000));
                        descriptionEdit.setSelection(1000);
                    }
                }
            }
        });
        // The switches only copy their state into the accept flags; nothing reaches storage until
        // onDestroy.
        paypalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                paypalAccepted = isChecked;
            }
        });
        bankSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bankAccepted = isChecked;
            }
        });
        paypalMenu = new PopupMenu(context,paypalMenuIcon);
        Menu menuPaypal = paypalMenu.getMenu();
        MenuInflater inflater1 = paypalMenu.getMenuInflater();
        inflater1.inflate(R.menu.menu_setup_paypal, menuPaypal);
        // Both menus get this fragment, so their listeners read and change its public fields and
        // can call refreshPaymentViews.
        paypalMenu.setOnMenuItemClickListener(new PaypalMenuListener( this));

        bankMenu = new PopupMenu(context,bankMenuIcon);
        Menu menuBank = bankMenu.getMenu();
        MenuInflater inflater2 = bankMenu.getMenuInflater();
        inflater2.inflate(R.menu.menu_setup_bank, menuBank);
        bankMenu.setOnMenuItemClickListener(new FragmentBankMenuListener( this));

        // With no stored record, every field keeps its default: terms 0, null strings, both accept
        // flags true and both enabled flags false.
        PaymentInfo info  = paymentStore.getPaymentInfo(MyApplication.userId);
        if(info!=null){
            payeeName = info.payServiceName;
            bankName = info.bankName;
            bankNumber = info.bankNumber;
            bankAccepted = info.bankAccept;
            paymentTerms = info.dueTerms;
            description = info.otherInstruction;
            paypalAccount = info.paypalAccount;
            paypalAccepted = info.paypalAccept;

            // A section counts as enabled when any of its data is present or it is marked
            // accepted. refreshPaymentViews below can still switch it off when the account data is
            // incomplete.
            if(!TextUtils.isEmpty(payeeName)||!TextUtils.isEmpty(bankName)||!TextUtils.isEmpty(bankNumber)||bankAccepted){
                bankEnabled = true;
            }
            if(!TextUtils.isEmpty(paypalAccount)||paypalAccepted){
                paypalEnabled = true;
            }
        }
        // setChecked fires the switch listeners above, which write the same values back into the
        // accept flags.
        paypalSwitch.setChecked(paypalAccepted);
        bankSwitch.setChecked(bankAccepted);
        if(paymentTerms == 0){
            termsText.setText(getResources().getString(R.string.same_day));
        }else {
            termsText.setText(paymentTerms+" "+getResources().getString(R.string.days));
        }
        // Setting the text runs the description watcher, so the counter matches the loaded
        // description.
        descriptionEdit.setText(description);
        refreshPaymentViews();
        paypalSetupLink.setOnClickListener(this);
        bankSetupLink.setOnClickListener(this);
        paypalMenuIcon.setOnClickListener(this);
        bankMenuIcon.setOnClickListener(this);
        defaultPaymentLayout.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Each setup screen receives the current values as extras and is started for a result
        // under its own request code. The two menu icons only open their popups.
        switch (v.getId()){
            case R.id.paypal_setup:{
                Intent intent = new Intent(context, PaypalSetupActivityTab.class);
                intent.putExtra("account", paypalAccount);
                startActivityForResult(intent, 868);
                break;
            }
            case R.id.bank_setup:{
                Intent intent = new Intent(context, SetUpBankActivityTab.class);
                intent.putExtra("bank_name", bankName);
                intent.putExtra("bank_num", bankNumber);
                intent.putExtra("payee", payeeName);
                startActivityForResult(intent, 867);
                break;
            }
            case R.id.paypal_menu_iv:{
                if(paypalMenu!=null)
                    paypalMenu.show();
                break;
            }
            case R.id.bank_menu_iv:{
                if(bankMenu!=null)
                    bankMenu.show();
                break;
            }
            case R.id.default_payment_rl:{
                Intent intent = new Intent(context, PaymentTermsActivityTab.class);
                intent.putExtra("terms", paymentTerms);
                startActivityForResult(intent, 869);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK changes state; a cancelled screen leaves every field as it was.
        switch (requestCode){
            case 867: {//bank account
                if (resultCode == Activity.RESULT_OK) {
                    // Bank data arrives in a nested bundle under "data". Marking the section
                    // enabled and accepted is provisional, because refreshPaymentViews turns both
                    // off again unless the bank name and number are both non-empty.
                    Bundle extras = data.getBundleExtra("data");
                    payeeName = extras.getString("payee");
                    bankName = extras.getString("bank_name");
                    bankNumber = extras.getString("bank_num");
                    bankEnabled = true;
                    bankAccepted = true;
                    refreshPaymentViews();
                }
                break;
            }
            case 868:{//paypal
                if (resultCode == Activity.RESULT_OK) {
                    // paypalAccepted is left as it was, so the switch keeps its previous state
                    // after a new account is set.
                    paypalEnabled = true;
                    paypalAccount = data.getStringExtra("account");
                    refreshPaymentViews();
                }
                break;
            }
            case 869:{//Terms
                if(resultCode == Activity.RESULT_OK){
                    // A missing extra counts as 0 and is shown as same day.
                    paymentTerms = data.getIntExtra("terms", 0);
                    if(paymentTerms == 0){
                        termsText.setText(getResources().getString(R.string.same_day));
                    }else {
                        termsText.setText(paymentTerms+" "+getResources().getString(R.string.days));
                    }
                }
                break;
            }
        }
    }


    /**
     * First sets each section's visibility from its enabled flag. The account-data checks that
     * follow override this: an empty paypalAccount, or a missing bank name or number, clears that
     * section's accepted and enabled flags, unchecks its switch and shows the setup link again.
     * Example: bankName "Main" with bankNumber "1234" shows "Main:1234", while bankName "Main"
     * with no number disables the bank section.
     */
    public void refreshPaymentViews() {
        if(!paypalEnabled){
            paypalSetupLink.setVisibility(View.VISIBLE);
            paypalMenuIcon.setVisibility(View.GONE);
            paypalAcceptLayout.setVisibility(View.GONE);
        }else {
            paypalSetupLink.setVisibility(View.GONE);
            paypalMenuIcon.setVisibility(View.VISIBLE);
            paypalAcceptLayout.setVisibility(View.VISIBLE);
        }
        if(!bankEnabled){
            bankSetupLink.setVisibility(View.VISIBLE);
            bankMenuIcon.setVisibility(View.GONE);
            bankAcceptLayout.setVisibility(View.GONE);
        }else {
            bankSetupLink.setVisibility(View.GONE);
            bankMenuIcon.setVisibility(View.VISIBLE);
            bankAcceptLayout.setVisibility(View.VISIBLE);
        }
        if(!TextUtils.isEmpty(paypalAccount)){
            paypalAccountText.setVisibility(View.VISIBLE);
            paypalAccountText.setText(paypalAccount);
            paypalSwitch.setClickable(true);
        }else {
            paypalAccountText.setVisibility(View.GONE);
            paypalAccepted = false;
            paypalEnabled = false;
            paypalSwitch.setChecked(false);
            paypalSetupLink.setVisibility(View.VISIBLE);
            paypalMenuIcon.setVisibility(View.GONE);
            paypalAcceptLayout.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(bankName)&&!TextUtils.isEmpty(bankNumber)){
            bankNumText.setText(bankName+":"+bankNumber);
            bankSwitch.setClickable(true);
        }else {
            bankSwitch.setChecked(false);
            bankAccepted = false;
            bankEnabled = false;
            bankSetupLink.setVisibility(View.VISIBLE);
            bankMenuIcon.setVisibility(View.GONE);
            bankAcceptLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The description is taken from the box, trimmed, instead of from the field loaded at
        // start.
        if(descriptionEdit.getText()!=null) {
            description = app.invoice.AppUtils.getTrimmedText(descriptionEdit);
        }
        // isPenEnabled is true when at least one of the two sections is enabled.
        boolean isPenEnabled = bankEnabled||paypalEnabled;
        final String fields = SyncHelper.billingFieldsToJson(payeeName, bankName, bankNumber, bankAccepted, paymentTerms, description, paypalAccepted, paypalAccount, isPenEnabled);
        // The local copy is stamped with device time, whereas SavePaymentTask stamps the upload
        // with AppUtils.getNetworkTime.
        long ts = System.currentTimeMillis();
        paymentStore.savePaymentInfo(MyApplication.userId, fields, ts);
        saveExecutor.execute(new SavePaymentTask(fields));
        // shutdown still lets the already queued upload run, but accepts no further tasks.
        saveExecutor.shutdown();
    }
}
