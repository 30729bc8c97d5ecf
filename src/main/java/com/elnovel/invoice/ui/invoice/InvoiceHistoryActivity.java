/*
 * Shows the activity log of one invoice or estimate as a list. onCreate reads the record id and
 * kind from the intent and submits one background task. That task reads the numbering prefixes,
 * walks the history cursor and turns each row's type code into a display title, adding one
 * InvoiceRecord per row to items. It then sends an empty message to reloadHandler, which copies
 * items into the adapter on the handler's looper. The worker only writes items before that message
 * is sent, and the handler only reads it afterwards.
 */
package com.elnovel.invoice.ui.invoice;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import app.invoice.InvoiceDao;

import androidx.appcompat.app.ActionBar;
import app.adapter.DataListAdapter;
import base.BaseActivity;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;

import model.InvoiceRecord;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class InvoiceHistoryActivity extends BaseActivity {
    /**
     * Built during field initialization, so Looper.myLooper() binds it to the thread constructing
     * the activity; the worker's message is handled there and not on the executor thread.
     */
    public ReloadHandler reloadHandler = new ReloadHandler();
    public ExecutorService executor;
    public InvoiceDao dataSource;
    public DataListAdapter adapter;
    public ArrayList<InvoiceRecord> items;
    public String dataId; // invoiceId or estimateId
    /**
     * 0 selects the invoice-history title; any other value selects the estimate-history title.
     */
    public int dataType;
    /**
     * Numbering prefixes from the numbering-info JSON, used to build "#prefix+number" labels; they
     * stay null if the JSON is missing or fails to parse, and the cases that use them swap null
     * for "".
     */
    public String inPrefix;
    public String esPrefix;
    public ListView listView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Intent intent = getIntent();
        dataId = intent.getStringExtra("data_id");
        dataType = intent.getIntExtra("data_type",0);
        dataSource = new InvoiceDao(this);
        items = new ArrayList<>();
        // A single-thread executor: exactly one task is submitted below before it is shut down.
        executor = Executors.newSingleThreadExecutor();

        ActionBar bar = getSupportActionBar();
        if(dataType == 0) {
            bar.setTitle(getResources().getString(R.string.invoice_history));
        } else {
            bar.setTitle(getResources().getString(R.string.estimate_history));
        }
        AZSearchView searchView = findViewById(R.id.azView);
        // The shared list layout carries an AZSearchView, which is hidden on this screen.
        searchView.setVisibility(View.GONE);
        listView = findViewById(R.id.listView);
        adapter = new DataListAdapter(this);
        listView.setAdapter(adapter);

        // Cursor reads and extra lookups run off the UI thread; only the finished list reaches the
        // UI, through reloadHandler.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String dataId = InvoiceHistoryActivity.this.dataId;
                // Parse errors are only printed; the loop below still runs with whatever prefixes
                // were set.
                String prefixs = InvoiceHistoryActivity.this.dataSource.getNumberingInfo(MyApplication.userId);
                if (!TextUtils.isEmpty(prefixs)) {
                    try {
                        JSONObject jsonData = new JSONObject(prefixs);
                        inPrefix = jsonData.optString("in_prefix");
                        esPrefix = jsonData.optString("es_prefix");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Each row of the history cursor is one logged event for dataId and yields exactly
                // one list entry.
                Cursor cursor = InvoiceHistoryActivity.this.dataSource.queryHistory(dataId);
                while (cursor.moveToNext()) {
                    // data_date0 is the event date, shown in the payment remark; data_createAt is
                    // stored separately on the record.
                    long dateMillis = cursor.getLong(cursor.getColumnIndex("data_date0"));
                    int type = cursor.getInt(cursor.getColumnIndex("data_type"));
                    double amount = cursor.getDouble(cursor.getColumnIndex("pay_amount"));
                    long createdAt = cursor.getLong(cursor.getColumnIndex("data_createAt"));
                    String dataLinkId = cursor.getString(cursor.getColumnIndex("data_link_id"));
                    InvoiceRecord invoice = new InvoiceRecord();
                    invoice.type = type;
                    invoice.date = dateMillis;
                    invoice.payAmount = amount;
                    invoice.createAt = createdAt;
                    // The remark stays empty for type codes not listed below, and for linked cases
                    // whose lookup finds no row.
                    String remark = "";
                    switch (type) {
                        case 1:
                            remark = getResources().getString(R.string.create_estimate);
                            break;
                        case 0:
                            remark = getResources().getString(R.string.create_invoice);
                            break;
                        case 2:
                            remark = getResources().getString(R.string.edit);
                            break;
                        case 3:
                            // Payment rows append the formatted event date, e.g. the pay_on text,
                            // a space, then AppUtils.formatMediumDateAlt(dateMillis).
                            remark = getResources().getString(R.string.pay_on)+" "+AppUtils.formatMediumDateAlt(dateMillis);
                            break;
                        case 4:
                            remark = getResources().getString(R.string.delete_payment);
                            break;
                        case 5:
                            remark = getResources().getString(R.string.send_email);
                            break;
                        case 6:
                            remark = getResources().getString(R.string.send_message);
                            break;
                        case 7:
                            remark = getResources().getString(R.string.share);
                            break;
                        case 8:
                            remark = getResources().getString(R.string.mark_as_sent);
                            break;
                        case 9:
                            remark = getResources().getString(R.string.mark_as_unsent);
                            break;
                        case 10:
                            // Case 10 looks up the record being shown (dataId, not the row's
                            // link). It reads that record's data_link_estimate, then reads that
                            // estimate's in_number; with esPrefix "ES" and number 12 the remark is
                            // the convert_from_estimate text plus "#ES12".
                            Cursor invoiceCursor = InvoiceHistoryActivity.this.dataSource.getInvoiceCursor(dataId);
                            if(invoiceCursor.getCount() > 0) {
                                String estimate_id = app.outline.StringAndPrefsUtils.firstRowString(invoiceCursor,"data_link_estimate");
                                Log.e("his estimate_id",estimate_id+" ");
                                if(!TextUtils.isEmpty(estimate_id)) {
                                    Cursor estimateCursor = InvoiceHistoryActivity.this.dataSource.getInvoiceCursor(estimate_id);
                                    if(estimateCursor.getCount() > 0) {
                                        int invoiceNumber = app.invoice.AppUtils.getIntColumn(estimateCursor, "in_number");
                                        // Without this, a missing prefix would be concatenated as
                                        // the text "null".
                                        if(TextUtils.isEmpty(esPrefix)) esPrefix = "";
                                        remark = getResources().getString(R.string.convert_from_estimate)+"#"+esPrefix+invoiceNumber;
                                    }
                                    estimateCursor.close();
                                }
                            }
                            invoiceCursor.close();
                            break;
                        case 12:
                            // Case 12 follows the row's own data_link_id to the invoice made from
                            // this estimate and labels it with the invoice prefix.
                            invoiceCursor = InvoiceHistoryActivity.this.dataSource.getInvoiceCursor(dataLinkId);
                            if(invoiceCursor.getCount() > 0) {
                                int invoiceNumber = app.invoice.AppUtils.getIntColumn(invoiceCursor, "in_number");
                                if(TextUtils.isEmpty(inPrefix)) inPrefix = "";
                                remark = getResources().getString(R.string.convert_to_invoice)+"#"+inPrefix+invoiceNumber;
                            }
                            invoiceCursor.close();
                            break;
                        case 13:
                            // Case 13 labels a deleted linked invoice: invoice text, "#",
                            // inPrefix, number, then the delete text.
                            invoiceCursor = InvoiceHistoryActivity.this.dataSource.getInvoiceCursor(dataLinkId);
                            if(invoiceCursor.getCount() > 0) {
                                int invoiceNumber = app.invoice.AppUtils.getIntColumn(invoiceCursor, "in_number");
                                if(TextUtils.isEmpty(inPrefix)) inPrefix = "";
                                remark = getResources().getString(R.string.invoice)+"#"+inPrefix+invoiceNumber+" "+getResources().getString(R.string.delete);
                            }
                            invoiceCursor.close();
                            break;
                        case 11:
                            // Case 11 is the estimate counterpart of case 13 and uses esPrefix
                            // instead of inPrefix.
                            invoiceCursor = InvoiceHistoryActivity.this.dataSource.getInvoiceCursor(dataLinkId);
                            if(invoiceCursor.getCount() > 0) {
                                int invoiceNumber = app.invoice.AppUtils.getIntColumn(invoiceCursor, "in_number");
                                if(TextUtils.isEmpty(esPrefix)) esPrefix = "";
                                remark = getResources().getString(R.string.estimate)+"#"+esPrefix+invoiceNumber+" "+getResources().getString(R.string.delete);
                            }
                            invoiceCursor.close();
                            break;
                        case 14:
                            remark = getResources().getString(R.string.pending);
                            break;
                        case 15:
                            remark = getResources().getString(R.string.approve);
                            break;
                        case 16:
                            remark = getResources().getString(R.string.decline);
                            break;
                    }
                    invoice.title = remark;
                    InvoiceHistoryActivity.this.items.add(invoice);
                }
                // Every lookup cursor above is closed inside its own case; this closes the outer
                // history cursor once all rows are read.
                cursor.close();

                // The message contents are ignored; the handler only needs the signal that items
                // is complete.
                InvoiceHistoryActivity.this.reloadHandler.sendEmptyMessage(0);
            }
        });
        // shutdown lets the already queued task finish but rejects later submissions, so this
        // executor cannot be reused.
        executor.shutdown();

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    public class ReloadHandler extends Handler {
        ReloadHandler() {
            super(Looper.myLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Clear then addAll replaces the adapter's rows wholesale, so a repeated message does
            // not duplicate entries.
            adapter.items.clear();
            adapter.items.addAll(InvoiceHistoryActivity.this.items);
            adapter.notifyDataSetChanged();
        }
    }
}
