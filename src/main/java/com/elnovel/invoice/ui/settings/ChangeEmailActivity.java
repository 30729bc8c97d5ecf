/*
 * Changes the signed-in user's email after checking the entered password against the stored
 * account record. Save validates both fields on the main thread and shows a progress dialog. A
 * single background thread then looks up the current and new emails with CloudSync, writes the
 * record under the new email, and deletes the old one through DynamoDBMapper. The worker reports
 * one of four codes to the handler, which always dismisses the dialog first. It then shows a
 * toast, or on success logs the user out and restarts the task at ActivityEmpty.
 */
package com.elnovel.invoice.ui.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.invoice.InvoiceDao;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.login.ActivityEmpty;
import com.elnovel.invoicepro.a.R;


import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;

import base.BaseActivity;

import cloud.CloudSync;


import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChangeEmailActivity extends BaseActivity {

    public EditText passwordEdit;
    public EditText emailEdit;
    public ImageView showPasswordIcon;
    /**
     * Tracks whether the password is currently shown in plain text; the eye icon toggles it.
     */
    public Boolean passwordVisible = false;
    /**
     * password and newEmail are set on the main thread before the task is submitted, so the worker
     * sees them through the executor's submission ordering.
     */
    public String password = null;
    public String newEmail = null;
    public ExecutorService executor;
    public ProgressDialog progressDialog;
    public InvoiceDao database;
    public SharedPreferences preferences;
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            try {
                // Any exception while dismissing is only logged, so the switch below still runs.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 0 means the password did not match, 1 means the lookup failed or an exception
            // occurred, -1 means the new email already has an account, and 2 means success.
            switch (message.what) {
                case 0:
                    Toast.makeText(ChangeEmailActivity.this, R.string.password_not_match, Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Toast.makeText(ChangeEmailActivity.this, R.string.failed_to_change_email, Toast.LENGTH_LONG).show();
                    break;
                case -1:
                    Toast.makeText(ChangeEmailActivity.this, R.string.email_bound, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    // Same teardown as AccountActivity's log out: clear preferences, keep
                    // show_policy false, reset the static session fields, log out the database,
                    // and start a fresh task.
                    preferences.edit().clear().commit();
                    StringAndPrefsUtils.commitBoolean(preferences, "show_policy", false);
                    MyApplication.userEmail = null;
                    MyApplication.userId = null;
                    MyApplication.loginState = 0;
                    MyApplication.setupState = 0;
                    MyApplication.currencySymbol = "$";
                    database.logOut();
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(ChangeEmailActivity.this, ActivityEmpty.class);
                    ChangeEmailActivity.this.startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        database = new InvoiceDao(this);
        preferences = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);

        getSupportActionBar().setTitle(R.string.change_email);
        passwordEdit = ((EditText) findViewById(R.id.psw_et));
        emailEdit = ((EditText) findViewById(R.id.email_et));
        showPasswordIcon = ((ImageView) findViewById(R.id.show_iv));
        executor = Executors.newSingleThreadExecutor();
        // The password starts hidden, matching the initial passwordVisible value and the
        // closed-eye icon.
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisible = false;
        showPasswordIcon.setImageResource(R.mipmap.log_in_password_colse);
        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordVisible) {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible = false;
                    showPasswordIcon.setImageResource(R.mipmap.log_in_password_colse);
                } else {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible = true;
                    showPasswordIcon.setImageResource(R.mipmap.log_in_password_open);
                }
                // Moves the cursor back to the end of the text after the transformation method is
                // swapped.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                // An empty or whitespace-only password stops the save with a toast. Returning true
                // consumes the menu event.
                if (passwordEdit.getText() == null || TextUtils.isEmpty(passwordEdit.getText().toString().trim())) {
                    Toast.makeText(this, R.string.enter_psw, Toast.LENGTH_LONG).show();
                    return true;
                }
                password = app.invoice.AppUtils.getTrimmedText(passwordEdit);

                if (emailEdit.getText() == null || TextUtils.isEmpty(emailEdit.getText().toString().trim())) {
                    Toast.makeText(this, R.string.enter_email, Toast.LENGTH_LONG).show();
                    return true;
                }
                newEmail = app.invoice.AppUtils.getTrimmedText(emailEdit);
                // The email is checked for format only after trimming, so surrounding spaces do
                // not cause a rejection.
                if (!AppUtils.isValidEmail(newEmail)) {
                    Toast.makeText(this, R.string.email_format_not_match, Toast.LENGTH_LONG).show();
                    return true;
                }
                // The fourth argument makes the dialog indeterminate. Every handler message
                // dismisses it.
                this.progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.syncing), false);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // No record for the current email is reported as code 1, the same as
                            // an exception.
                            InvoiceTable table = CloudSync.findUserByEmail(MyApplication.userEmail);
                            if (table != null) {
                                String password = table.getPassword();
                                // Compares the entered password with the stored one as plain
                                // strings. A mismatch ends the task with code 0 before the new
                                // email is looked up.
                                if (!ChangeEmailActivity.this.password.equals(password)) {
                                    ChangeEmailActivity.this.handler.sendEmptyMessage(0);
                                    return;
                                }
                                // If any account already exists under the new email, nothing is
                                // written and code -1 is sent.
                                InvoiceTable newTable = CloudSync.findUserByEmail(newEmail);
                                if (newTable != null) {
                                    ChangeEmailActivity.this.handler.sendEmptyMessage(-1);
                                } else {
                                    // Save the account record under the new email, then delete the old record
                                    ChangeEmailActivity.this.database.saveUserEmail(newEmail, MyApplication.userId);
                                    // One network timestamp is used for both the remote syncAt
                                    // value and the local synced marker, so the two agree.
                                    long tempTimestamp = AppUtils.getNetworkTime();
                                    // The data ID becomes the new email, so this save writes the
                                    // record under the new email rather than updating the old one.
                                    table.setDataID(newEmail);
                                    table.setEmail(newEmail);
                                    table.setSyncAt(AppUtils.formatIsoDateGmt(tempTimestamp));
                                    CloudSync.saveTable(table);
                                    // Only the old email (as data ID) and the user ID are set on
                                    // this record; DynamoDBMapper deletes by the object's key
                                    // attributes.
                                    InvoiceTable oldTable = new InvoiceTable();
                                    oldTable.setDataID(MyApplication.userEmail);
                                    oldTable.setUserID(MyApplication.userId);
                                    AmazonDynamoDBClient client = MyApplication.clientManager.getDynamoDBClient();
                                    DynamoDBMapper mapper = new DynamoDBMapper(client);
                                    mapper.delete(oldTable);
                                    ChangeEmailActivity.this.database.markSettingsSynced(MyApplication.userId, tempTimestamp);
                                    ChangeEmailActivity.this.handler.sendEmptyMessage(2);
                                }
                            } else {
                                ChangeEmailActivity.this.handler.sendEmptyMessage(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ChangeEmailActivity.this.handler.sendEmptyMessage(1);
                        }

                    }
                });
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets a task that is already running finish; it does not interrupt it.
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }

}
