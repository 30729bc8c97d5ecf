/*
 * Lets the user enter a PayPal account, prefilled from the caller's "account" extra. On Save, a
 * non-blank trimmed account is written into the stored PaymentInfo. The updated record is saved
 * locally and uploaded in the background by AccountSaveTask, and the account is returned to the
 * caller with RESULT_OK. A blank entry shows a toast and keeps the screen open.
 */
package com.elnovel.invoice.ui_tab.settings;

import app.invoice.AppUtils;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.list.PasswordLockActivity;

import app.invoice.SyncHelper;

import model.PaymentInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PaypalSetupActivityTab extends PasswordLockActivity {

    public EditText accountEdit;
    public InvoiceDao store;
    public ExecutorService executor;
    /**
     * Holds the incoming value only; save works with a local variable of the same name.
     */
    public String account = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal_setup);
        setDialogSize();
        account = getIntent().getStringExtra("account");
        accountEdit = findViewById(R.id.account_et);
        if (!TextUtils.isEmpty(account)) {
            accountEdit.setText(account);
        }
        ((AppBarLayout) findViewById(R.id.appbar)).setVisibility(View.VISIBLE);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        store = new InvoiceDao(this);
        // A single thread, so uploads from repeated saves run in order.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onDestroy() {
        // Queued uploads still run; the thread ends once they finish.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater
                inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation closes the screen without setting a result.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.save) {

            String account = null;
            if (accountEdit.getText() != null) {
                account = AppUtils.getTrimmedText(accountEdit);
            }

            // An empty or whitespace-only entry trims to empty and is rejected.
            if (!TextUtils.isEmpty(account)) {

                // The stored record is read again and only its PayPal account is replaced, so the
                // other fields that get written back are those already saved.
                PaymentInfo paymentInfo = store.getPaymentInfo(MyApplication.userId);
                paymentInfo.paypalAccount = account;

                String billingString = SyncHelper.billingToJson(paymentInfo);

                // The local save uses the device clock, while AccountSaveTask stamps the upload
                // with network time.
                long time = System.currentTimeMillis();

                store.savePaymentInfo(MyApplication.userId, billingString, time);

                executor.execute(new AccountSaveTask(billingString));

                Intent intent = new Intent();
                intent.putExtra("account", account);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(this, R.string.enter_account, Toast.LENGTH_LONG)
                        .show();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
