/*
 * Edits the payee, bank name and account number used for bank transfers. The fields are pre-filled
 * from the launching intent's extras. On save, each field is trimmed and checked in turn, the
 * three values are merged into the user's stored PaymentInfo, and the record is saved locally as
 * JSON. The same JSON is then uploaded through BankSaveRunnable on a background thread. The
 * activity finishes with RESULT_OK and a "data" bundle that uses the same three keys the extras
 * were read from.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import app.list.PasswordLockActivity;
import app.invoice.SyncHelper;
import app.invoice.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import model.PaymentInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SetUpBankActivityTab extends PasswordLockActivity {

    public String bankName, bankNum, payee;

    public InvoiceDao repository;

    public ExecutorService worker;

    public EditText payeeEdit, bankEdit, numberEdit;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up_bank_transfer);
        setDialogSize();

        Intent intent = getIntent();
        // Any of these extras may be absent, in which case the field stays empty until the user
        // types.
        bankName = intent.getStringExtra("bank_name");
        bankNum = intent.getStringExtra("bank_num");
        payee = intent.getStringExtra("payee");

        repository = new InvoiceDao(this);

        worker = Executors.newSingleThreadExecutor();

        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        payeeEdit = findViewById(R.id.payee_et);
        bankEdit = findViewById(R.id.bank_et);
        numberEdit = findViewById(R.id.number_et);

        payeeEdit.setText(payee);
        bankEdit.setText(bankName);
        numberEdit.setText(bankNum);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                // A field's previous value is overwritten only when its editor reports text.
                if (payeeEdit.getText() != null)
                    payee = AppUtils.getTrimmedText(payeeEdit);
                if (bankEdit.getText() != null)
                    bankName = AppUtils.getTrimmedText(bankEdit);
                if (numberEdit.getText() != null)
                    bankNum = AppUtils.getTrimmedText(numberEdit);
                // The checks run in order: payee, bank name, number. The first empty one shows its
                // message and returns false, so the screen stays open and nothing is saved.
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

                // The stored record is loaded first, so its other payment fields survive and only
                // these three are replaced.
                PaymentInfo paymentInfo = repository.getPaymentInfo(MyApplication.userId);
                paymentInfo.payServiceName = payee;
                paymentInfo.bankName = bankName;
                paymentInfo.bankNumber = bankNum;
                String billingJson = SyncHelper.billingToJson(paymentInfo);
                // The local copy is saved before the upload and is stamped with device time, while
                // the upload runs later on the worker and uses network time.
                repository.savePaymentInfo(MyApplication.userId, billingJson, System.currentTimeMillis());
                // The upload does not block the save or finish, and its failures are only printed.
                worker.execute(new BankSaveRunnable(billingJson));

                // The bundle keys match the extra names read in onCreate, so a caller can feed the
                // result straight back into this screen.
                Bundle bundle = new Bundle();
                bundle.putString("payee", payee);
                bundle.putString("bank_name", bankName);
                bundle.putString("bank_num", bankNum);

                Intent intent = new Intent();
                intent.putExtra("data", bundle);
                setResult(RESULT_OK, intent);

                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This shows validation messages as a long toast.
     */
    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
