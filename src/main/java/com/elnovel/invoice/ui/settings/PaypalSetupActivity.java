/*
 * Edits the user's PayPal account. The account passed in under "account" fills the text field. On
 * save, a non-empty trimmed value is written into the stored PaymentInfo record, and the whole
 * record is serialized to JSON, saved locally and uploaded in the background through
 * SaveAccountTask. The new account is then returned to the caller.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;
import app.invoice.SyncHelper;

import model.PaymentInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PaypalSetupActivity extends base.BaseActivity {
    public EditText accountEdit;
    public String account = null;
    public InvoiceDao storage;
    public ExecutorService executor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal_setup);
        Intent intent = getIntent();
        account = intent.getStringExtra("account");
        accountEdit = findViewById(R.id.account_et);
        if(!TextUtils.isEmpty(account)){
            accountEdit.setText(account);
        }
        getSupportActionBar().setTitle(R.string.setup_paypal);
        this.storage=new InvoiceDao(this);
        // Uploads run on this single thread; onDestroy shuts it down, which still lets a queued
        // upload run.
        executor=Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen without setting a result, so the caller sees a cancelled request
        // and keeps its old account.
        if (id == android.R.id.home) {
            finish();
        } else if(id == R.id.save) {
            String setAccount = null;
            if(accountEdit.getText()!=null){
                setAccount = app.invoice.AppUtils.getTrimmedText(accountEdit);
            }
            // An empty or all-whitespace entry is rejected with a toast, and the screen stays
            // open.
            if (!TextUtils.isEmpty(setAccount)) {
                // The rest of the stored record is kept, and only the PayPal account is replaced
                // before the whole record is serialized and saved.
                PaymentInfo billingInfo =
                        this.storage.getPaymentInfo(MyApplication.userId);
                billingInfo.paypalAccount=setAccount;
                String json = SyncHelper.billingToJson(billingInfo);
                this.storage.savePaymentInfo(MyApplication.userId, json, System.currentTimeMillis());
                this.executor.execute(new SaveAccountTask(json));
                Intent intent=new Intent();
                intent.putExtra("account",setAccount);
                setResult(RESULT_OK,intent);
                finish();
            } else {
                Toast.makeText(this, R.string.enter_account,
                        Toast.LENGTH_LONG).show();
            }

        }
        return super.onOptionsItemSelected(item);
    }
}
