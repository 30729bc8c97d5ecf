/*
 * Sign-up screen that checks the entered email and password and then, on a single background
 * thread, asks the cloud whether a user with that email already exists. If no user exists, it
 * calls signUpGuest with the app's current user id and sets the app-wide email and login state. It
 * then uploads pending data and stores the sync time in preferences. The worker reports back
 * through a main-thread handler using codes 1 (email taken), 2 (success) and 3 (failure). A login
 * screen can be opened for a result instead, and its success is passed on to this screen's caller.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.login.SecurityRestartActivityTab;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.util.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @description:app自己的注册类
 */
public class SettingsSignUpActivity extends BaseActivity {

    public TextView signUpButton;
    public EditText emailEt;
    public EditText passwordEt;
    public TextView logInButton;
    public String email;
    public String password;
    public ContentLoadingProgressBar progressBar;

    public SharedPreferences prefs;

    public InvoiceDao database;
    public ExecutorService executor;
    public ImageView showPasswordIcon;
    //为true时密码以明文显示
    public boolean passwordHidden = true;
    public TextView privacyText;

    /**
     * Runs on the main looper so the worker thread can update the UI. The progress bar is hidden
     * for every message, including unknown codes. Code 1 means the email already exists, 2 means
     * sign-up finished and the screen closes with RESULT_OK, and 3 means the lookup or sign-up
     * threw.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressBar.setVisibility(View.GONE);
            switch (msg.what) {
                case 1:
                    Toast.makeText(SettingsSignUpActivity.this, R.string.email_has_bind, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case 3:
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(SettingsSignUpActivity.this, R.string.bind_email_failed, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };


    /**
     * Whenever the system font scale is not 1, the configuration is replaced with defaults, which
     * puts fontScale back to 1. Text sizes on this screen therefore ignore the user's font size
     * setting. The check runs on every call, so it reapplies after any configuration change.
     */
    @Override
    public final Resources getResources() {
        Resources res = super.getResources();

        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login started from this screen passes RESULT_OK on to the caller.
        if (requestCode == 904 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Calls getResources before super so the default font scale is restored before the rest of
        // the change is handled.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_sign_up);
        Toolbar toolbar = (Toolbar) findViewById(com.elnovel.invoicepro.a.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(com.elnovel.invoicepro.a.R.string.sign_up);
        int screenLength = AppUtils.getScreenHeight(this);
        int screenWidth = AppUtils.getScreenWidth(this);
        // Sizes the window as a dialog from the shorter screen side. For example, with a 1080 x
        // 2340 screen: 0.9 * 1080 = 972, and 972 / 1.4 = 694.28, so lp.width is 694.
        int displayWidth = Math.min(screenLength, screenWidth);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) ((int) (0.9 * displayWidth) / 1.4);
        getWindow().setAttributes(lp);
        // A single thread runs the sign-up tasks one at a time, in click order. It is shut down in
        // onDestroy.
        executor = Executors.newFixedThreadPool(1);
        database = new InvoiceDao(this);
        // The same preferences file holds the lock "password" checked in onRestart, plus the sync
        // keys written after sign-up.
        prefs = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        emailEt = (EditText) findViewById(R.id.email_et);
        passwordEt = (EditText) findViewById(R.id.password_et);
        showPasswordIcon = (ImageView) findViewById(R.id.show_iv);
        signUpButton = (TextView) findViewById(R.id.sign_up_bt);
        logInButton = (TextView) findViewById(R.id.log_in_bt);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress);
        privacyText = findViewById(R.id.privacy_tv);

        passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The field starts as true, but the field starts masked here, so it is set to false to
        // match. The first tap on the icon then switches to plain text.
        passwordHidden = false;
        showPasswordIcon.setImageResource(R.mipmap.log_in_password_colse);

        String string = getResources().getString(R.string.privacy_policy_notice);
        SpannableString spannableString = new SpannableString(string);
        ForegroundColorSpan privacyTextColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.ac_blue));
        // The colour and underline cover the last 24 characters of the notice string. The string
        // in every locale must be at least 24 characters long, or the start index goes negative
        // and setSpan throws.
        spannableString.setSpan(privacyTextColorSpan, string.length() - 24, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableString.setSpan(underlineSpan, string.length() - 24, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyText.setText(spannableString);
        // The whole notice is clickable, not just the coloured part. A tap opens the policy page
        // with ACTION_VIEW in whatever app handles the link.
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/23764367"));
                startActivity(intent);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The email is trimmed and lower-cased before the lookup. If getText returns null,
                // the email from the previous click is kept.
                if (emailEt.getText() != null) {
                    email=emailEt.getText().toString().trim().toLowerCase();
                }
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(SettingsSignUpActivity.this, getResources().getString(R.string.enter_email), Toast.LENGTH_LONG).show();
                    return;
                }
                if (passwordEt.getText() != null) {
                    // The password is also trimmed, so leading or trailing spaces are never part
                    // of the stored password.
                    password = app.invoice.AppUtils.getTrimmedText(passwordEt);
                }

                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(SettingsSignUpActivity.this, getResources().getString(R.string.enter_password), Toast.LENGTH_LONG).show();
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                // The values are copied into finals because the fields can be overwritten by
                // another click while the task is still running.
                final String signUpEmail = email;
                final String signUpPassword = password;
                executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        // Network time is read once and used both for the upload and as the stored
                        // last_sync_time, so the two values match.
                        long now= AppUtils.getNetworkTime();
                        InvoiceTable table = null;
                        try {
                            // If the lookup throws, code 3 is sent and nothing is written locally.
                            table = CloudSync.findUserByEmail(signUpEmail);
                        } catch (Exception e) {
                            handler.sendEmptyMessage(3);
                            return;
                        }

                        // A non-null result means the email already belongs to a cloud user, so no
                        // account is created.
                        if (table != null) {
                            handler.sendEmptyMessage(1);
                        } else {
                            try {
                                // Order matters here. The local sign-up and the app-wide email and
                                // login state are set first, then pending data is uploaded. The
                                // sync time and dialog flag are stored only after the upload
                                // returns without throwing.
                                database.signUpGuest(MyApplication.userId,signUpEmail,signUpPassword);
                                com.elnovel.invoice.MyApplication.userEmail = signUpEmail;
                                com.elnovel.invoice.MyApplication.loginState = 1;
                                SyncHelper.uploadPendingData(SettingsSignUpActivity.this,database,MyApplication.userId,now);
                                // commit writes synchronously, which is acceptable because this
                                // runs on the worker thread.
                                prefs.edit().putLong("last_sync_time",now).commit();
                                prefs.edit().putBoolean("show_sign_dialog", false).commit();
                                handler.sendEmptyMessage(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(3);
                            }

                        }
                    }
                });


            }
        });
        //跳转登录注册
        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(SettingsSignUpActivity.this, SettingLogInActivity.class);
                // Prefills the login screen with the email exactly as typed. bind_email is always
                // set to true here.
                if (emailEt.getText() != null) {
                    intent.putExtra("email",emailEt.getText().toString());
                }
                intent.putExtra("bind_email", true);
                // The email is passed untrimmed as typed. This screen stays open until the login
                // screen returns, so onActivityResult can pass its success on to the caller.
                startActivityForResult(intent, 904);
            }
        });
        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True means the password is currently shown in plain text, so this branch masks
                // it and shows the closed-eye icon.
                if (passwordHidden) {
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordHidden = false;
                    showPasswordIcon.setImageResource(R.mipmap.log_in_password_colse);
                } else {
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordHidden = true;
                    showPasswordIcon.setImageResource(R.mipmap.log_in_password_open);
                }
                // Puts the cursor back at the end of the text after the transformation changes.
                passwordEt.setSelection(passwordEt.getText().length());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown only refuses new tasks. A sign-up already running still finishes and may post
        // to the handler after the screen is gone.
        executor.shutdown();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        //点击返回箭头调用
        finish();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // When the app comes back from the background with a lock password saved, the flag is
        // cleared first so only one screen opens the lock screen. The lock screen is then started
        // on top.
        if (MyApplication.needsPasswordCheck && !TextUtils.isEmpty(prefs.getString("password", null))) {
            MyApplication.needsPasswordCheck = false;
            Intent intent = new Intent();
            intent.setClass(this, SecurityRestartActivityTab.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }
}
