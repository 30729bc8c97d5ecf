/*
 * Edits the prefixes and the next numbers for invoices and estimates. Values first come from the
 * caller's "data" bundle and are then replaced by the numbering settings stored as JSON in
 * InvoiceDao, when those parse. The shown next number is the stored starting number plus the count
 * of documents already numbered. Reset buttons open ResetNumberingActivity with request 865; its
 * result sets a new starting number and a new random numbering id for the chosen type. Saving
 * stores the settings JSON locally, hands it to RemoveStringTask on a one-thread executor, and
 * returns the values to the caller in a bundle using the same keys it reads.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

import androidx.appcompat.app.ActionBar;

import model.NumberingInfo;

import app.settings.listeners.RemoveStringTask;

import app.util.AppUtils;
import app.invoice.SyncHelper;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NumberingActivity extends BaseActivity {

    /**
     * Shared by both reset buttons. The "type" extra, not the request code, tells invoice from
     * estimate.
     */
    private static final int request_code_new_numbering = 865;

    public TextView invoiceNumTv;
    public TextView estimateNumTv;
    public TextView resetInvoiceNumTv;
    public TextView resetEstimateNumTv;
    public EditText invoicePrefixEt;
    public EditText estimatePrefixEt;

    public InvoiceDao database;

    public String invoicePrefix;
    public String estimatePrefix;
    /**
     * Filled only from the incoming bundle and returned unchanged on save, because onCreate's
     * count goes into a local of the same name.
     */
    public int invoiceNum;
    /**
     * Next numbers shown to the user and passed to the reset screen as its starting value.
     */
    public int invoiceNextNum = 1;
    public int estimateNextNum = 1;
    public int estimateNum;
    public ExecutorService executor;

    public String invoiceNumId;
    public String estimateNumId;
    /**
     * Starting number for the current numbering id. It defaults to 1 when neither the bundle nor
     * the stored settings supply one.
     */
    public int invoiceNumBegin = 1;
    public int estimateNumBegin = 1;


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == request_code_new_numbering && resultCode == RESULT_OK) {

            // A missing result intent leaves all values unchanged.
            if (data != null) {
                int type = data.getIntExtra("type", 0);
                String newBeginString = data.getStringExtra("begin") ;
                Log.e("get new Numbering",newBeginString +"   ");
                // Type 0 is invoice and any other value is estimate, matching the extras sent by
                // the two reset buttons.
                if (type == 0) {
                    try {
                        // Parsing comes first, so a null or non-numeric "begin" throws before any
                        // field changes, and the old numbering stays.
                        invoiceNumBegin = Integer.parseInt(newBeginString);
                        // A new id starts a fresh numbering series, so later counts by numbering
                        // id key on this id instead of the old one.
                        invoiceNumId = UUID.randomUUID().toString();
                        invoiceNextNum = invoiceNumBegin;
                        invoiceNumTv.setText(invoiceNumBegin + "");
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        estimateNumBegin = Integer.parseInt(newBeginString);
                        estimateNumId = UUID.randomUUID().toString();
                        estimateNextNum = estimateNumBegin;
                        estimateNumTv.setText(estimateNumBegin + "");
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numbering);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.numbering));
        database = new InvoiceDao(NumberingActivity.this);
        // One worker thread, so save tasks run one at a time in order.
        executor = Executors.newFixedThreadPool(1);

        invoiceNumTv = findViewById(R.id.invoice_num_tv);
        estimateNumTv = findViewById(R.id.estimate_num_tv);
        resetInvoiceNumTv = findViewById(R.id.reset_invoice_num_tv);
        resetEstimateNumTv = findViewById(R.id.reset_estimate_num_tv);
        invoicePrefixEt = findViewById(R.id.invoice_prefix_et);
        estimatePrefixEt = findViewById(R.id.estimate_prefix_et);

        Intent it = getIntent();
        if (it != null) {
            if (it.hasExtra("data")) {
                Bundle data = it.getBundleExtra("data");
                invoiceNumId = data.getString("invoice_num_id");
                invoiceNum = data.getInt("invoice_num");
                invoicePrefix = data.getString("invoice_prefix");
                invoiceNumBegin = data.getInt("invoice_num_begin");

                estimateNumId = data.getString("estimate_num_id");
                estimateNum = data.getInt("estimate_num");
                estimatePrefix = data.getString("estimate_prefix");
                estimateNumBegin = data.getInt("estimate_num_begin");

                // This first text is replaced further down with the computed next number.
                app.invoice.AppUtils.appendIntToView(new StringBuilder(),invoiceNum,"",invoiceNumTv);
                invoicePrefixEt.setText(invoicePrefix);
                app.invoice.AppUtils.appendIntToView(new StringBuilder(),estimateNum,"",estimateNumTv);
                estimatePrefixEt.setText(estimatePrefix);
            }
        }
        resetEstimateNumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NumberingActivity.this, ResetNumberingActivity.class);
                intent.putExtra("begin", estimateNextNum);
                intent.putExtra("type", 1);
                startActivityForResult(intent, request_code_new_numbering);
            }
        });

        resetInvoiceNumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NumberingActivity.this, ResetNumberingActivity.class);
                intent.putExtra("begin", invoiceNextNum);
                intent.putExtra("type", 0);
                startActivityForResult(intent, request_code_new_numbering);
            }
        });

        String jsondata = database.getNumberingInfo(MyApplication.userId);
        Log.e("get number info",jsondata+" ");

        NumberingInfo item = SyncHelper.numberSettingsFromJson(jsondata);
        // When the stored JSON yields no settings object, the bundle values (or the defaults) stay
        // in use.
        if (item!= null){
            invoiceNumId = item.invoiceNumberId;
            estimateNumId = item.estimateNumberId;
            invoicePrefix = item.invoicePrefix;
            estimatePrefix = item.estimatePrefix;
            invoiceNumBegin = item.invoiceBegin;
            estimateNumBegin = item.estimateBegin;
        }

        // Count of documents already numbered, either for the user or for the current numbering id.
        int invoiceNum;
        // With no numbering id yet, all of the user's documents of that type are counted (0
        // invoices, 1 estimates).
        if (TextUtils.isEmpty(invoiceNumId)) {
            invoiceNum = database.countDocuments(MyApplication.userId, 0);
        } else {
            invoiceNum = database.countByNumberId(invoiceNumId);
        }
        int estimateNum;
        if (TextUtils.isEmpty(estimateNumId)) {
            estimateNum = database.countDocuments(MyApplication.userId, 1);
        } else {
            estimateNum = database.countByNumberId(estimateNumId);
        }
        Log.e("number data",invoiceNumBegin+" "+invoiceNum);
        Log.e("number data2",estimateNumBegin+" "+estimateNum);
        // For example, a begin of 100 and 5 counted invoices show 105 as the next invoice number.
        invoiceNextNum = invoiceNumBegin + invoiceNum;
        estimateNextNum = estimateNumBegin + estimateNum;

        app.invoice.AppUtils.appendIntToView(new StringBuilder(),invoiceNextNum,"",invoiceNumTv);
        invoicePrefixEt.setText(invoicePrefix);
        app.invoice.AppUtils.appendIntToView(new StringBuilder(),estimateNextNum,"",estimateNumTv);
        estimatePrefixEt.setText(estimatePrefix);

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Leaving through home sets no result, so the caller receives no bundle and nothing is
            // saved.
            onBackPressed();
        } else if (id == R.id.save) {
            if (invoicePrefixEt.getText() != null) {
                // Prefixes are taken as typed, without trimming, and may be empty.
                invoicePrefix = invoicePrefixEt.getText().toString();
            }
            if (estimatePrefixEt.getText() != null) {
                estimatePrefix = estimatePrefixEt.getText().toString();
            }
            NumberingInfo info = new NumberingInfo();
            info.invoiceNumberId = invoiceNumId;
            info.invoicePrefix = invoicePrefix;
            info.invoiceBegin = invoiceNumBegin;
            info.estimateNumberId = estimateNumId;
            info.estimatePrefix = estimatePrefix;
            info.estimateBegin = estimateNumBegin;

            String jsdata = SyncHelper.numberSettingsToJson(info);
            // Device time, used as the local save time for the settings row.
            long currentTime = System.currentTimeMillis();
            database.saveNumberingInfo(jsdata,MyApplication.userId,currentTime);
            // The same JSON saved locally is passed to RemoveStringTask, which runs on the
            // executor after the local write.
            executor.execute(new RemoveStringTask(jsdata));

            Intent intent = new Intent();
            Bundle data = new Bundle();
            data.putString("invoice_num_id", invoiceNumId);
            data.putInt("invoice_num", invoiceNum);
            data.putString("invoice_prefix", invoicePrefix);
            data.putInt("invoice_num_begin", invoiceNumBegin);

            data.putString("estimate_num_id", estimateNumId);
            data.putInt("estimate_num", estimateNum);
            data.putString("estimate_prefix", estimatePrefix);
            data.putInt("estimate_num_begin", estimateNumBegin);
            // Uses the same keys onCreate reads, so the caller can pass this bundle back in on a
            // later visit.
            intent.putExtra("data", data);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Queued tasks still run after shutdown; only new submissions are refused.
        executor.shutdown();
        super.onDestroy();
    }


}
