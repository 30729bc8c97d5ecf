/*
 * Presents an email and password login form, checks the input on the UI thread, then hands the
 * sign-in work to a single-thread executor as a LoginRunnable that gets the activity itself.
 * Results arrive on the handler as integer codes that show a toast, open the main screen over a
 * cleared task, or finish with RESULT_OK. The static saveSyncedData copies a cloud settings row
 * into the local database. It merges with an existing local settings row or inserts a new one,
 * stores companies, starts logo downloads, records setup flags in preferences and sets the global
 * currency. It reads dbHelper, preferences, storePath and the currency arrays from the passed
 * activity, so onCreate must have run first.
 */
package com.elnovel.invoice.ui_tab.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;
import app.invoice.InvoiceDao;

import base.BaseActivity;

import cloud.CloudSync;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoicepro.a.R;

import app.invoice.draw.CommonUtils;

import download.ImageDownloader;

import model.CompanyInfo;
import model.CompanySyncRecord;

import app.invoice.SyncHelper;

import app.login.LoginRunnable;

import app.settings.listeners.TextHelper;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public so that code outside the activity, such as the static saveSyncedData, can read
 * them directly.
 */
public class LogInActivityTab extends BaseActivity {

    public EditText email_et;
    public EditText password_et;
    public TextView log_in_bt;

    public TextView forgot_tv;
    public TextView sign_up_tv;
    public ImageView passwordToggle;
    public SharedPreferences preferences;
    public InvoiceDao dbHelper;

    // 开眼图片
    public Drawable openIcon;
    /**
     * Both icons get explicit bounds in onCreate because setCompoundDrawables draws nothing
     * sensible without them.
     */
    public Drawable closedIcon;
    /**
     * Width of the open icon's bounds; the touch toggle uses it as the hit area for both icon
     * states.
     */
    public int iconWidth = 0;
    /**
     * Shared by the touch toggle and the image toggle, so a flip by one decides which way the
     * other flips next.
     */
    public Boolean passwordVisible = false;
    public String password = null;
    /**
     * May be prefilled from the launching intent, then replaced on each login click with the
     * trimmed, lower-cased field text.
     */
    public String email = null;

    public String[] currencyName;
    public String[] currencySymbol;
    /**
     * currencyName and currencySymbol are parallel arrays: the index of a name in this list picks
     * the symbol at the same index.
     */
    public List<String> currencyNameList;

    public ContentLoadingProgressBar progressBar;
    /**
     * Single worker thread, so login tasks run one at a time in submit order; shut down in
     * onDestroy.
     */
    public ExecutorService executor;

    public String storePath;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so handleMessage may touch views.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hides the progress bar before the switch, so every code, including unknown ones,
            // ends the spinner shown on login click.
            progressBar.setVisibility(View.GONE);
            switch (msg.what) {
                case -1:
                    showToast(LogInActivityTab.this, LogInActivityTab.this.getResources().getString(R.string.please_check_net));
                    progressBar.setVisibility(View.GONE);
                    break;
                case 0:
                    progressBar.setVisibility(View.GONE);
                    showToast(LogInActivityTab.this, LogInActivityTab.this.getResources().getString(R.string.password_not_match));
                    break;
                // Clearing the task removes this screen too, so back from the main screen does not
                // return to login.
                case 1:
                    Intent intent = new Intent(LogInActivityTab.this, MainActivityTab.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                // Hands RESULT_OK to whoever started this activity for a result.
                case 2:
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case 3:
                    progressBar.setVisibility(View.GONE);
                    showToast(LogInActivityTab.this, LogInActivityTab.this.getResources().getString(R.string.email_not_sign_up));
                    break;
            }
        }
    };

    /**
     * Set only when the launching intent carries bind_email.
     */
    public boolean email_binding = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
        getSupportActionBar().setTitle(R.string.log_in);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("bind_email")) {
                // The default true is used only when the extra exists but is not a boolean.
                email_binding = intent.getBooleanExtra("bind_email", true);
            }
            if (intent.hasExtra("email")) {
                email = intent.getStringExtra("email");
            }
        }
        preferences = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        dbHelper = new InvoiceDao(this);

        storePath = AppUtils.getStorageDirPath(LogInActivityTab.this);

        currencyName = getResources().getStringArray(R.array.currency_name);
        currencySymbol = getResources().getStringArray(R.array.currency_symbol);
        // Arrays.asList gives a fixed-size view over currencyName, used only for indexOf in
        // saveSyncedData.
        currencyNameList = Arrays.asList(currencyName);

        email_et = (EditText) findViewById(R.id.email_et);
        password_et = (EditText) findViewById(R.id.password_et);
        TextView notice_tv = (TextView) findViewById(R.id.notice_tv);
        log_in_bt = (TextView) findViewById(R.id.log_in_bt);
        sign_up_tv = (TextView) findViewById(R.id.sign_up_tv);
        forgot_tv = (TextView) findViewById(R.id.forgot_tv);
        passwordToggle = (ImageView) findViewById(R.id.show_iv);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress);
        executor = Executors.newFixedThreadPool(1);

        openIcon = getResources().getDrawable(R.mipmap.log_in_password_open);
        openIcon.setBounds(0, 0, openIcon.getIntrinsicWidth(), openIcon.getIntrinsicHeight());
        closedIcon = getResources().getDrawable(R.mipmap.log_in_password_colse);
        closedIcon.setBounds(0, 0, closedIcon.getIntrinsicWidth(), closedIcon.getIntrinsicHeight());
        // Both icons have their bounds set before this, so the width is known without a layout
        // pass.
        iconWidth = openIcon.getBounds().width();

        // Password starts masked, matching passwordVisible false and the closed icon.
        password_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisible = false;
        passwordToggle.setImageResource(R.mipmap.log_in_password_colse);
        if (!TextUtils.isEmpty(email)) {
            email_et.setText(email);
        }
        password_et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Hit area is the rightmost iconWidth plus right padding; with width 600, icon
                    // 48 and padding 24 it starts at 528, so a tap at x=540 toggles and x=500 does
                    // not.
                    float iconStartPosition = v.getWidth() - iconWidth - password_et.getPaddingRight();
                    float viewWidth = v.getWidth();
                    float viewHeight = v.getHeight();
                    float textWidth = viewWidth;
                    float eventX = event.getX();
                    float eventY = event.getY();
                    // textWidth equals viewWidth, so the first test adds nothing beyond eventX <
                    // viewWidth.
                    if (eventX < textWidth && (eventX > iconStartPosition && eventX < viewWidth)
                            && eventY > 0 && eventY < viewHeight) {
                        passwordVisible = !passwordVisible;
                        if (!passwordVisible) {
                            // This toggle switches the input type and the compound drawable,
                            // unlike the image toggle below, which switches the transformation
                            // method.
                            password_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            password_et.setCompoundDrawables(null, null, closedIcon, null);
                        } else {
                            password_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            password_et.setCompoundDrawables(null, null, openIcon, null);
                        }
                        // Changing the input type can move the cursor, so it is put back at the
                        // end of the text.
                        password_et.setSelection(password_et.getText().length());
                    }
                }
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        log_in_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (email_et.getText() != null) {
                    // If getText is null, the earlier email or password value is kept rather than
                    // cleared.
                    email = email_et.getText().toString().trim().toLowerCase();
                }

                if (password_et.getText() != null) {
                    password = password_et.getText().toString();
                }

                // Checks run in order and the first failure shows its toast and stops; only a
                // non-empty, well-formed email with a non-empty password reaches the executor.
                if (TextUtils.isEmpty(email)) {
                    showToast(LogInActivityTab.this, LogInActivityTab.this.getResources().getString(R.string.enter_email));
                } else if (!AppUtils.isValidEmail(email)) {
                    showToast(LogInActivityTab.this, LogInActivityTab.this.getResources().getString(R.string.email_format_not_match));
                } else if (TextUtils.isEmpty(password)) {
                    showToast(LogInActivityTab.this, LogInActivityTab.this.getResources().getString(R.string.enter_password));
                } else {
                    // The bar stays visible until the handler receives any message.
                    progressBar.setVisibility(View.VISIBLE);
                    executor.submit(new LoginRunnable(LogInActivityTab.this));
                }
            }
        });

        sign_up_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LogInActivityTab.this, SignUpActivityTab.class);
                if (email_et.getText() != null) {
                    // Passes the raw, untrimmed field text to the sign-up screen, and this screen
                    // finishes, so back does not return here.
                    intent.putExtra("email", email_et.getText().toString());
                }
                startActivity(intent);
                finish();
            }
        });

        forgot_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike sign-up, this screen stays open, so the user comes back to the login
                // form.
                Intent intent = new Intent(LogInActivityTab.this, ResetPasswordActivityTab.class);
                if (email_et.getText() != null) {
                    intent.putExtra("email", email_et.getText().toString());
                }
                startActivity(intent);
            }
        });

        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the visibility of the password
                if (passwordVisible) {
                    // Hide password
                    password_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible = false;
                    passwordToggle.setImageResource(R.mipmap.log_in_password_colse); // Update icon
                } else {
                    // Show password
                    password_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = true;
                    passwordToggle.setImageResource(R.mipmap.log_in_password_open); // Update icon
                }
                // Move cursor to the end of the text in EditText
                password_et.setSelection(password_et.getText().length());
            }
        });


    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // shutdown stops new submissions, but a task already running is allowed to finish.
        executor.shutdown();
        super.onDestroy();
    }



    public static void showToast(LogInActivityTab context, String toastStr) {
        // Always uses LENGTH_LONG.
        Toast.makeText(context, toastStr, Toast.LENGTH_LONG).show();
    }

    /**
     * invoiceTable is the cloud settings row and acc the account id; the whole method runs on the
     * calling thread, including database writes and the network time and cloud calls.
     */
    public static void saveSyncedData(LogInActivityTab logInActivityTab, InvoiceTable invoiceTable, String acc) {
        ImageDownloader imageDownloader = new ImageDownloader(logInActivityTab);

        String path = logInActivityTab.storePath + "/Image/photos";
        // The cloud sync time arrives as a GMT date string and is stored locally in milliseconds.
        long time = AppUtils.parseGmtDateToMillis(invoiceTable.getSyncAt());

        // The local settings row count for acc decides the path: above zero merges into existing
        // data, zero inserts fresh settings.
        Cursor cursor = logInActivityTab.dbHelper.getSettingsCursor(acc);
        int count = cursor.getCount();
        cursor.close();
        Log.e("local setting exist", Integer.toString(count) + "  ");
        if (count > 0) {
            String company_info = invoiceTable.getCompanyInfo();
            String currency = invoiceTable.getCurrency();
            String custom_label = invoiceTable.getCustomLabels();
            String design_info = invoiceTable.getDesignInfo();
            String discount_info = invoiceTable.getDiscountInfo();
            String number_info = invoiceTable.getNumberInfo();
            String payment_info = invoiceTable.getPaymentInfo();
            String tax_info = invoiceTable.getTaxInfo();
            String email = invoiceTable.getEmail();
            String password = invoiceTable.getPassword();
            String setup_state = invoiceTable.getSetup_state();
            String attrib_0 = invoiceTable.getData_attribute0();
            String attrib_1 = invoiceTable.getData_attribute1();
            String attrib_2 = invoiceTable.getData_attribute2();
            String attrib_3 = invoiceTable.getData_attribute3();
            String attrib_4 = invoiceTable.getData_attribute4();

            // attribute1 is not copied here; it is replaced further down by the rebuilt list of
            // inactive companies.
            CompanySyncRecord companySyncRecord = new CompanySyncRecord();
            companySyncRecord.setUserId(acc);
            companySyncRecord.setEmail(email);
            companySyncRecord.setPassword(password);
            companySyncRecord.setCompanyInfo(company_info);
            companySyncRecord.setCurrency(currency);
            companySyncRecord.setCustomLabels(custom_label);
            companySyncRecord.setDesignInfo(design_info);
            companySyncRecord.setDiscountInfo(discount_info);
            companySyncRecord.setNumberInfo(number_info);
            companySyncRecord.setPaymentInfo(payment_info);
            companySyncRecord.setTaxInfo(tax_info);
            companySyncRecord.setSyncAt(time);
            companySyncRecord.setAttribute0(attrib_0);
            companySyncRecord.setAttribute2(attrib_2);
            companySyncRecord.setAttribute3(attrib_3);
            companySyncRecord.setAttribute4(attrib_4);

            int setupStatus;
            try {
                setupStatus = Integer.parseInt(setup_state);
            } catch (Exception e) {
                // A null or non-numeric setup_state falls back to 2: "0" gives 0, while null makes
                // parseInt throw, giving 2.
                setupStatus = 2;
            }
            companySyncRecord.setSetupState(setupStatus);

            // Global setup state is set before any company or preference work, and the check at
            // the end of the method reads it.
            MyApplication.setupState = companySyncRecord.getSetupState();
            String photo_code = null;
            CompanyInfo companyInfo;
            // An empty company_info yields a blank CompanyInfo, so the logo id and company id come
            // out as whatever a new instance holds.
            if (!TextUtils.isEmpty(company_info)) {
                companyInfo = SyncHelper.companyFromJson(company_info);
            } else {
                companyInfo = new CompanyInfo();
            }
            photo_code = companyInfo.getLogoId();
            String active_company_id = companyInfo.getCompanyId();

            logInActivityTab.dbHelper.insertCompany(acc, companyInfo, 1);

            companySyncRecord.setCompanyInfo(company_info);

            // down load photo
            if (!TextUtils.isEmpty(photo_code)) {
                // The logo id gives both a .jpg and a .png file name; the download only starts
                // when the id is non-empty.
                imageDownloader.download(path, CommonUtils.concat(photo_code, ".jpg"), CommonUtils.concat(photo_code, ".png"), null);
            }


            String inactive_company_date = null;
            if (!TextUtils.isEmpty(attrib_1)) {
                // attribute1 holds several company JSON objects joined by "<---->"; "{A}<---->{B}"
                // gives two entries, and an entry that parses to null is skipped.
                String[] orig = attrib_1.split("<---->");
                for (int i = 0; i < orig.length; i++) {
                    CompanyInfo orig_com_info = SyncHelper.companyFromJson(orig[i]);
                    if (orig_com_info != null) {
                        String orig_photo_code = orig_com_info.getLogoId();
                        logInActivityTab.dbHelper.insertCompany(acc, orig_com_info, 1);
                        imageDownloader.download(path, orig_photo_code + ".jpg", CommonUtils.concat(orig_photo_code, ".png"), null);
                    }
                }

            }

            // Rereads every local company for acc, so the rebuilt list covers companies already
            // stored locally as well as those just inserted from the cloud.
            ArrayList<CompanyInfo> c_list = logInActivityTab.dbHelper.getCompanies(acc);
            Log.e("all comapny list", c_list.size() + "  ");
            for (CompanyInfo comInfo : c_list) {
                String company_id = comInfo.getCompanyId();
                // && binds tighter than ||, so a company is skipped when both ids are null or both
                // are equal; with active id c1 and companies c1, c2, c3, the result is
                // json(c2)<---->json(c3).
                if (company_id == null && active_company_id == null || company_id != null && company_id.equals(active_company_id)) {
                    continue;
                }
                String orig_company_date = SyncHelper.companyToJson(comInfo);
                // The first entry goes in without a separator so the string never starts with
                // "<---->"; if every company is skipped, the value stays null.
                if (inactive_company_date == null) {
                    inactive_company_date = orig_company_date;
                } else {
                    inactive_company_date = TextHelper.concatThree(inactive_company_date, "<---->", orig_company_date);
                }
            }

            Log.e("new companyDate", inactive_company_date + " ");
            companySyncRecord.setAttribute1(inactive_company_date);
            // The cloud sync time set earlier is overwritten with the current time before the
            // local update.
            companySyncRecord.setSyncAt(System.currentTimeMillis());
            logInActivityTab.dbHelper.updateSettings(companySyncRecord, 1);
            try {
                // A failure in network time, cloud upload or marking as synced is only printed, so
                // the local settings update above still stands.
                long last_com_time = AppUtils.getNetworkTime();

                CloudSync.updateOtherCompanies(MyApplication.userId, inactive_company_date, last_com_time);
                logInActivityTab.dbHelper.markSettingsSynced(acc, last_com_time);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (company_info != null) {
                try {
                    JSONObject jsonObject = new JSONObject(company_info);
                    // optString and optBoolean give "" and false for missing keys, so an absent
                    // setup key stores false; commit writes synchronously.
                    MyApplication.companyId = jsonObject.optString("company_id");
                    boolean setup = jsonObject.optBoolean("setup");
                    logInActivityTab.preferences.edit().putBoolean("set_companyInfo", setup).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (design_info != null) {
                try {
                    JSONObject jsonObject = new JSONObject(design_info);
                    boolean setup = jsonObject.optBoolean("setup");
                    logInActivityTab.preferences.edit().putBoolean("set_pdf_style", setup).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (payment_info != null) {
                try {
                    JSONObject jsonObject = new JSONObject(payment_info);
                    boolean setup = jsonObject.optBoolean("setup");
                    logInActivityTab.preferences.edit().putBoolean("set_payment", setup).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // set_invoice is only ever set to true here, never cleared.
            if (CloudSync.hasInvoices(acc)) {
                logInActivityTab.preferences.edit().putBoolean("set_invoice", true).commit();
            }
            if (!TextUtils.isEmpty(currency)) {
                int index = logInActivityTab.currencyNameList.indexOf(currency);
                // An unknown currency name leaves the previous symbol in place, but the name is
                // still replaced.
                if (index >= 0) {
                    MyApplication.currencySymbol = logInActivityTab.currencySymbol[index];
                }
                MyApplication.currencyName = currency;
            }

        } else {
            // No local settings row: the cloud values, including attribute1, are inserted as they
            // are, and nothing is pushed back to the cloud.
            String company_info = invoiceTable.getCompanyInfo();
            String currency = invoiceTable.getCurrency();
            String custom_label = invoiceTable.getCustomLabels();
            String design_info = invoiceTable.getDesignInfo();
            String discount_info = invoiceTable.getDiscountInfo();
            String number_info = invoiceTable.getNumberInfo();
            String payment_info = invoiceTable.getPaymentInfo();
            String tax_info = invoiceTable.getTaxInfo();
            String email = invoiceTable.getEmail();
            String password = invoiceTable.getPassword();
            String setup_state = invoiceTable.getSetup_state();
            String attrib_0 = invoiceTable.getData_attribute0();
            String attrib_1 = invoiceTable.getData_attribute1();
            String attrib_2 = invoiceTable.getData_attribute2();
            String attrib_3 = invoiceTable.getData_attribute3();
            String attrib_4 = invoiceTable.getData_attribute4();

            CompanySyncRecord companySyncRecord = new CompanySyncRecord();
            companySyncRecord.setUserId(acc);
            companySyncRecord.setEmail(email);
            companySyncRecord.setPassword(password);
            companySyncRecord.setCompanyInfo(company_info);
            companySyncRecord.setCurrency(currency);
            companySyncRecord.setCustomLabels(custom_label);
            companySyncRecord.setDesignInfo(design_info);
            companySyncRecord.setDiscountInfo(discount_info);
            companySyncRecord.setNumberInfo(number_info);
            companySyncRecord.setPaymentInfo(payment_info);
            companySyncRecord.setTaxInfo(tax_info);
            companySyncRecord.setSyncAt(time);
            companySyncRecord.setAttribute0(attrib_0);
            companySyncRecord.setAttribute1(attrib_1);
            companySyncRecord.setAttribute2(attrib_2);
            companySyncRecord.setAttribute3(attrib_3);
            companySyncRecord.setAttribute4(attrib_4);

            int setupStatus;
            int set_status;
            try {
                set_status = Integer.parseInt(setup_state);
            } catch (Exception e) {
                set_status = 2;
            }

            setupStatus = set_status;
            companySyncRecord.setSetupState(setupStatus);

            MyApplication.setupState = companySyncRecord.getSetupState();
            Log.e("setupStatus", setupStatus + "   ");
            // Settings are inserted before any company rows.
            logInActivityTab.dbHelper.insertSettings(companySyncRecord, 1);

            String photo_code = null;
            CompanyInfo companyInfo;
            if (!TextUtils.isEmpty(company_info)) {
                companyInfo = SyncHelper.companyFromJson(company_info);
            } else {
                companyInfo = new CompanyInfo();
            }

            photo_code = companyInfo.getLogoId();
            // Writes the company id and a note to the log before inserting.
            app.invoice.AppUtils.logAppend(new StringBuilder(), companyInfo.getCompanyId(), "  ", "insert company");
            logInActivityTab.dbHelper.insertCompany(acc, companyInfo, 1);

            if (!TextUtils.isEmpty(photo_code)) {
                imageDownloader.download(path, CommonUtils.concat(photo_code, ".jpg"), CommonUtils.concat(photo_code, ".png"), null);
            }


            // Same "<---->" split as the merge path, but without rebuilding the inactive list
            // afterwards.
            if (!TextUtils.isEmpty(attrib_1)) {
                String[] orig = attrib_1.split("<---->");
                for (int i = 0; i < orig.length; i++) {
                    CompanyInfo orig_com_info = SyncHelper.companyFromJson(orig[i]);
                    if (orig_com_info != null) {
                        String orig_photo_code = orig_com_info.getLogoId();
                        app.invoice.AppUtils.logAppend(new StringBuilder(), orig_com_info.getCompanyId(), "", "load company insert");
                        logInActivityTab.dbHelper.insertCompany(acc, orig_com_info, 1);
                        imageDownloader.download(path, orig_photo_code + ".jpg", CommonUtils.concat(orig_photo_code, ".png"), null);
                    }
                }

            }
            // On this path the setup flags are written only when the setup state is 0, while the
            // merge path writes them whatever the state.
            if (MyApplication.setupState == 0) {
                if (company_info != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(company_info);
                        MyApplication.companyId = jsonObject.optString("company_id");

                        boolean setup = jsonObject.optBoolean("setup");
                        logInActivityTab.preferences.edit().putBoolean("set_companyInfo", setup).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (design_info != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(design_info);
                        boolean setup = jsonObject.optBoolean("setup");
                        logInActivityTab.preferences.edit().putBoolean("set_pdf_style", setup).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (payment_info != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(payment_info);
                        boolean setup = jsonObject.optBoolean("setup");
                        logInActivityTab.preferences.edit().putBoolean("set_payment", setup).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (CloudSync.hasInvoices(acc)) {
                    logInActivityTab.preferences.edit().putBoolean("set_invoice", true).commit();
                }
            }
            if (!TextUtils.isEmpty(currency)) {
                int index = logInActivityTab.currencyNameList.indexOf(currency);
                if (index >= 0) {
                    MyApplication.currencySymbol = logInActivityTab.currencySymbol[index];
                }
                MyApplication.currencyName = currency;
            }

        }

        // Runs after either path; setup state 2, which also covers an unparsable setup_state, sets
        // close_set.
        if (MyApplication.setupState == 2) {
            logInActivityTab.preferences.edit().putBoolean("close_set", true).commit();
        }

    }
}
