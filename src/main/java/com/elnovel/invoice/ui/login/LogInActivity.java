/*
 * Runs the email and password login screen and copies a downloaded account record into local
 * storage. onCreate wires the views, loads the currency arrays and opens a one-thread executor.
 * The log-in button validates the input and submits a LoginTask built from this activity. The
 * progress bar stays visible until a result code reaches the main-thread handler, which hides it
 * and then navigates or shows a message. saveLoginData is a static routine that takes the activity
 * for its database, preferences, storage path and currency lists, so it can only run after
 * onCreate has set them. It writes the remote settings, companies and setup flags into the
 * database, preferences and MyApplication's static fields.
 */
package com.elnovel.invoice.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import app.invoice.SyncHelper;
import app.invoice.draw.CommonUtils;
import download.ImageDownloader;
import model.CompanyInfo;
import model.CompanySyncRecord;
import cloud.CloudSync;
import app.login.LoginTask;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

public class LogInActivity extends BaseActivity {
    public EditText emailEt;
    public EditText passwordEt;
    public TextView logInButton;
    public TextView signUpTv;
    public TextView forgotTv;
    public ImageView showPasswordIv;
    /**
     * Tracks whether the password shows as plain text; it starts false to match the masked field
     * set up in onCreate.
     */
    public Boolean passwordVisible = false;
    public SharedPreferences prefs;
    public ContentLoadingProgressBar progressBar;
    /**
     * email and password hold the values read from the fields on the last log-in tap; email may
     * also arrive with the launching intent.
     */
    public String password = null;
    public String email = null;
    public boolean bindEmail = false;
    public InvoiceDao dbHelper;
    public String basePath;
    public String[] currencyName;
    public String[] currencySymbol;
    public List<String> currencyList;
    public ExecutorService executor;

    /**
     * This handler is created on the main thread when the activity is constructed, so messages
     * posted from the worker run on the UI thread. Every message first hides the progress bar.
     * Code 2 returns RESULT_OK to the caller and 1 opens the main screen. -1 reports a network
     * problem, 0 a wrong password and 3 an email that has not signed up, while other codes only
     * hide the bar.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            progressBar.setVisibility(View.GONE);
            switch (message.what) {
                case 2:
                    setResult(RESULT_OK);
                    finish();
                    return;
                // This activity is not finished explicitly here; FLAG_ACTIVITY_CLEAR_TASK removes
                // it together with the rest of the task when the main screen starts.
                case 1:
                    Intent intent = new Intent(LogInActivity.this, MainActivity.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                case -1:
                    showToast(LogInActivity.this, getResources().getString(R.string.please_check_net));
                    progressBar.setVisibility(View.GONE);
                    return;
                case 0:
                    progressBar.setVisibility(View.GONE);
                    showToast(LogInActivity.this, getResources().getString(R.string.password_not_match));
                    return;
                case 3:
                    progressBar.setVisibility(View.GONE);
                    showToast(LogInActivity.this, getResources().getString(R.string.email_not_sign_up));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Both branches build a CompanySyncRecord from the table's fields, insert the main company and
     * each parsable extra company, start their logo downloads and set the currency. They differ in
     * how the settings row, the extra-company list and the setup preferences are written.
     */
    public static void saveLoginData(LogInActivity activity, InvoiceTable table, String userId) {
        ImageDownloader imageDownloader = new ImageDownloader(activity);
        // Logos download into Image/photos under the storage path; the remote sync time arrives as
        // a GMT date string and is converted to milliseconds.
        String photoPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), activity.basePath, "/Image/photos");
        long syncAt = AppUtils.parseGmtDateToMillis(table.getSyncAt());
        // The cursor only tests whether a local settings row exists for this user, and it is
        // closed before either branch runs.
        android.database.Cursor userCursor = activity.dbHelper.getSettingsCursor(userId);
        boolean userExists = userCursor.getCount() > 0;
        userCursor.close();
        // For an existing user the settings row is updated rather than inserted, and attribute1 is
        // rebuilt from the local company list instead of copied from the remote record.
        if (userExists) {
            Log.e("bind email", ">>>>>>>>>>>>>>");
            String companyInfo = table.getCompanyInfo();
            String currency = table.getCurrency();
            String customLabels = table.getCustomLabels();
            String designInfo = table.getDesignInfo();
            String discountInfo = table.getDiscountInfo();
            String numberInfo = table.getNumberInfo();
            String paymentInfo = table.getPaymentInfo();
            String taxInfo = table.getTaxInfo();
            String email = table.getEmail();
            String password = table.getPassword();
            String setupStateText = table.getSetup_state();
            String dataAttribute0 = table.getData_attribute0();
            String dataAttribute1 = table.getData_attribute1();
            String dataAttribute2 = table.getData_attribute2();
            String dataAttribute3 = table.getData_attribute3();
            String dataAttribute4 = table.getData_attribute4();
            CompanySyncRecord record = new CompanySyncRecord();
            record.userId = userId;
            record.email = email;
            record.password = password;
            record.companyInfo = companyInfo;
            record.currency = currency;
            record.customLabels = customLabels;
            record.designInfo = designInfo;
            record.discountInfo = discountInfo;
            record.numberInfo = numberInfo;
            record.paymentInfo = paymentInfo;
            record.taxInfo = taxInfo;
            record.syncAt = syncAt;
            record.attribute0 = dataAttribute0;
            record.attribute2 = dataAttribute2;
            record.attribute3 = dataAttribute3;
            record.attribute4 = dataAttribute4;
            // Integer.parseInt throws on null as well as on non-numeric text, so "0" gives 0 while
            // null or "abc" leaves 2.
            int setupState = 2;
            try {
                setupState = Integer.parseInt(setupStateText);
            } catch (Exception e) {
                // keep the default setup state
            }
            record.setupState = setupState;
            MyApplication.setupState = setupState;
            CompanyInfo company;
            if (!TextUtils.isEmpty(companyInfo)) {
                company = SyncHelper.companyFromJson(companyInfo);
            } else {
                company = new CompanyInfo();
            }
            // A null result from companyFromJson is replaced by an empty CompanyInfo, so the logo
            // and id reads below have an object to read.
            if (company == null) {
                company = new CompanyInfo();
            }
            String logoName = company.logoId;
            String currentCompanyId = company.companyId;
            // Every company insert in this method passes the flag value 1.
            activity.dbHelper.insertCompany(userId, company, 1);
            record.companyInfo = companyInfo;
            if (!TextUtils.isEmpty(logoName)) {
                // The logo id is offered under both a .jpg and a .png name, and no callback is
                // given to the download.
                imageDownloader.download(photoPath, CommonUtils.concat(logoName, ".jpg"), CommonUtils.concat(logoName, ".png"), null);
            }
            // Further companies are stored as JSON separated by "<---->"
            if (!TextUtils.isEmpty(dataAttribute1)) {
                // String.split takes a regular expression, but none of these characters is special
                // in one, so "A<---->B" yields the two JSON strings A and B; entries that parse to
                // null are skipped.
                String[] companyJsons = dataAttribute1.split("<---->");
                for (int i = 0; i < companyJsons.length; i++) {
                    CompanyInfo otherCompany = SyncHelper.companyFromJson(companyJsons[i]);
                    if (otherCompany != null) {
                        String otherLogo = otherCompany.logoId;
                        activity.dbHelper.insertCompany(userId, otherCompany, 1);
                        imageDownloader.download(photoPath, otherLogo + ".jpg", CommonUtils.concat(otherLogo, ".png"), null);
                    }
                }
            }
            // This reads back every company now stored for the user, both those just inserted and
            // any that were already present locally.
            ArrayList<CompanyInfo> companyList = activity.dbHelper.getCompanies(userId);
            Log.e("all comapny list", companyList.size() + "  ");
            // Join every company except the current one
            String otherCompanies = null;
            for (CompanyInfo storedCompany : companyList) {
                app.invoice.AppUtils.logAppend(new StringBuilder(), storedCompany.name, " ", "company nae");
                String storedCompanyId = storedCompany.companyId;
                // Ids count as matching when both are null or when they are equal, so the current
                // company is left out of the joined string.
                if (storedCompanyId == null && currentCompanyId == null
                        || storedCompanyId != null && storedCompanyId.equals(currentCompanyId)) {
                    continue;
                }
                String companyJson = SyncHelper.companyToJson(storedCompany);
                // The first other company starts the string, and each later one is appended after
                // the separator. With current company X and others Y and Z the result is Y<---->Z;
                // if only X is stored it stays null.
                if (otherCompanies == null) {
                    otherCompanies = companyJson;
                    continue;
                }
                otherCompanies = app.invoice.draw.CommonUtils.concatThree(otherCompanies, "<---->", companyJson).toString();
            }
            Log.e("new companyDate", otherCompanies + " ");
            record.attribute1 = otherCompanies;
            // The device clock replaces the remote sync time set above, just before the settings
            // row is saved.
            record.syncAt = System.currentTimeMillis();
            activity.dbHelper.updateSettings(record, 1);
            // The upload and the synced mark share one network timestamp. If anything in this
            // block throws, the exception is printed, the remaining step is skipped and the local
            // update above stays.
            try {
                long syncTime = AppUtils.getNetworkTime();
                CloudSync.updateOtherCompanies(MyApplication.userEmail, otherCompanies, syncTime);
                activity.dbHelper.markSettingsSynced(userId, syncTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each JSON block has its own try, so malformed company JSON does not stop the design
            // and payment flags. optBoolean gives false when setup is absent, and commit writes
            // each flag synchronously.
            if (companyInfo != null) {
                try {
                    JSONObject object = new JSONObject(companyInfo);
                    MyApplication.companyId = object.optString("company_id");
                    boolean setup = object.optBoolean("setup");
                    activity.prefs.edit().putBoolean("set_companyInfo", setup).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (designInfo != null) {
                try {
                    boolean setup = new JSONObject(designInfo).optBoolean("setup");
                    activity.prefs.edit().putBoolean("set_pdf_style", setup).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (paymentInfo != null) {
                try {
                    boolean setup = new JSONObject(paymentInfo).optBoolean("setup");
                    activity.prefs.edit().putBoolean("set_payment", setup).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // set_invoice is only ever set to true here and never cleared.
            if (CloudSync.hasInvoices(userId)) {
                StringAndPrefsUtils.commitBoolean(activity.prefs, "set_invoice", true);
            }
            // The currency name is stored even when it is not in the list, while the symbol
            // changes only for a found index.
            if (!TextUtils.isEmpty(currency)) {
                int index = activity.currencyList.indexOf(currency);
                if (index >= 0) {
                    MyApplication.currencySymbol = activity.currencySymbol[index];
                }
                MyApplication.currencyName = currency;
            }
        } else {
            String companyInfo = table.getCompanyInfo();
            String currency = table.getCurrency();
            String customLabels = table.getCustomLabels();
            String designInfo = table.getDesignInfo();
            String discountInfo = table.getDiscountInfo();
            String numberInfo = table.getNumberInfo();
            String paymentInfo = table.getPaymentInfo();
            String taxInfo = table.getTaxInfo();
            String email = table.getEmail();
            String password = table.getPassword();
            String setupStateText = table.getSetup_state();
            String dataAttribute0 = table.getData_attribute0();
            String dataAttribute1 = table.getData_attribute1();
            String dataAttribute2 = table.getData_attribute2();
            String dataAttribute3 = table.getData_attribute3();
            String dataAttribute4 = table.getData_attribute4();
            CompanySyncRecord record = new CompanySyncRecord();
            record.userId = userId;
            record.email = email;
            record.password = password;
            record.companyInfo = companyInfo;
            record.currency = currency;
            record.customLabels = customLabels;
            record.designInfo = designInfo;
            record.discountInfo = discountInfo;
            record.numberInfo = numberInfo;
            record.paymentInfo = paymentInfo;
            record.taxInfo = taxInfo;
            record.syncAt = syncAt;
            record.attribute0 = dataAttribute0;
            record.attribute1 = dataAttribute1;
            record.attribute2 = dataAttribute2;
            record.attribute3 = dataAttribute3;
            record.attribute4 = dataAttribute4;
            int setupState = 2;
            try {
                setupState = Integer.parseInt(setupStateText);
            } catch (Exception e) {
                // keep the default setup state
            }
            record.setupState = setupState;
            MyApplication.setupState = setupState;
            Log.e("setupStatus", setupState + "   ");
            activity.dbHelper.insertSettings(record, 1);
            CompanyInfo company;
            if (!TextUtils.isEmpty(companyInfo)) {
                company = SyncHelper.companyFromJson(companyInfo);
            } else {
                company = new CompanyInfo();
            }
            String logoName = company.logoId;
            app.invoice.AppUtils.logAppend(new StringBuilder(), company.companyId, "  ", "insert company");
            activity.dbHelper.insertCompany(userId, company, 1);
            if (!TextUtils.isEmpty(logoName)) {
                imageDownloader.download(photoPath, CommonUtils.concat(logoName, ".jpg"), CommonUtils.concat(logoName, ".png"), null);
            }
            if (!TextUtils.isEmpty(dataAttribute1)) {
                String[] companyJsons = dataAttribute1.split("<---->");
                for (int i = 0; i < companyJsons.length; i++) {
                    CompanyInfo otherCompany = SyncHelper.companyFromJson(companyJsons[i]);
                    if (otherCompany != null) {
                        String otherLogo = otherCompany.logoId;
                        app.invoice.AppUtils.logAppend(new StringBuilder(), otherCompany.name, "", "load company insert");
                        activity.dbHelper.insertCompany(userId, otherCompany, 1);
                        imageDownloader.download(photoPath, otherLogo + ".jpg", CommonUtils.concat(otherLogo, ".png"), null);
                    }
                }
            }
            // The company id and the setup preferences are copied only when the remote setup state
            // is 0.
            if (MyApplication.setupState == 0) {
                if (companyInfo != null) {
                    try {
                        JSONObject object = new JSONObject(companyInfo);
                        MyApplication.companyId = object.optString("company_id");
                        boolean setup = object.optBoolean("setup");
                        activity.prefs.edit().putBoolean("set_companyInfo", setup).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (designInfo != null) {
                    try {
                        boolean setup = new JSONObject(designInfo).optBoolean("setup");
                        activity.prefs.edit().putBoolean("set_pdf_style", setup).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (paymentInfo != null) {
                    try {
                        boolean setup = new JSONObject(paymentInfo).optBoolean("setup");
                        activity.prefs.edit().putBoolean("set_payment", setup).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (CloudSync.hasInvoices(userId)) {
                    StringAndPrefsUtils.commitBoolean(activity.prefs, "set_invoice", true);
                }
            }
            if (!TextUtils.isEmpty(currency)) {
                int index = activity.currencyList.indexOf(currency);
                if (index >= 0) {
                    MyApplication.currencySymbol = activity.currencySymbol[index];
                }
                MyApplication.currencyName = currency;
            }
        }
        // This runs after either branch. Because missing or unparsable setup text defaults to 2,
        // those records also set close_set.
        if (MyApplication.setupState == 2) {
            StringAndPrefsUtils.commitBoolean(activity.prefs, "close_set", true);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
        getSupportActionBar().setTitle(R.string.log_in);
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The email extra pre-fills the email field further down.
            if (startIntent.hasExtra("bind_email")) {
                bindEmail = startIntent.getBooleanExtra("bind_email", true);
            }
            if (startIntent.hasExtra("email")) {
                email = startIntent.getStringExtra("email");
            }
        }
        Log.e("ling start", bindEmail + "  " + email);


        prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);

        dbHelper = new InvoiceDao(this);
        basePath = AppUtils.getStorageDirPath(this);

        currencyName = getResources().getStringArray(R.array.currency_name);
        currencySymbol = getResources().getStringArray(R.array.currency_symbol);
        currencyList = Arrays.asList(currencyName);


        emailEt = findViewById(R.id.email_et);
        passwordEt = findViewById(R.id.password_et);
        TextView noticeTv = findViewById(R.id.notice_tv);

        logInButton = findViewById(R.id.log_in_bt);
        signUpTv = findViewById(R.id.sign_up_tv);
        forgotTv = findViewById(R.id.forgot_tv);

        showPasswordIv = findViewById(R.id.show_iv);
        progressBar = findViewById(R.id.progress);

        // With a single thread, a second tap while a login is running waits in the queue rather
        // than running in parallel.
        executor = java.util.concurrent.Executors.newFixedThreadPool(1);


        // The password starts masked with the closed-eye icon, consistent with passwordVisible
        // being false.
        passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisible = false;
        showPasswordIv.setImageResource(R.mipmap.log_in_password_colse);

        if (!TextUtils.isEmpty(email)) {
            emailEt.setText(email);
        }


        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailEt.getText() != null) {
                    // The email is trimmed and lower-cased before the checks, while the password
                    // is used exactly as typed, spaces included.
                    email = emailEt.getText().toString().trim().toLowerCase();
                }
                if (passwordEt.getText() != null) {
                    password = passwordEt.getText().toString();
                }
                // The checks run in order: empty email, email format, then empty password. Each
                // failure shows a toast and submits nothing.
                if (TextUtils.isEmpty(email)) {
                    showToast(LogInActivity.this, getResources().getString(R.string.enter_email));
                    return;
                }
                if (!AppUtils.isValidEmail(email)) {
                    showToast(LogInActivity.this, getResources().getString(R.string.email_format_not_match));
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showToast(LogInActivity.this, getResources().getString(R.string.enter_password));
                    return;
                }

                // The progress bar shown here is hidden by the handler whatever result code comes
                // back.
                progressBar.setVisibility(View.VISIBLE);
                executor.submit(new LoginTask(LogInActivity.this));

            }
        });


        signUpTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LogInActivity.this, SignUpActivity.class);
                // The typed email is passed as entered, without the trimming and lower-casing used
                // for login, and this screen finishes so sign-up replaces it.
                if (emailEt.getText() != null) {
                    intent.putExtra("email", emailEt.getText().toString());
                }
                startActivity(intent);
                finish();
            }
        });
        forgotTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike sign-up, this screen is not finished, so leaving the reset screen returns
                // here.
                Intent intent = new Intent(LogInActivity.this, ResetPasswordActivity.class);
                if (emailEt.getText() != null) {
                    intent.putExtra("email", emailEt.getText().toString());
                }
                startActivity(intent);
            }
        });


        showPasswordIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordVisible) {
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible = false;
                    showPasswordIv.setImageResource(R.mipmap.log_in_password_colse);
                } else {
                    // The toggle switches the transformation method, the flag and the icon
                    // together; HideReturnsTransformationMethod shows the text in plain form.
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = true;
                    showPasswordIv.setImageResource(R.mipmap.log_in_password_open);
                }
                // Puts the cursor back at the end of the password after the display method
                // changes.
                passwordEt.setSelection(passwordEt.getText().length());

            }

        });


    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the action bar's up button, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new submissions but lets a login task that is already running finish.
        executor.shutdown();
        super.onDestroy();
    }

    public static void showToast(final LogInActivity loginActivity, final String text) {
        Toast.makeText(loginActivity, text, Toast.LENGTH_LONG).show();
    }

}
