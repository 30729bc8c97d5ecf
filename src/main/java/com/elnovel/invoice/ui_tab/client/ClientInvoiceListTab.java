/*
 * Shows one client's invoices, chosen by the "type" extra as unpaid, overdue or all, grouped under
 * month headers, and lets the user open, mark as paid or delete an invoice. Database reads and
 * cloud calls run on one single-thread executor, so loads, payments and deletes run in the order
 * they were queued. Each load rebuilds the rows in loadInvoices, posts the swap into invoiceItems
 * to refreshHandler, and then sends message 0 so the adapter redraws. resultCode becomes RESULT_OK
 * after any change, and the toolbar menu returns it to the caller when the screen closes.
 */
package com.elnovel.invoice.ui_tab.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.adapter.InvoiceDueListAdapter;
import app.list.PasswordLockActivity;
import app.invoice.draw.CommonUtils;
import app.invoice.SyncHelper;
import app.model.InvoiceListItem;
import model.InvoiceRecord;
import model.PaymentRecord;
import cloud.CloudSync;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类说明  客户所有发票列表页面
 */

public class ClientInvoiceListTab extends PasswordLockActivity {
    /**
     * Used as the starting result, so a caller sees RESULT_CANCELED unless something on this
     * screen changed data.
     */
    public static final int defaultCode = Activity.RESULT_CANCELED;
    /**
     * Single-thread executor created at the end of onCreate; every background load and sync step
     * queues here and runs in order.
     */
    public ExecutorService executor;
    public InvoiceDao dataHelper;
    /**
     * 0 = unpaid, 1 = overdue, 2 = all; loadInvoices runs a query only for these three values.
     */
    public int listType = 0;
    public String clientId;
    public String clientName;
    public LinearLayout noDataLayout;
    public ListView listView;
    public InvoiceDueListAdapter invoiceAdapter;
    /**
     * Holds header rows (itemType 0) and invoice rows (itemType 1) in display order; list
     * positions index straight into it.
     */
    public ArrayList<InvoiceListItem> invoiceItems;
    /**
     * Month-year labels already given a header during the current load; cleared at the start of
     * each loadInvoices.
     */
    public ArrayList<String> dateHeaders;
    public int resultCode = defaultCode;
    /**
     * Set by InvoiceDeleteClickListener to the history record of the latest delete, or null when
     * none was made.
     */
    public InvoiceRecord pendingRecord;
    /**
     * This handler is bound to the looper of the thread that builds the activity. Background loads
     * post the refill of invoiceItems first and then message 0, so the views are refreshed only here.
     */
    public Handler refreshHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("clirnt dara list", invoiceItems.size() + "  ");
            if (invoiceItems.size() <= 0) {
                noDataLayout.setVisibility(View.VISIBLE);
            } else {
                noDataLayout.setVisibility(View.GONE);
            }
            invoiceAdapter.replaceItems(invoiceItems);
            invoiceAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 801 is the invoice detail screen opened from a row click; RESULT_OK or 883 from
        // it means the list may have changed, so it is reloaded.
        if (requestCode == 801 && (resultCode == Activity.RESULT_OK || resultCode == 883)) {
            this.resultCode = Activity.RESULT_OK;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadInvoices(ClientInvoiceListTab.this,  listType);
                    refreshHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * Reads the list type and client from the intent, sets up the toolbar, views and row
     * listeners, then queues the first load; onResume queues another load right after.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        this.setDialogSize();
        int dueType = getIntent().getIntExtra("type", 0);
        this.listType = dueType;
        this.clientId = getIntent().getStringExtra("client_id");
        this.clientName = getIntent().getStringExtra("client_name");
        AppBarLayout appBarLayout = (AppBarLayout) this.findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.nav_back);
        // Any type other than 0 or 1 gets the "all invoices" title.
        if (this.listType == 0) {
            toolbar.setTitle(R.string.outstanding_invoices);
        } else if (this.listType == 1) {
            toolbar.setTitle(R.string.overdue_invoices);
        } else {
            toolbar.setTitle(R.string.all_invoices);
        }
        this.setSupportActionBar(toolbar);
        this.dataHelper = new InvoiceDao(ClientInvoiceListTab.this);
        this.invoiceItems = new ArrayList();
        this.dateHeaders = new ArrayList();
        AZSearchView azview = findViewById(R.id.azView);
        azview.setVisibility(View.GONE);
        ImageView noDataIv = this.findViewById(R.id.no_data_iv);
        noDataIv.setImageResource(R.mipmap.no_invoice);
        this.listView = this.findViewById(R.id.listView);
        this.noDataLayout = this.findViewById(R.id.no_data_ll);
        TextView noDataTv = this.findViewById(R.id.no_data_tv);
        noDataTv.setText(this.getResources().getString(com.elnovel.invoicepro.a.R.string.no_data));
        this.invoiceAdapter = new InvoiceDueListAdapter(ClientInvoiceListTab.this);
        this.listView.setDividerHeight(0);
        this.listView.setAdapter(this.invoiceAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Month header rows are not invoices and ignore taps; other rows open the detail
            // screen with request 801 so onActivityResult can reload on return.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InvoiceListItem item = invoiceItems.get(position);
                if (item.itemType == 0) {
                    return;
                }
                String dataId = invoiceItems.get(position).dataId;
                Intent intent = new Intent();
                intent.putExtra("data_id", dataId);
                intent.putExtra("from_client", true);
                intent.setClass(ClientInvoiceListTab.this, InvoiceDetailActivityTab.class);
                startActivityForResult(intent, 801);
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning false on a header lets the long press go unhandled; invoice rows get a
            // dialog with "paid" and "delete" choices.
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                InvoiceListItem item = invoiceItems.get(position);
                if (item.itemType == 0){
                    return false;
                }
                View dialogView = LayoutInflater.from(ClientInvoiceListTab.this).inflate(com.elnovel.invoicepro.a.R.layout.invoice_item_paid_dialog, null);
                androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(ClientInvoiceListTab.this);
                dialogBuilder.setView(dialogView);
                final Dialog dialog = dialogBuilder.create();
                dialog.show();
                TextView paidTv = dialogView.findViewById(R.id.paid_tv);
                TextView deleteTv = dialogView.findViewById(R.id.delete_tv);
                paidTv.setOnClickListener(new View.OnClickListener() {
                    // Records a payment equal to the row's balance at the time of the long press,
                    // so the invoice is paid in full.
                    public void onClick(View view) {
                        final String dataId = item.dataId;
                        double balance = item.balanceAmount;
                        long now = System.currentTimeMillis();
                        
                        String paymentId = UUID.randomUUID().toString();
                        PaymentRecord paymentRecord = new PaymentRecord();
                        paymentRecord.createAt = now;
                        paymentRecord.fatherId = dataId;
                        paymentRecord.amount = balance;
                        paymentRecord.editAt = now;
                        paymentRecord.date = now;
                        // syncAt 0 marks the payment as not yet sent to the cloud until
                        // markPaymentSynced runs.
                        paymentRecord.syncAt = 0;
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                        // The local payment is saved first; a failure in the cloud push below only
                        // prints a trace and leaves the payment unsynced.
                        dataHelper.insertPayment(MyApplication.userId, paymentId, paymentRecord, 0);
                        try {
                            String historyContentJson = SyncHelper.paymentToJson(paymentRecord);
                            InvoiceTable historyTable = new InvoiceTable();
                            historyTable.setDataID(paymentId);
                            // Payments go to the cloud table with data type "6", keyed by the same
                            // paymentId used locally.
                            historyTable.setDataType("6");
                            historyTable.setContentInfo(historyContentJson);
                            historyTable.setSyncAt(AppUtils.formatIsoDateGmt(now));
                            historyTable.setUserID(MyApplication.userId);
                            CloudSync.saveTable(historyTable);
                            dataHelper.markPaymentSynced(paymentId, now);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The invoice is marked paid locally even if the payment upload failed.
                        dataHelper.setInvoicePaid(dataId, now);

                        String historyId = UUID.randomUUID().toString();
                        InvoiceRecord record = new InvoiceRecord();
                        record.createAt = now;
                        // History entry of type 3 records the payment amount against the invoice
                        // (fatherId).
                        record.type = 3;
                        record.id = historyId;
                        record.fatherId = dataId;
                        record.payAmount = balance;
                        record.syncAt = now;
                        dataHelper.insertHistory(record, MyApplication.userId,  0);
                        resultCode = Activity.RESULT_OK;
                        // Runs on the executor thread; the reload posts the row swap before
                        // message 0, so the screen shows the paid state before the network steps
                        // start.
                        loadInvoices(ClientInvoiceListTab.this,  listType);
                        refreshHandler.sendEmptyMessage(0);

                        try {
                            // Cloud timestamps use network time rather than the device clock taken
                            // in now.
                            long time = AppUtils.getNetworkTime();
                            CloudSync.uploadInvoice(dataId, time);
                            dataHelper.markInvoiceSynced(dataId, time);
                            
                            String contentJson = SyncHelper.historyToJson(record);
                            InvoiceTable historyTable = new InvoiceTable();
                            historyTable.setUserID(MyApplication.userId);
                            // History entries are stored in the cloud with data type "4".
                            historyTable.setDataType("4");
                            historyTable.setDataID(historyId);
                            historyTable.setSyncAt(AppUtils.formatIsoDateGmt(time));
                            historyTable.setContentInfo(contentJson);
                            CloudSync.saveTable(historyTable);
                            dataHelper.markHistorySynced(historyId, time);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                            }
                        });
                        // The choice dialog closes once the steps above have been queued.
                        dialog.dismiss();
                    }
                });
                // Deletion needs a second confirmation; InvoiceDeleteClickListener gets the row
                // position, which is read again only when the user confirms.
                deleteTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(ClientInvoiceListTab.this);
                        dialogBuilder.setMessage(R.string.delete_invoice_msg);
                        dialogBuilder.setNegativeButton(R.string.cancel, null);
                        dialogBuilder.setPositiveButton(R.string.delete, new InvoiceDeleteClickListener(ClientInvoiceListTab.this, position));
                        dialogBuilder.create().show();
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });
        // The executor is created only here; the listeners above queue work on it, but they can
        // only fire once onCreate has returned.
        this.executor = Executors.newSingleThreadExecutor();
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                loadInvoices(ClientInvoiceListTab.this,  listType);
                refreshHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Builds the row list for the client on the calling thread and hands it to the UI thread
     * through refreshHandler. For example, rows dated March, March, February give [March header,
     * inv1, inv2, February header, inv3]. A header is added only the first time its month appears,
     * so grouping depends on the DAO returning rows ordered by date.
     */
    public static void loadInvoices(ClientInvoiceListTab inst,  int type) {
        String settingsJson = inst.dataHelper.getNumberingInfo(MyApplication.userId);
        String invoicePrefix = null;
        if (!TextUtils.isEmpty(settingsJson)) {
            try {
                org.json.JSONObject s = new org.json.JSONObject(settingsJson);
                // A missing "in_prefix" key gives optString's empty string; null stays only when
                // there are no settings or the JSON fails to parse.
                invoicePrefix = s.optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Cursor cursor = null;
        ArrayList<InvoiceListItem> list = new ArrayList<>();
        // Cleared on the worker thread, while invoiceItems is changed only on the UI thread
        // through the post below.
        inst.dateHeaders.clear();
        
        if (type == 0) {
            cursor = inst.dataHelper.queryClientUnpaidInvoices(inst.clientId);
        } else if (type == 1) {
            // Start of today (00:00:00.000 on the device clock), passed as the cutoff for overdue
            // invoices.
            long today = CommonUtils.setCalendarTime(CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0), Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
            cursor = inst.dataHelper.queryClientOverdueInvoices(inst.clientId, today);
        } else if (type == 2) {
            cursor = inst.dataHelper.queryClientInvoices(inst.clientId);
        }

        // With no cursor (a type outside 0–2), nothing is posted and message 0 redraws the rows
        // already held.
        if (cursor != null) {
            Log.e("get Client data", cursor.getCount() + "   ");
            while (cursor.moveToNext()) {
                String dataId = cursor.getString(cursor.getColumnIndex("data_id"));
                long date0 = cursor.getLong(cursor.getColumnIndex("data_date0"));
                long date1 = cursor.getLong(cursor.getColumnIndex("data_date1"));
                double balance = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
                double total = cursor.getDouble(cursor.getColumnIndex("total_amount"));
                int hasSent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
                int number = cursor.getInt(cursor.getColumnIndex("in_number"));
                cursor.getString(cursor.getColumnIndex("in_number_id"));
                long remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));
                // Month-year label of the invoice date; it decides which header group the row
                // falls under.
                String header = AppUtils.formatMonthYear(date0);
                if (!inst.dateHeaders.contains(header)) {
                    inst.dateHeaders.add(header);
                    InvoiceListItem headerItem = new InvoiceListItem();
                    headerItem.itemType = 0;
                    headerItem.header = header;
                    list.add(headerItem);
                }
                InvoiceListItem item = new InvoiceListItem();
                item.itemType = 1;
                item.dataId = dataId;
                item.clientName = inst.clientName;
                item.number = number;
                item.date = date0;
                item.dueDate = date1;
                item.balanceAmount = balance;
                item.totalAmount = total;
                item.hasSent = hasSent;
                // Each row gets the same prefix from the numbering settings, not a per-invoice
                // value.
                item.prefix = invoicePrefix;
                item.remindDate = remindDate;
                list.add(item);
            }
            cursor.close();
            // The swap is posted instead of done here so invoiceItems changes only on the UI
            // thread. The adapter and click handlers read it there, and the post is queued ahead
            // of message 0.
            inst.refreshHandler.post(new Runnable() {
                @Override
                public void run() {
            inst.invoiceItems.clear();
            // clone gives a shallow copy, so the items themselves are shared with list.
            inst.invoiceItems.addAll((ArrayList<InvoiceListItem>) list.clone());
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always reports RESULT_OK, whether or not anything changed, before super
        // handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.setResult(Activity.RESULT_OK);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any toolbar item, including the back arrow, returns resultCode, which is RESULT_OK only
        // after a change on this screen.
        this.setResult(resultCode);
        this.finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued loads and sync steps finish but rejects new tasks.
        this.executor.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen comes back, so edits made in other screens show up.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                loadInvoices(ClientInvoiceListTab.this,  listType);
                refreshHandler.sendEmptyMessage(0);
            }
        });
    }
}
