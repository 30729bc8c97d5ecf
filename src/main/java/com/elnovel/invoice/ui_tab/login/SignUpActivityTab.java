/*
 * Creates an account from an email and password, or, when started with bind_email, attaches the
 * email and password to the current guest user. The sign-up click checks the input on the main
 * thread. A single-thread executor then looks the email up through CloudSync and either writes the
 * account or reports that the email is taken. Results come back as message codes 0 to 3 to
 * messageHandler on the main looper, which hides the progress bar and then navigates or shows a
 * toast. The progress bar's visibility doubles as a busy flag against a second submit, and in bind
 * mode the log-in link waits on request 904 so that a successful log-in also closes this screen
 * with RESULT_OK.
 */
package com.elnovel.invoice.ui_tab.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import app.invoice.InvoiceDao;

import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import app.invoice.SyncHelper;

import model.CompanyInfo;
import model.InvoiceOptions;

import base.BaseActivity;

import cloud.CloudSync;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivityTab extends BaseActivity {
    /**
     * One worker thread, so sign-up jobs run one after another; it is shut down in onDestroy.
     */
    public ExecutorService executor;
    public EditText emailField;
    public EditText passwordField;
    public ImageView passwordToggle;
    public TextView signUpButton, privacyText;
    public TextView logInButton;
    public ContentLoadingProgressBar progressBar;
    /**
     * Written by the click handler and read by the worker thread and createAccount; in bind mode
     * the worker also replaces email with the value read back from the database.
     */
    public String email, password;
    /**
     * onCreate and the toggle set this together with the transformation method and the icon; its
     * value picks which branch the next toggle tap takes.
     */
    public boolean passwordHidden = true;
    /**
     * Set from the bind_email extra; when true, sign-up attaches credentials to
     * MyApplication.userId instead of creating a new user.
     */
    public boolean bindEmail = false;
    public InvoiceDao database;
    public SharedPreferences preferences;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        getSupportActionBar().setTitle(R.string.sign_up);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("bind_email")) {
                // hasExtra was already checked, so the default true is used only if the extra
                // exists with a non-boolean value.
                bindEmail = intent.getBooleanExtra("bind_email", true);
            }
            if (intent.hasExtra("email")) {
                email = intent.getStringExtra("email");
            }
        }

        executor = Executors.newFixedThreadPool(1);
        database = new InvoiceDao(this);
        preferences = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);

        emailField = findViewById(R.id.email_et);
        passwordField = findViewById(R.id.password_et);
        passwordToggle = findViewById(R.id.show_iv);
        signUpButton = findViewById(R.id.sign_up_bt);
        logInButton = findViewById(R.id.log_in_bt);
        progressBar = findViewById(R.id.progress);
        privacyText = findViewById(R.id.privacy_tv);

        // The password starts masked, shown with the closed-eye icon.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordHidden = false;
        passwordToggle.setImageResource(R.mipmap.log_in_password_colse);

        // An email passed in the intent fills the field in advance.
        if (!TextUtils.isEmpty(email)) {
            emailField.setText(email);
        }

        // Highlight the last 24 characters of the notice as the link text
        String privacyStr = getResources().getString(R.string.privacy_policy_notice);
        SpannableString spannableString = new SpannableString(privacyStr);
        ForegroundColorSpan foreColor = new ForegroundColorSpan(getResources().getColor(R.color.ac_blue));
        UnderlineSpan underLine = new UnderlineSpan();
        // Both spans cover the same range; for a 60-character notice that is indexes 36 to 60. The
        // notice must be at least 24 characters long, or the start index is negative and setSpan
        // rejects it.
        spannableString.setSpan(foreColor, privacyStr.length() - 24, privacyStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(underLine, privacyStr.length() - 24, privacyStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyText.setText(spannableString);

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy page in whatever app handles ACTION_VIEW for this link.
                Uri uri = Uri.parse("https://www.iubenda.com/privacy-policy/00000000");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress bar means a job is already queued or running, so repeat taps
                // are ignored.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (emailField.getText() != null) {
                    email = emailField.getText().toString().trim().toLowerCase();
                }
                // Each failed check shows a toast and returns before the progress bar appears, so
                // no job is started.
                if (TextUtils.isEmpty(email)) {
                    showMessage(SignUpActivityTab.this, getResources().getString(R.string.enter_email));
                    return;
                } else if (!AppUtils.isValidEmail(email)) {
                    showMessage(SignUpActivityTab.this, getResources().getString(R.string.email_format_not_match));
                    return;
                }

                if (passwordField.getText() != null) {
                    // If getText is null, password keeps its earlier value; on first use that
                    // value is null and fails the empty check below.
                    password = app.invoice.AppUtils.getTrimmedText(passwordField);
                }
                if (TextUtils.isEmpty(password)) {
                    showMessage(SignUpActivityTab.this, getResources().getString(R.string.enter_password));
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Network time is read once, so the upload and last_sync_time share the
                        // same timestamp.
                        long now = AppUtils.getNetworkTime();
                        InvoiceTable invoiceTable = null;

                        // A failed lookup is reported as code 3 and ends the job before anything
                        // is written.
                        try {
                            invoiceTable = CloudSync.findUserByEmail(email);
                        } catch (Exception e) {
                            messageHandler.sendEmptyMessage(3);
                            return;
                        }
                        // A found record means the email is taken: code 1 is sent and nothing is
                        // written.
                        if (invoiceTable != null) {
                            messageHandler.sendEmptyMessage(1);
                        } else {
                            try {
                                if (bindEmail) {
                                    // For guest binding, the credentials are stored for the
                                    // current user and the globals switch to logged-in. Pending
                                    // local data is then uploaded with the same timestamp, and
                                    // that timestamp is saved as last_sync_time.
                                    database.signUpGuest(MyApplication.userId, email, password);
                                    MyApplication.userEmail = email;
                                    MyApplication.loginState = 1;
                                    email = database.getUserEmail(MyApplication.userId);
                                    SyncHelper.uploadPendingData(SignUpActivityTab.this, database, MyApplication.userId, now);
                                    preferences.edit().putLong("last_sync_time", now).commit();
                                    preferences.edit().putBoolean("show_sign_dialog", false).commit();
                                    messageHandler.sendEmptyMessage(2);
                                } else {
                                    // createAccount rethrows a cloud save failure, which lands in
                                    // the catch below as code 3.
                                    createAccount(SignUpActivityTab.this);
                                    // show_sign_dialog is cleared only on the two success paths.
                                    preferences.edit().putBoolean("show_sign_dialog", false).commit();
                                    messageHandler.sendEmptyMessage(0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                messageHandler.sendEmptyMessage(3);
                            }
                        }
                    }
                });
            }
        });

        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent logInIntent = new Intent(SignUpActivityTab.this, LogInActivityTab.class);
                if (emailField.getText() != null) {
                    logInIntent.putExtra("email", emailField.getText().toString());
                }
                if (bindEmail) {
                    logInIntent.putExtra("bind_email", true);
                    startActivityForResult(logInIntent, 904);
                } else {
                    startActivity(logInIntent);
                    finish();
                }
            }
        });

        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordHidden) {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordHidden = false;
                    passwordToggle.setImageResource(R.mipmap.log_in_password_colse);
                } else {
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordHidden = true;
                    passwordToggle.setImageResource(R.mipmap.log_in_password_open);
                }
                passwordField.setSelection(passwordField.getText().length());
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new jobs but lets a job that is already running finish.
        executor.shutdown();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any menu item, including the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound to the main looper, so the worker's messages do their UI work on the UI thread: 0
     * means a new account, 1 the email is taken, 2 the guest was bound, 3 a failure.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The bar is hidden for every code, which also lifts the busy check in the sign-up
            // click.
            progressBar.setVisibility(View.GONE);
            switch (msg.what) {
                case 0: {
                    // A new account goes on to the welcome screen, and this screen closes.
                    Intent intent = new Intent(SignUpActivityTab.this, WelcomeActivityTab.class);
                    startActivity(intent);
                    finish();
                }
                break;
                case 1: {
                    Toast.makeText(SignUpActivityTab.this, R.string.email_has_bind, Toast.LENGTH_LONG).show();
                }
                break;
                case 2:
                    // Bind mode closes without calling setResult.
                    finish();
                    break;
                case 3:
                    progressBar.setVisibility(View.GONE);
                    // The failure toast depends on the mode.
                    if (bindEmail) {
                        Toast.makeText(SignUpActivityTab.this, R.string.bind_email_failed, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SignUpActivityTab.this, R.string.sign_up_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    public static void showMessage(SignUpActivityTab activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 904 is the request code used when the log-in screen is opened in bind mode. RESULT_OK
        // from it is passed up and this screen closes, while any other result leaves it open.
        if (requestCode == 904) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Builds default settings for a new user and stores them locally, then saves the user record
     * through CloudSync. Only after that save succeeds does it point the MyApplication globals and
     * the userID preference at the new user. It runs on the executor thread, and a cloud failure
     * is rethrown as RuntimeException.
     */
    public static void createAccount(SignUpActivityTab activity) {
        InvoiceOptions options = new InvoiceOptions();
        options.color = 0;
        options.style = 2;
        options.addSign = false;
        options.showItemCode = true;
        options.showQuantity = true;
        options.showPrice = true;
        options.showAmount = true;
        options.showDescription = true;
        options.showDiscount = true;
        options.showTax = true;
        options.showWatermark = false;
        options.footerNote = null;
        options.headerNote = null;

        // The design JSON is built from the defaults above and is used unchanged for both the
        // local row and the cloud record.
        String bizSetup = SyncHelper.designToJson(options);
        String tax = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("apply", true);
            // Android's org.json removes a key that is put with a null value, so tax ends up as
            // {"apply":true,"inclusive":false}.
            jsonObject.put("label", null);
            jsonObject.put("default", null);
            jsonObject.put("inclusive", false);
            jsonObject.put("start", null);
            tax = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String discount = SyncHelper.discountToJson(true, 2, 0, 0, 0D);
        String payment = SyncHelper.billingFieldsToJson(null, null, null, false, 0, null, false, null, false);

        // Fresh random IDs for the user and the company, independent of the email.
        String userID = UUID.randomUUID().toString();
        long now = AppUtils.getNetworkTime();

        CompanyInfo companyInfo = new CompanyInfo();
        String cmp_id = UUID.randomUUID().toString();
        companyInfo.companyId = cmp_id;

        activity.database.insertCompany(userID, companyInfo, 0);
        // The new company is saved as the chosen one in preferences before the settings row is
        // written.
        app.outline.StringAndPrefsUtils.commitString(activity.preferences, "company_chose_id", cmp_id);
        String companyJson = SyncHelper.companyFieldsToJson(cmp_id, null, null, null, null, null, null, null, null, null, null, null, false);
        // companyJson here and in the cloud record both refer to the same cmp_id.
        activity.database.insertSettings(userID, activity.email, activity.password, companyJson, bizSetup, tax, discount, payment, 1);
        // The sync time is set locally now, and markSettingsSynced below records the same time
        // once the cloud save succeeds.
        activity.database.setSettingsSyncTime(userID, now);
        activity.database.insertDefaultCategories(activity, userID);

        InvoiceTable invoiceTable = new InvoiceTable();
        invoiceTable.setUserID(userID);
        // The email doubles as the record's data ID; the data type and setup state are both "0".
        invoiceTable.setDataID(activity.email);
        invoiceTable.setPassword(activity.password);
        invoiceTable.setEmail(activity.email);
        invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(now));
        invoiceTable.setDataType("0");
        invoiceTable.setCurrency("US Dollar");
        invoiceTable.setCompanyInfo(companyJson);
        invoiceTable.setDesignInfo(bizSetup);
        invoiceTable.setTaxInfo(tax);
        invoiceTable.setDiscountInfo(discount);
        invoiceTable.setPaymentInfo(payment);
        invoiceTable.setSetup_state("0");

        try {
            CloudSync.saveTable(invoiceTable);
            // Runs only if saveTable returned normally.
            activity.database.markSettingsSynced(userID, now);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // The globals and the userID preference are set last, so a failed save leaves them
        // pointing at the previous user.
        MyApplication.companyId = cmp_id;
        MyApplication.userId = userID;
        MyApplication.userEmail = activity.email;
        MyApplication.loginState = 1;
        activity.preferences.edit().putString("userID", userID).commit();
    }
}
