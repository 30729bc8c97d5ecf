/*
 * Creates a new account, or binds an email to the current guest user, from an email-and-password
 * form. A tap on sign-up validates the input on the main thread. A single-thread executor then
 * asks the cloud for an existing user with that email. In bind mode it calls signUpGuest and
 * uploads pending data; otherwise createAccount seeds local settings, a company record and default
 * categories, saves the user row to the cloud and sets the MyApplication session fields. The
 * worker reports back through a main-looper handler with codes 0 to 3, which hides the progress
 * bar and then navigates or shows a toast.
 */
package com.elnovel.invoice.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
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

import androidx.core.widget.ContentLoadingProgressBar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import app.invoice.SyncHelper;
import app.util.AppUtils;
import cloud.CloudSync;

import model.CompanyInfo;
import model.InvoiceOptions;

import base.BaseActivity;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity {


    public EditText emailField, passwordField;
    public ImageView showPasswordIcon;
    public TextView signUpButton, logInButton;
    public TextView privacyText;
    /**
     * Trimmed password read on each sign-up tap; createAccount reads it, together with email, from
     * this instance.
     */
    public String password;
    /**
     * A single worker thread, so sign-up requests run one at a time; it is shut down in onDestroy.
     */
    public ExecutorService executor;
    public SharedPreferences prefs;
    public boolean passwordHidden = true;
    public InvoiceDao database;
    /**
     * Lower-cased and trimmed on sign-up. It may first come from the launching intent, and in bind
     * mode it is read again from the database after binding.
     */
    public String email;
    public ContentLoadingProgressBar progressBar;

    /**
     * Set from the "bind_email" extra. It chooses between binding the current guest user and
     * creating a new account, and it also changes the log-in navigation and the failure text.
     */
    public boolean bindEmail = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        getSupportActionBar().setTitle(R.string.sign_up);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("bind_email")) {
                // Read only when the extra is present, so without it the field stays false.
                bindEmail = intent.getBooleanExtra("bind_email", true);
            }

            if (intent.hasExtra("email")) {
                email = intent.getStringExtra("email");
            }
        }

        executor = Executors.newFixedThreadPool(1);
        database = new InvoiceDao(this);
        prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);


        emailField = findViewById(R.id.email_et);
        passwordField = findViewById(R.id.password_et);
        showPasswordIcon = findViewById(R.id.show_iv);
        signUpButton = findViewById(R.id.sign_up_bt);
        logInButton = findViewById(R.id.log_in_bt);
        progressBar = findViewById(R.id.progress);
        privacyText = findViewById(R.id.privacy_tv);

        // The password starts out masked.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordHidden = false;
        showPasswordIcon.setImageResource(R.mipmap.log_in_password_colse);

        if (!TextUtils.isEmpty(email)) {
            emailField.setText(email);
        }

        String notice = getResources().getString(R.string.privacy_policy_notice);
        Spannable spannable = new SpannableString(notice);
        // The last 24 characters of the notice are coloured and underlined as the link text, so
        // the localized string must be at least 24 characters long.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ac_blue)), notice.length() - 24, notice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new UnderlineSpan(), notice.length() - 24, notice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyText.setText(spannable);
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/POLICY_ID"));
                startActivity(intent);
            }
        });



        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visible progress bar means a request is running, so repeat taps are ignored.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (emailField.getText() != null) {
                    email = emailField.getText().toString().trim().toLowerCase();
                }

                if (TextUtils.isEmpty(email)) {
                    showToast(SignUpActivity.this, getResources().getString(R.string.enter_email));
                    return;
                }

                if (!AppUtils.isValidEmail(email)) {
                    showToast(SignUpActivity.this, getResources().getString(R.string.email_format_not_match));
                    return;
                }

                if (passwordField.getText() != null) {
                    password = app.invoice.AppUtils.getTrimmedText(passwordField);
                }

                if (TextUtils.isEmpty(password)) {
                    showToast(SignUpActivity.this, getResources().getString(R.string.enter_password));
                    return;
                }

                // Shown before the worker starts; the handler hides it again for every code.
                progressBar.setVisibility(View.VISIBLE);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Time is taken once, before the lookup. In bind mode it is used as the
                        // upload timestamp and saved as last_sync_time.
                        long currentSyncTime = AppUtils.getNetworkTime();
                        InvoiceTable invoiceTable = null;
                        try {
                            // A failed lookup is reported as code 3 rather than being treated as
                            // "no such user".
                            invoiceTable = CloudSync.findUserByEmail(email);
                        } catch (Exception e) {
                            handler.sendEmptyMessage(3);

                            return;
                        }

                        // Any record already found for this email stops sign-up with code 1.
                        if (invoiceTable != null) {
                            handler.sendEmptyMessage(1);

                            return;
                        }

                        try {
                            if (bindEmail) {
                                // Binding keeps the current guest userId instead of creating a new
                                // one.
                                database.signUpGuest(MyApplication.userId, email, password);
                                MyApplication.userEmail = email;
                                MyApplication.loginState = 1;

                                email = database.getUserEmail(MyApplication.userId);

                                // Called with currentSyncTime, the same value that is then stored
                                // as "last_sync_time".
                                SyncHelper.uploadPendingData(SignUpActivity.this, database, MyApplication.userId, currentSyncTime);

                                prefs.edit().putLong("last_sync_time", currentSyncTime).commit();
                                prefs.edit().putBoolean("show_sign_dialog", false).commit();
                                handler.sendEmptyMessage(2);
                            } else {
                                createAccount(SignUpActivity.this);
                                // show_sign_dialog is turned off on both paths once the account
                                // exists.
                                prefs.edit().putBoolean("show_sign_dialog", false).commit();
                                handler.sendEmptyMessage(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(3);
                        }
                    }
                });
            }
        });

        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignUpActivity.this, LogInActivity.class);
                if (emailField.getText() != null) {
                    // Passes on whatever is typed, untrimmed, so the log-in screen can prefill it.
                    intent.putExtra("email", emailField.getText().toString());
                }

                if (bindEmail) {
                    intent.putExtra("bind_email", true);
                    // In bind mode, log-in runs for a result so this screen can also close with
                    // RESULT_OK (see onActivityResult); otherwise log-in replaces this screen.
                    startActivityForResult(intent, 904);
                } else {
                    startActivity(intent);
                    finish();
                }
            }
        });

        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordHidden) {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordHidden = false;
                    showPasswordIcon.setImageResource(R.mipmap.log_in_password_colse);
                } else {
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordHidden = true;
                    showPasswordIcon.setImageResource(R.mipmap.log_in_password_open);
                }
                // Puts the cursor at the end of the text after the display mode changes.
                passwordField.setSelection(passwordField.getText().length());
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 904 is the request code used for the bind-mode log-in; a success there is passed on to
        // this activity's own caller.
        if (requestCode == 904 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen, the Up button included.
        finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets one that is already running finish.
        executor.shutdown();
    }



    // 0: account created, 1: email already bound, 2: email bound, 3: failure
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hidden first for every code, which lifts the guard against repeat taps in the
            // sign-up click handler.
            progressBar.setVisibility(View.GONE);

            switch (msg.what) {
                case 0:
                    // Code 0: a new account opens the welcome screen and this screen closes.
                    Intent intent = new Intent(SignUpActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();

                    break;
                case 1:
                    Toast.makeText(SignUpActivity.this, R.string.email_has_bind, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    // Code 2: binding succeeded, so the screen just closes.
                    finish();

                    break;
                case 3:
                    progressBar.setVisibility(View.GONE);
                    if (bindEmail) {
                        Toast.makeText(SignUpActivity.this, R.string.bind_email_failed, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SignUpActivity.this, R.string.sign_up_failed, Toast.LENGTH_LONG).show();
                    }

                    break;
            }
        }
    };

    public static void showToast(SignUpActivity context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Seeds a new account locally and in the cloud: a fresh UUID userId, default design, tax,
     * discount and payment JSON, a company record with its own UUID, local settings and default
     * categories, then an InvoiceTable row. It runs on the executor thread and reads email and
     * password from the activity's fields.
     */
    public static void createAccount(SignUpActivity signUpActivity) {
        InvoiceOptions invoiceOptions = new InvoiceOptions();

        invoiceOptions.style = 0;

        invoiceOptions.c_method = 2;
        invoiceOptions.sign_color = false;

        invoiceOptions.send_invoice = true;
        invoiceOptions.print_invoice = true;
        invoiceOptions.fax_invoice = true;
        invoiceOptions.save_invoice = true;
        invoiceOptions.make_pdf = true;
        invoiceOptions.add_signauture = true;
        invoiceOptions.share_invoice = true;

        invoiceOptions.attachment_type = false;

        invoiceOptions.c_method_id = null;
        invoiceOptions.c_signature = null;

        String ds = SyncHelper.designToJson(invoiceOptions);

        String tax = null;

        try {
            // JSONObject.put with a null value removes the key, so label, default and start are
            // left out and the result is {"apply":true,"inclusive":false}.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("apply", true);
            jsonObject.put("label", null);
            jsonObject.put("default", null);
            jsonObject.put("inclusive", false);
            jsonObject.put("start", null);

            tax = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String discount = SyncHelper.discountToJson(true, 2, 0, 0, 0.0);
        String payment = SyncHelper.billingFieldsToJson(null, null, null, false, 0, null, false, null, false);

        String userId = UUID.randomUUID().toString();
        // A second network-time read, separate from the one taken in the click handler.
        long currentSyncTime = AppUtils.getNetworkTime();

        CompanyInfo cloudCompanyInfo = new CompanyInfo();
        String cloudInfoId = UUID.randomUUID().toString();
        cloudCompanyInfo.companyId = cloudInfoId;

        // The company is stored first and its id saved as the chosen company; the same id is then
        // used in companyInfoJson.
        signUpActivity.database.insertCompany(userId, cloudCompanyInfo, 0);

        app.outline.StringAndPrefsUtils.commitString(signUpActivity.prefs, "company_chose_id", cloudInfoId);

        String companyInfoJson = SyncHelper.companyFieldsToJson(cloudInfoId, null, null, null, null, null, null, null, null, null, null, null, false);

        signUpActivity.database.insertSettings(userId, signUpActivity.email, signUpActivity.password, companyInfoJson, ds, tax, discount, payment, 1);

        signUpActivity.database.setSettingsSyncTime(userId, currentSyncTime);

        signUpActivity.database.insertDefaultCategories(signUpActivity, userId);

        InvoiceTable invoiceTable = new InvoiceTable();
        invoiceTable.setUserID(userId);
        // Both the data id and the email of the cloud row are set to the lower-cased email.
        invoiceTable.setDataID(signUpActivity.email);
        invoiceTable.setPassword(signUpActivity.password);
        invoiceTable.setEmail(signUpActivity.email);
        invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(currentSyncTime));
        invoiceTable.setDataType("0");
        invoiceTable.setCurrency("US Dollar");
        invoiceTable.setCompanyInfo(companyInfoJson);
        invoiceTable.setDesignInfo(ds);
        invoiceTable.setTaxInfo(tax);
        invoiceTable.setDiscountInfo(discount);
        invoiceTable.setPaymentInfo(payment);
        invoiceTable.setSetup_state("0");

        try {
            CloudSync.saveTable(invoiceTable);
            // Local settings are marked synced only after the cloud save returns. On failure the
            // error is rethrown unchecked, so the session fields below stay unset and the click
            // handler reports code 3.
            signUpActivity.database.markSettingsSynced(userId, currentSyncTime);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Session state switches to the new user only after every step above has succeeded.
        MyApplication.companyId = cloudInfoId;
        MyApplication.userId = userId;
        MyApplication.userEmail = signUpActivity.email;
        MyApplication.loginState = 1;

        // commit writes synchronously, so the new userID is stored before code 0 opens the welcome
        // screen.
        signUpActivity.prefs.edit().putString("userID", userId).commit();
    }
}
