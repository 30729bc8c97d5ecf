/*
 * Lets a signed-in user see their email, open password reset, change their email, log out, or
 * delete the account from a bottom-sheet dialog. Log out wipes the shared preferences file, resets
 * the static session fields in MyApplication, logs out the local database and restarts the task at
 * ActivityEmpty. AccountDeleteHandler repeats the same teardown after a successful delete, reading
 * this activity's public preferences, database and progressDialog fields. The delete action itself
 * is passed to DeleteAccountClickListener together with this activity and the dialog.
 */
package com.elnovel.invoice.ui.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;


import app.invoice.InvoiceDao;

import app.outline.StringAndPrefsUtils;
import app.settings.listeners.DismissDialogListener;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.ActivityEmpty;
import com.elnovel.invoice.ui.login.ResetPasswordActivity;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountActivity extends BaseActivity {

    public TextView emailView;
    public TextView logOutView;
    public RelativeLayout passwordRow;
    public InvoiceDao database;
    public SharedPreferences preferences;
    /**
     * Read by AccountDeleteHandler on success, which dismisses it only when it is non-null and
     * showing.
     */
    public ProgressDialog progressDialog;
    public ExecutorService executor;
    public RelativeLayout changeEmailRow;

    public static final int DEFAULT_CODE = 0;

    /**
     * Created during field initialisation, so it binds to the looper of the thread constructing
     * the activity, and its messages run on that thread.
     */
    public AccountDeleteHandler handler = new AccountDeleteHandler(this, Looper.myLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // This preferences file name is also used by the other settings screens, so clearing it on
        // log out removes every key they store there.
        preferences = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        executor = Executors.newSingleThreadExecutor();
        getSupportActionBar().setTitle(R.string.account);
        database = new InvoiceDao(this);
        emailView = (TextView) findViewById(R.id.email_tv);
        logOutView = (TextView) findViewById(R.id.log_out);
        passwordRow = (RelativeLayout) findViewById(R.id.psw_rl);
        changeEmailRow = (RelativeLayout) findViewById(R.id.change_email_rl);
        // When no email is set, the text view keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(MyApplication.userEmail)) {
            emailView.setText(MyApplication.userEmail);
        }
        passwordRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
        logOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is cleared first, and show_policy is written afterwards, so that flag
                // survives the wipe. commit() writes synchronously before the next activity
                // starts.
                preferences.edit().clear().commit();
                StringAndPrefsUtils.commitBoolean(preferences, "show_policy", false);
                MyApplication.userEmail = null;
                MyApplication.userId = null;
                MyApplication.loginState = 0;
                MyApplication.setupState = 0;
                // The currency symbol goes back to "$" so the next session starts from that
                // default.
                MyApplication.currencySymbol = "$";
                database.logOut();
                Intent intent = new Intent();
                // NEW_TASK together with CLEAR_TASK removes the existing back stack, so back
                // cannot return to this signed-in screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(AccountActivity.this, ActivityEmpty.class);
                AccountActivity.this.startActivity(intent);
            }
        });
        changeEmailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, ChangeEmailActivity.class);
                // Request code 1100. On success, ChangeEmailActivity does not return a result; it
                // restarts the task at ActivityEmpty instead.
                startActivityForResult(intent, 1100);
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_delete_account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // Inflated with no parent because the dialog becomes the view's parent when
                // setContentView is called.
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_account_bottom, null, false);
                final TextView delete = (TextView) view.findViewById(R.id.delete_tv);
                RelativeLayout rl_cancel = (RelativeLayout) view.findViewById(R.id.cancel_rl);
                final Dialog dialog = new Dialog(this, R.style.MyDialog);
                dialog.setContentView(view);
                dialog.create();
                dialog.show();
                // The listener receives both this activity and the dialog, so it can close the
                // sheet and report back through this activity.
                delete.setOnClickListener(new DeleteAccountClickListener(this, dialog));
                rl_cancel.setOnClickListener(new DismissDialogListener(dialog));
                // Show the dialog as a full-width bottom sheet
                Window dialogWindow = dialog.getWindow();
                // Clearing the decor padding and using MATCH_PARENT width lets the sheet reach
                // both screen edges. Gravity.BOTTOM pins it to the bottom.
                dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                // A transparent window background leaves only the layout's own drawing visible.
                // setAttributes then applies the new gravity and size to the already shown window.
                dialogWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
                dialogWindow.setAttributes(layoutParams);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // All items fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static helper that AccountDeleteHandler uses to show messages. requireNonNull throws a
     * NullPointerException on a null activity before any Toast is built.
     */
    public static void showToast(AccountActivity accountActivity, String s) {
        Objects.requireNonNull(accountActivity);
        Toast.makeText(accountActivity, s, Toast.LENGTH_LONG).show();
    }

}
