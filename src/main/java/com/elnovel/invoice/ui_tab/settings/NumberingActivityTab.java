/*
 * Edits the invoice and estimate numbering settings: a prefix for each, and a starting number. The
 * values come first from the intent bundle and are then replaced by the numbering JSON stored
 * locally for the user. The next number shown is the start value plus a count of existing
 * documents, either those tagged with the current numbering id or, when there is no id, all of the
 * user's documents of that type. Each reset link opens ResetNumberingActivity with request code
 * 865, and its result starts a new series under a fresh UUID. Save writes the JSON locally, queues
 * a SaveRunnable and returns a bundle that uses the same keys as the input.
 */
package com.elnovel.invoice.ui_tab.settings;

import app.invoice.AppUtils;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import app.invoice.SyncHelper;
import app.list.PasswordLockActivity;
import model.NumberingInfo;
import app.settings.SaveRunnable;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.settings.ResetNumberingActivity;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NumberingActivityTab extends PasswordLockActivity {
    public TextView invoiceNumTv,estimateNumTv,resetInvoiceNumTv,resetEstimateNumTv;
    public EditText  invoicePrefixEt,estimatePrefixEt;
    /**
     * This is the next number shown on screen. It is also sent to the reset screen as the "begin"
     * default.
     */
    public int invoiceNumNext = 1;
    public int estimateNumNext = 1;
    /**
     * invoiceNum is only ever set from the intent, and it is sent back unchanged in the result
     * bundle.
     */
    public int invoiceNum;
    /**
     * Documents tagged with this id are counted to find how far the current series has advanced.
     */
    public String invoiceNumId;
    public String invoicePrefix;
    public int invoiceNumBegin = 1;
    public int estimateNum;
    public String estimateNumId;
    public String estimatePrefix;
    public int estimateNumBegin = 1;
    public InvoiceDao database;
    public ExecutorService executor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numbering);


        setDialogSize();

        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        database = new InvoiceDao(NumberingActivityTab.this);
        // A pool with one thread runs queued saves one at a time, in submission order.
        executor = Executors.newFixedThreadPool(1);

        invoiceNumTv = findViewById(R.id.invoice_num_tv);
        estimateNumTv = findViewById(R.id.estimate_num_tv);
        resetInvoiceNumTv = findViewById(R.id.reset_invoice_num_tv);
        resetEstimateNumTv = findViewById(R.id.reset_estimate_num_tv);
        invoicePrefixEt = findViewById(R.id.invoice_prefix_et);
        estimatePrefixEt = findViewById(R.id.estimate_prefix_et);

        Intent intent = getIntent();
        // Bundle.getInt returns 0 for a missing key. If the bundle lacks a begin key, the start
        // value becomes 0 rather than the field default of 1.
        if(intent != null && intent.hasExtra("data")){
            Bundle bundle = intent.getBundleExtra("data");

            invoiceNumId = bundle.getString("invoice_num_id");
            invoiceNum = bundle.getInt("invoice_num");
            invoicePrefix = bundle.getString("invoice_prefix");
            invoiceNumBegin = bundle.getInt("invoice_num_begin");

            estimateNumId = bundle.getString("estimate_num_id");
            estimateNum = bundle.getInt("estimate_num");
            estimatePrefix = bundle.getString("estimate_prefix");
            estimateNumBegin = bundle.getInt("estimate_num_begin");

            // This early display is overwritten further down by the computed next numbers.
            AppUtils.appendIntToView(new StringBuilder(),invoiceNum,"",invoiceNumTv);
            invoicePrefixEt.setText(invoicePrefix);

            AppUtils.appendIntToView(new StringBuilder(),estimateNum,"",estimateNumTv);
            estimatePrefixEt.setText(estimatePrefix);

        }

        resetEstimateNumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NumberingActivityTab.this,ResetNumberingActivity.class);
                intent.putExtra("begin",estimateNumNext);
                // Type 1 means estimate and type 0 means invoice. onActivityResult reads the same
                // codes back.
                intent.putExtra("type",1);
                // This request code has to equal the 865 checked in onActivityResult, or the reset
                // result is ignored.
                int RESET_CODE = 865;
                startActivityForResult(intent, RESET_CODE);
            }
        });

        resetInvoiceNumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NumberingActivityTab.this,ResetNumberingActivity.class);
                intent.putExtra("begin",invoiceNumNext);
                intent.putExtra("type",0);
                int RESET_CODE = 865;
                startActivityForResult(intent, RESET_CODE);
            }
        });

        // The stored settings override the intent values. When nothing is stored or parsed,
        // numberingInfo is null and the intent values remain.
        String json = this.database.getNumberingInfo(MyApplication.userId);
        Log.e("get number info",json+" ");
        NumberingInfo  numberingInfo =  SyncHelper.numberSettingsFromJson(json);
        if(numberingInfo != null)
        {
            invoiceNumId =numberingInfo.invoiceNumberId;
            estimateNumId = numberingInfo.estimateNumberId;
            invoicePrefix = numberingInfo.invoicePrefix;
            estimatePrefix = numberingInfo.estimatePrefix;
            invoiceNumBegin = numberingInfo.invoiceBegin ;
            estimateNumBegin = numberingInfo.estimateBegin;
        }

        int invoiceOffset = 0;
        int estimateOffset = 0;
        // With no numbering id, every document of that type for the user is counted. For example,
        // a start of 1 with 12 invoices gives a next number of 13.
        if (TextUtils.isEmpty(invoiceNumId)) {
            invoiceOffset = database.countDocuments(MyApplication.userId,0);
        } else {
            invoiceOffset = database.countByNumberId(invoiceNumId);
        }

        if (TextUtils.isEmpty(estimateNumId)) {
            estimateOffset = database.countDocuments(MyApplication.userId,1);
        } else {
            estimateOffset = database.countByNumberId(estimateNumId);
        }
        Log.e("number data",invoiceNumBegin+" "+invoiceOffset);
        Log.e("number data2",estimateNumBegin+" "+estimateOffset);
        // With a start of 100 and three documents under the current id, the next number is 103.
        invoiceNumNext = invoiceNumBegin + invoiceOffset;
        estimateNumNext = estimateNumBegin + estimateOffset;


        AppUtils.appendIntToView(new StringBuilder(),invoiceNumNext,"",invoiceNumTv);
        invoicePrefixEt.setText(invoicePrefix);
        AppUtils.appendIntToView(new StringBuilder(),estimateNumNext,"",estimateNumTv);
        estimatePrefixEt.setText(estimatePrefix);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 865 && resultCode == RESULT_OK && data != null){
          int type = data.getIntExtra("type",0);
          // The reset screen returns the start value as a string. If parsing fails, the exception
          // is caught before any field changes, so the old series stays in place.
          String begin = data.getStringExtra("begin");
              Log.e("get new Numbering",begin+"   ");
          if(type == 0){
              try {
                  invoiceNumBegin = Integer.parseInt(begin);

                  // A fresh id means countByNumberId starts from zero for the new series, so the
                  // next number equals the chosen start.
                  invoiceNumId = UUID.randomUUID().toString();
                  invoiceNumNext = invoiceNumBegin;
                  // The new start is only shown here. It is written to storage only when the user
                  // taps save.
                  invoiceNumTv.setText(""+invoiceNumBegin);

              } catch (NumberFormatException e) {
                  e.printStackTrace();
              }
          }else {
              try {
                  estimateNumBegin = Integer.parseInt(begin);

                  estimateNumId = UUID.randomUUID().toString();
                  estimateNumNext = estimateNumBegin;
                  estimateNumTv.setText(""+estimateNumBegin);

              } catch (NumberFormatException e) {
                  e.printStackTrace();
              }
          }

        }

    }

    @Override
    protected void onDestroy() {
        // shutdown() still lets an already queued SaveRunnable finish after the screen closes.
        executor.shutdown();
        super.onDestroy();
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
                // Leaving this way discards prefix edits and any reset made on this screen.
                onBackPressed();
                break;
            case R.id.save:
                if (invoicePrefixEt.getText() != null) {
                    // The prefixes are stored exactly as typed, untrimmed and possibly empty.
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

                String json = SyncHelper.numberSettingsToJson(info);

                long now = System.currentTimeMillis();
                // The settings are saved locally with device time before the background
                // SaveRunnable gets the same JSON.
                database.saveNumberingInfo(json,MyApplication.userId,now);

                executor.execute(new SaveRunnable(json));

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("invoice_num_id",invoiceNumId);
                // This sends back the number received in the intent, not the computed next number.
                bundle.putInt("invoice_num",invoiceNum);
                bundle.putString("invoice_prefix",invoicePrefix);
                bundle.putInt("invoice_num_begin",invoiceNumBegin);

                bundle.putString("estimate_num_id",estimateNumId);
                bundle.putInt("estimate_num",estimateNum);
                bundle.putString("estimate_prefix",estimatePrefix);
                bundle.putInt("estimate_num_begin",estimateNumBegin);

                intent.putExtra("data",bundle);

                setResult(RESULT_OK,intent);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
