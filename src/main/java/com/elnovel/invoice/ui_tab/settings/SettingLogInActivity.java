/*
 * Implements a login screen that checks the typed email and password, then runs a LogInRunnable on
 * a single background thread while a progress bar shows. The handler field turns message codes
 * posted to it into outcomes: it opens the main screen, returns a result, or shows an error toast.
 * The static bindCompanyData merges a cloud InvoiceTable record into the local InvoiceDao for an
 * email. If local settings already exist it updates them, rebuilds the list of other companies and
 * pushes that list to the cloud; otherwise it inserts the settings and companies as received.
 * bindCompanyData reads database, preferences3, imageRootPath and the currency arrays from the
 * activity, so onCreate must have run first.
 */
package com.elnovel.invoice.ui_tab.settings;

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

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import app.invoice.InvoiceDao;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import download.ImageDownloader;
import app.invoice.draw.CommonUtils;
import app.list.PasswordLockActivity;
import model.CompanyInfo;
import model.CompanySyncRecord;
import app.settings.LogInRunnable;
import app.util.AppUtils;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.login.SignUpActivityTab;
import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingLogInActivity extends PasswordLockActivity {
    public ImageView showPasswordIv;
    public EditText emailField;
    public EditText passwordField;
    public TextView forgotText;
    public TextView logInButton;
    public TextView signUpText;


    public ContentLoadingProgressBar progressBar;
    /**
     * Shared by the in-field touch toggle and the separate eye icon button, so either control
     * flips the state the other one reads.
     */
    public Boolean passwordVisible = Boolean.FALSE;
    public String passwordText = null;
    public String emailText = null;
    public Drawable eyeOpenIcon;
    public Drawable eyeClosedIcon;
    /**
     * Width of the eye drawable, used by the touch listener to find the tap area at the right edge
     * of the password field.
     */
    public int eyeIconWidth = 0;

    /**
     * Parallel to currencySymbols: a currency found at index i of this array takes its symbol from
     * index i of the other, so both resources must stay in the same order.
     */
    public String[] currencyNames;
    public String[] currencySymbols;
    public SharedPreferences preferences3;
    public String imageRootPath;
    /**
     * Fixed-size list view over currencyNames, kept so bindCompanyData can call indexOf on it.
     */
    public List<String> currencyNameList;
    public InvoiceDao database;

    public boolean bindEmail = false;

    /**
     * One worker thread, so login attempts run one at a time in the order they are submitted.
     */
    public ExecutorService executor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_login);
        setDialogSize();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.log_in);

        Intent intent = getIntent();
        if (intent != null) {
            // bindEmail is only overwritten when the key is present; the default true is returned
            // only if the stored extra is not a boolean.
            if (intent.hasExtra("bind_email")) {
                bindEmail = intent.getBooleanExtra("bind_email", true);
            }
            if (intent.hasExtra("email")) {
                emailText = intent.getStringExtra("email");
            }
        }

        // The same preferences file that bindCompanyData writes its setup flags into.
        preferences3 = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        database = new InvoiceDao(this);
        imageRootPath = AppUtils.getStorageDirPath(this);

        currencyNames = getResources().getStringArray(R.array.currency_name);
        currencySymbols = getResources().getStringArray(R.array.currency_symbol);
        currencyNameList = Arrays.asList(currencyNames);

        emailField = findViewById(R.id.email_et);
        passwordField = findViewById(R.id.password_et);
        TextView noticeTv = findViewById(R.id.notice_tv);
        logInButton = findViewById(R.id.log_in_bt);
        signUpText = findViewById(R.id.sign_up_tv);
        forgotText = findViewById(R.id.forgot_tv);
        showPasswordIv = findViewById(R.id.show_iv);
        progressBar = findViewById(R.id.progress);

        executor = Executors.newFixedThreadPool(1);

        // Load eye icons
        eyeOpenIcon = getResources().getDrawable(R.mipmap.log_in_password_open);
        // setCompoundDrawables draws a drawable using its own bounds, so the bounds are set to the
        // intrinsic size here; without this the icon would have empty bounds and eyeIconWidth
        // would be 0.
        eyeOpenIcon.setBounds(0, 0, eyeOpenIcon.getIntrinsicWidth(), eyeOpenIcon.getIntrinsicHeight());
        eyeClosedIcon = getResources().getDrawable(R.mipmap.log_in_password_colse);
        eyeClosedIcon.setBounds(0, 0, eyeClosedIcon.getIntrinsicWidth(), eyeClosedIcon.getIntrinsicHeight());
        eyeIconWidth = eyeOpenIcon.getBounds().width();
        // The field starts masked, which matches passwordVisible being false and the closed-eye
        // image.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisible = false;
        showPasswordIv.setImageResource(R.mipmap.log_in_password_colse);

        // Prefill the email field if one was passed in
        if (!TextUtils.isEmpty(emailText)) {
            // Only a non-empty passed-in email is shown; the trimmed copy is taken again from the
            // field when the login button is pressed.
            emailField.setText(emailText);
        }

        // Eye icon click inside EditText
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Acting only on ACTION_UP means one tap toggles once, not once on down and again
                // on up.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap area is the rightmost strip, eyeIconWidth plus the right padding
                    // wide. For example, width 600, icon 48 and padding 16 give start 536, so a
                    // tap at x between 536 and 600 (exclusive) toggles.
                    float start = v.getWidth() - eyeIconWidth - passwordField.getPaddingRight();
                    float end = v.getWidth();
                    float minY = 0.0f;
                    float maxY = v.getHeight();
                    float currentX = event.getX();
                    float currentY = event.getY();

                    if (currentX < end && currentX > start && currentY > minY && currentY < maxY) {
                        // This path switches visibility by changing the input type, while the eye
                        // icon button changes the transformation method; both flip the same flag.
                        passwordVisible = !passwordVisible;
                        if (!passwordVisible) {
                            // Hide password
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setCompoundDrawables(null, null, eyeClosedIcon, null);
                        } else {
                            // Show password
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setCompoundDrawables(null, null, eyeOpenIcon, null);
                        }
                        // Keeps the cursor at the end of the text after the input type changes.
                        passwordField.setSelection(passwordField.getText().length());
                    }
                }
                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement keep working.
                return false;
            }
        });

        // Login button click
        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailField.getText() != null) {
                    emailText = emailField.getText().toString().trim().toLowerCase();
                }
                if (passwordField.getText() != null) {
                    // The password is kept exactly as typed, with no trimming.
                    passwordText = passwordField.getText().toString();
                }

                if (TextUtils.isEmpty(emailText)) {
                    showToast(SettingLogInActivity.this, getResources().getString(R.string.enter_email));
                } else if (TextUtils.isEmpty(passwordText)) {
                    showToast(SettingLogInActivity.this, getResources().getString(R.string.enter_password));
                } else {
                    // The progress bar stays visible until handleMessage runs, which hides it for
                    // every message code.
                    progressBar.setVisibility(View.VISIBLE);
                    // The activity itself is passed to the runnable, so the emailText and
                    // passwordText fields just set are readable through it.
                    executor.submit(new LogInRunnable(SettingLogInActivity.this));
                }
            }
        });

        // Sign up link
        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = new Intent(SettingLogInActivity.this, SignUpActivityTab.class);
                if (emailField.getText() != null) {
                    // The raw field text is passed on, not trimmed or lower-cased, and this screen
                    // finishes so it is not left under sign-up.
                    signInIntent.putExtra("email", emailField.getText().toString());
                }
                startActivity(signInIntent);
                finish();
            }
        });

        // Forgot password link
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike sign-up, this screen stays open, so going back from the reset screen
                // returns here.
                Intent resetIntent = new Intent(SettingLogInActivity.this, SettingResetPasswordActivity.class);
                if (emailField.getText() != null) {
                    resetIntent.putExtra("email", emailField.getText().toString());
                }
                startActivity(resetIntent);
            }
        });

        // Show/Hide password button
        showPasswordIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses transformation methods, which mask or unmask the text without changing the
                // input type.
                if (passwordVisible) {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible = false;
                    showPasswordIv.setImageResource(R.mipmap.log_in_password_colse);
                } else {
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = true;
                    showPasswordIv.setImageResource(R.mipmap.log_in_password_open);
                }
                // Changing how the text is shown can move the cursor, so it is put back at the
                // end.
                passwordField.setSelection(passwordField.getText().length());
            }
        });
    }

    /**
     * Handle messages from background thread
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hidden before the switch, so any code not listed below still ends the loading state
            // with no other effect.
            progressBar.setVisibility(View.GONE);

            switch (msg.what) {
                case 1:
                    // Go to MainActivity
                    Intent mainIntent = new Intent(SettingLogInActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the current task, so MainActivity becomes
                    // its only screen and back does not return to this login.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                    break;

                case 2:
                    // Return success and close this activity
                    setResult(RESULT_OK);
                    finish();
                    break;

                case 0:
                    progressBar.setVisibility(View.GONE);
                    showToast(SettingLogInActivity.this, getResources().getString(R.string.password_not_match));
                    break;

                case -1:
                    showToast(SettingLogInActivity.this, getResources().getString(R.string.please_check_net));
                    progressBar.setVisibility(View.GONE);
                    break;

                case 3:
                    progressBar.setVisibility(View.GONE);
                    showToast(SettingLogInActivity.this, getResources().getString(R.string.email_not_sign_up));
                    break;
            }
        }
    };

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar home button, just closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown stops new submissions but does not interrupt a login already running.
        executor.shutdown();
    }

    // Show Toast message
    public static void showToast(SettingLogInActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs local database writes, image downloads and cloud calls in sequence. The branch taken
     * depends on whether local settings rows already exist for the email. Both branches insert the
     * cloud companies and set the global setup state and currency; only the update branch rebuilds
     * and uploads the other-company list.
     */
    public static void bindCompanyData(SettingLogInActivity context, InvoiceTable invoiceTable, String email) {
        ImageDownloader downloader = new ImageDownloader(context);
        String imagePath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), context.imageRootPath, "/Image/photos");
        // Used as the sync time in the insert branch; the update branch overwrites it with the
        // current time before saving.
        long syncAt = AppUtils.parseGmtDateToMillis((invoiceTable.getSyncAt()));

        Cursor emailCursor = context.database.getSettingsCursor(email);
        // The count is read and the cursor closed right away; only whether rows exist matters.
        boolean hasRows = emailCursor.getCount() > 0;
        emailCursor.close();
        if (hasRows) {
            Log.e("bind email", ">>>>>>>>>>>>>>");
            String companyInfoString = invoiceTable.getCompanyInfo();
            String currencyString = invoiceTable.getCurrency();
            String customLabelsString = invoiceTable.getCustomLabels();
            String designInfoString = invoiceTable.getDesignInfo();
            String discountInfoString = invoiceTable.getDiscountInfo();
            String numberInfoString = invoiceTable.getNumberInfo();
            String paymentInfoString = invoiceTable.getPaymentInfo();
            String taxInfoString = invoiceTable.getTaxInfo();
            String syncEmail = invoiceTable.getEmail();
            String syncPassword = invoiceTable.getPassword();
            String setupState = invoiceTable.getSetup_state();
            String extra1 = invoiceTable.getData_attribute0();
            String extra2 = invoiceTable.getData_attribute1();
            String extra3 = invoiceTable.getData_attribute2();
            String extra4 = invoiceTable.getData_attribute3();
            String extra5 = invoiceTable.getData_attribute4();

            // Field-for-field copy of the cloud record; attribute1 is left unset here because it
            // is rebuilt below from the local company list.
            CompanySyncRecord syncRecord = new CompanySyncRecord();
            syncRecord.userId = email;
            syncRecord.email = syncEmail;
            syncRecord.password = syncPassword;
            syncRecord.companyInfo = companyInfoString;
            syncRecord.currency = currencyString;
            syncRecord.customLabels = customLabelsString;
            syncRecord.designInfo = designInfoString;
            syncRecord.discountInfo = discountInfoString;
            syncRecord.numberInfo = numberInfoString;
            syncRecord.paymentInfo = paymentInfoString;
            syncRecord.taxInfo = taxInfoString;
            syncRecord.syncAt = syncAt;
            syncRecord.attribute0 = extra1;
            syncRecord.attribute2 = extra3;
            syncRecord.attribute3 = extra4;
            syncRecord.attribute4 = extra5;

            int status;
            try {
                // A null or non-numeric setup state falls back to 2. For example "0" gives 0 and
                // "abc" gives 2, and 2 later sets close_set.
                status = Integer.parseInt(setupState);
            } catch (Exception ex) {
                status = 2;
            }
            syncRecord.setupState = status;
            // Stored globally as well; the final check after both branches reads this global, not
            // the local value.
            MyApplication.setupState = status;

            CompanyInfo currentCompany;
            if (!TextUtils.isEmpty(companyInfoString)) {
                currentCompany = SyncHelper.companyFromJson(companyInfoString);
            } else {
                // With no company JSON a blank CompanyInfo is still inserted, so a current company
                // always exists locally.
                currentCompany = new CompanyInfo();
            }
            String logo = currentCompany.logo;
            // Remembered so the current company can be left out of the list rebuilt below.
            String currentCompanyId = currentCompany.companyId;
            context.database.insertCompany(email, currentCompany, 1);
            syncRecord.companyInfo = companyInfoString;

            if (!TextUtils.isEmpty(logo)) {
                // The same logo name is requested with both .jpg and .png endings into the photos
                // folder.
                downloader.download(imagePath, CommonUtils.concat(logo, ".jpg"), CommonUtils.concat(logo, ".png"), null);
            }

            if (!TextUtils.isEmpty(extra2)) {
                // Extra companies are stored as company JSON strings joined by the "<---->"
                // marker, so "A<---->B" gives two entries; pieces that do not parse to a company
                // are skipped.
                String[] extras = extra2.split("<---->");
                for (int i = 0; i < extras.length; i++) {
                    String extra = extras[i];
                    CompanyInfo nextCompany = SyncHelper.companyFromJson(extra);
                    if (nextCompany != null) {
                        String nextLogo = nextCompany.logo;
                        context.database.insertCompany(email, nextCompany, 1);
                        downloader.download(imagePath, nextLogo + ".jpg", CommonUtils.concat(nextLogo, ".png"), null);
                    }
                }
            }

            // Reads back every company now stored locally for the email, including those just
            // inserted.
            ArrayList<CompanyInfo> registers = context.database.getCompanies(email);
            Log.e("all comapny list", registers.size() + "  ");
            String companyList = null;

            for (CompanyInfo company:registers) {
                app.invoice.AppUtils.logAppend(new StringBuilder(), company.name, " ", "company nae");
                String companyId = company.companyId;
                // && binds tighter than ||, so a company counts as current when both IDs are null
                // or when the IDs are equal; all others are serialized.
                if (companyId == null && currentCompanyId == null
                        || companyId != null && companyId.equals(currentCompanyId)) {
                    // Skip the current company
                } else {
                    String companyStr = SyncHelper.companyToJson(company);
                    // Joins with the same marker used when splitting. For IDs c1, c2 and c3 with
                    // c1 current, the result is json(c2), the marker, then json(c3); with no other
                    // companies it stays null.
                    if (companyList == null) {
                        companyList = companyStr;
                    } else {
                        companyList = CommonUtils.concatThree(companyList, "<---->", companyStr).toString();
                    }
                }
            }
            Log.e("new companyDate", companyList + " ");
            syncRecord.attribute1 = companyList;
            // The saved sync time becomes the local time of this merge, not the cloud record's
            // time.
            syncRecord.syncAt = System.currentTimeMillis();

            // Local settings are saved before the cloud push, so they are kept even when the push
            // below fails.
            context.database.updateSettings(syncRecord, 1);
            // A failure while fetching the time or saving to the cloud is only printed. If
            // updateOtherCompanies throws, markSettingsSynced is not reached.
            try {
                long netTime = AppUtils.getNetworkTime();
                CloudSync.updateOtherCompanies(MyApplication.userId, companyList, netTime);
                // The same network time is used for the cloud update and the local synced mark, so
                // the two agree.
                context.database.markSettingsSynced(email, netTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (companyInfoString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(companyInfoString);
                    // optString and optBoolean do not throw for missing keys; a missing "setup"
                    // gives false. Only malformed JSON reaches the catch, and then the flag is
                    // left unchanged.
                    MyApplication.companyId = jsonObject.optString("company_id");
                    boolean setInfo = jsonObject.optBoolean("setup");
                    // commit writes synchronously, so the flag is saved before the next step runs.
                    context.preferences3.edit().putBoolean("set_companyInfo", setInfo).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (designInfoString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(designInfoString);
                    boolean setStylePdf = jsonObject.optBoolean("setup");
                    context.preferences3.edit().putBoolean("set_pdf_style", setStylePdf).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (paymentInfoString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(paymentInfoString);
                    boolean setPayment = jsonObject.optBoolean("setup");
                    context.preferences3.edit().putBoolean("set_payment", setPayment).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // This only ever sets the flag to true; it is never cleared here.
            if (CloudSync.hasInvoices(email)) {
                app.outline.StringAndPrefsUtils.commitBoolean(context.preferences3, "set_invoice", true);
            }

            if (!TextUtils.isEmpty(currencyString)) {
                // A currency name not in the resource list keeps the previous global symbol, while
                // the name itself is still updated.
                int indexCurrency = context.currencyNameList.indexOf(currencyString);
                if (indexCurrency >= 0) {
                    MyApplication.currencySymbol = context.currencySymbols[indexCurrency];
                }
                MyApplication.currencyName = currencyString;
            }

        } else {
            // First-time path: the cloud record, including its other-company list in attribute1,
            // is stored as received.
            String companyInfoString = invoiceTable.getCompanyInfo();
            String currencyString = invoiceTable.getCurrency();
            String customLabelsString = invoiceTable.getCustomLabels();
            String designInfoString = invoiceTable.getDesignInfo();
            String discountInfoString = invoiceTable.getDiscountInfo();
            String numberInfoString = invoiceTable.getNumberInfo();
            String paymentInfoString = invoiceTable.getPaymentInfo();
            String taxInfoString = invoiceTable.getTaxInfo();
            String syncEmail = invoiceTable.getEmail();
            String syncPassword = invoiceTable.getPassword();
            String setupState = invoiceTable.getSetup_state();
            String extra1 = invoiceTable.getData_attribute0();
            String extra2 = invoiceTable.getData_attribute1();
            String extra3 = invoiceTable.getData_attribute2();
            String extra4 = invoiceTable.getData_attribute3();
            String extra5 = invoiceTable.getData_attribute4();

            CompanySyncRecord syncRecord = new CompanySyncRecord();
            syncRecord.userId = email;
            syncRecord.email = syncEmail;
            syncRecord.password = syncPassword;
            syncRecord.companyInfo = companyInfoString;
            syncRecord.currency = currencyString;
            syncRecord.customLabels = customLabelsString;
            syncRecord.designInfo = designInfoString;
            syncRecord.discountInfo = discountInfoString;
            syncRecord.numberInfo = numberInfoString;
            syncRecord.paymentInfo = paymentInfoString;
            syncRecord.taxInfo = taxInfoString;
            syncRecord.syncAt = syncAt;
            syncRecord.attribute0 = extra1;
            syncRecord.attribute1 = extra2;
            syncRecord.attribute2 = extra3;
            syncRecord.attribute3 = extra4;
            syncRecord.attribute4 = extra5;

            int status;
            try {
                status = Integer.parseInt(setupState);
            } catch (Exception ex) {
                status = 2;
            }
            syncRecord.setupState = status;
            MyApplication.setupState = status;
            Log.e("setupStatus", status + "   ");

            // Settings are inserted before the companies, so the settings row exists by the time
            // the companies are added.
            context.database.insertSettings(syncRecord, 1);

            CompanyInfo currentCompany;
            if (!TextUtils.isEmpty(companyInfoString)) {
                currentCompany = SyncHelper.companyFromJson(companyInfoString);
            } else {
                currentCompany = new CompanyInfo();
            }
            String logo = currentCompany.logo;
            // Only writes a log line about the company being inserted.
            app.invoice.AppUtils.logAppend(new StringBuilder(), currentCompany.companyId, "  ", "insert company");
            context.database.insertCompany(email, currentCompany, 1);

            if (!TextUtils.isEmpty(logo)) {
                downloader.download(imagePath, CommonUtils.concat(logo, ".jpg"), CommonUtils.concat(logo, ".png"), null);
            }

            if (!TextUtils.isEmpty(extra2)) {
                String[] extras = extra2.split("<---->");
                for (int i = 0; i < extras.length; i++) {
                    String extra = extras[i];
                    CompanyInfo nextCompany = SyncHelper.companyFromJson(extra);
                    if (nextCompany != null) {
                        String nextLogo = nextCompany.logo;
                        app.invoice.AppUtils.logAppend(new StringBuilder(), nextCompany.name, "", "load company insert");
                        context.database.insertCompany(email, nextCompany, 1);
                        downloader.download(imagePath, nextLogo + ".jpg", CommonUtils.concat(nextLogo, ".png"), null);
                    }
                }
            }

            // In this branch the setup flags and the invoice flag are applied only when the setup
            // state is 0; for other states they are left as they were.
            if (MyApplication.setupState == 0) {
                if (companyInfoString != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(companyInfoString);
                        MyApplication.companyId = jsonObject.optString("company_id");
                        boolean setInfo = jsonObject.optBoolean("setup");
                        context.preferences3.edit().putBoolean("set_companyInfo", setInfo).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (designInfoString != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(designInfoString);
                        boolean setStylePdf = jsonObject.optBoolean("setup");
                        context.preferences3.edit().putBoolean("set_pdf_style", setStylePdf).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (paymentInfoString != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(paymentInfoString);
                        boolean setPayment = jsonObject.optBoolean("setup");
                        context.preferences3.edit().putBoolean("set_payment", setPayment).commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (CloudSync.hasInvoices(email)) {
                    app.outline.StringAndPrefsUtils.commitBoolean(context.preferences3, "set_invoice", true);
                }
            }

            // Same currency lookup as the update branch: names and symbols are matched by index.
            if (!TextUtils.isEmpty(currencyString)) {
                int indexCurrency = context.currencyNameList.indexOf(currencyString);
                if (indexCurrency >= 0) {
                    MyApplication.currencySymbol = context.currencySymbols[indexCurrency];
                }
                MyApplication.currencyName = currencyString;
            }
        }
        // Applies after either branch, so a setup state of 2, including the fallback for an
        // unparseable value, always sets close_set.
        if (MyApplication.setupState == 2) {
            app.outline.StringAndPrefsUtils.commitBoolean(context.preferences3, "close_set", true);
        }
    }

}
