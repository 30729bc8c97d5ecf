/*
 * Edits the payee, bank name and account number for the user's bank transfer details, prefilled
 * from the launching intent's extras. On save all three trimmed values must be non-empty. They are
 * then written into the stored payment record, serialised to JSON, saved locally with the current
 * time and queued for upload through BankSaveTask on a single-thread executor. Finally the three
 * values are returned to the caller in a Bundle under the data extra.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;
import androidx.appcompat.app.ActionBar;
import app.invoice.SyncHelper;
import app.invoice.AppUtils;
import model.PaymentInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SetUpBankActivity extends BaseActivity {

    public EditText payeeField;
    public EditText bankField;
    public EditText numberField;
    public String payee;
    public String bankName;
    public String bankNum;

    public InvoiceDao dataHelper;
    public ExecutorService executor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up_bank_transfer);

        Intent intent = this.getIntent();
        // A missing extra gives null, and setText then shows an empty field.
        bankName = intent.getStringExtra("bank_name");
        bankNum = intent.getStringExtra("bank_num");
        payee = intent.getStringExtra("payee");

        dataHelper = new InvoiceDao(this);
        // A single worker thread runs uploads in submission order, so repeated saves upload in the
        // order they were made.
        executor = Executors.newSingleThreadExecutor();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.set_up_bank_transfer);


        payeeField = findViewById(R.id.payee_et);
        bankField = findViewById(R.id.bank_et);
        numberField = findViewById(R.id.number_et);
        payeeField.setText(payee);
        bankField.setText(bankName);
        numberField.setText(bankNum);


    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {


            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:

                // A field whose text is null keeps the value from the intent, and the emptiness
                // checks below then judge that value.
                if (payeeField.getText() != null) {
                    payee = AppUtils.getTrimmedText(payeeField);

                }
                if (bankField.getText() != null) {
                    bankName = AppUtils.getTrimmedText(bankField);
                }
                if (numberField.getText() != null) {
                    bankNum = AppUtils.getTrimmedText(numberField);
                }


                // Checks stop at the first empty value, show its prompt and return false without
                // saving anything.
                if (TextUtils.isEmpty(payee)) {
                    showToast(getResources().getString(R.string.enter_payee));
                    return false;
                }

                if (TextUtils.isEmpty(bankName)) {
                    showToast(getResources().getString(R.string.enter_bank_name));
                    return false;
                }
                if (TextUtils.isEmpty(bankNum)) {
                    showToast(getResources().getString(R.string.enter_bank_num));
                    return false;
                }


                // The existing payment record is loaded and only its three bank fields are
                // overwritten before the whole record is serialised.
                PaymentInfo paymentInfo = dataHelper.getPaymentInfo(MyApplication.userId);
                paymentInfo.payServiceName = payee;
                paymentInfo.bankName = bankName;
                paymentInfo.bankNumber = bankNum;
                String b2Json = SyncHelper.billingToJson(paymentInfo);

                // The local save happens before the upload is queued, so the device copy is
                // written whatever the upload outcome.
                dataHelper.savePaymentInfo(MyApplication.userId, b2Json, System.currentTimeMillis());

                executor.execute(new BankSaveTask(b2Json));

                Bundle bundle = new Bundle();
                bundle.putString("payee", payee);
                bundle.putString("bank_name", bankName);
                bundle.putString("bank_num", bankNum);
                Intent intent = new Intent();
                intent.putExtra("data", bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;


            default:
                break;
        }


        // Both the home and save cases still fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued uploads still run to completion; the worker thread ends afterwards.
        if (executor != null) {
            executor.shutdown();
        }
    }

    public final void showToast(String warn) {
        Toast.makeText(this, warn, Toast.LENGTH_LONG).show();

    }


}
