/*
 * Lists overdue, unpaid or unsent invoices, chosen by the "status" extra, grouped under month
 * header rows, with a running total in the toolbar subtitle. A one-thread executor runs loadItems,
 * which queries InvoiceDao and inserts header rows. loadItems then posts a runnable to
 * resultHandler that swaps the new rows into items and the adapter; the same task next sends
 * message 2 to refresh the adapter and the empty image. Tapping a row opens the detail screen with
 * request 801, and results OK or 883 trigger a reload. Messages 0 and 1 carry an amount in obj and
 * a row index in arg1; the handler subtracts the amount and removes or updates that row.
 */
package com.elnovel.invoice.ui.invoice;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import androidx.appcompat.app.ActionBar;
import app.adapter.InvoiceDueListAdapter;
import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import app.invoice.ui.ConfirmDeleteClickListener;
import app.invoice.ui.CreateInvoiceRecordClickListener;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import app.model.InvoiceListItem;
import model.InvoiceRecord;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvoiceListActivity extends BaseActivity {

    /**
     * Status codes: 0 overdue, 1 unpaid, 2 unsent, matching the titles chosen in onCreate and the
     * queries in loadItems.
     */
    public static final int STATUS_OVERDUE = 0;
    public InvoiceDueListAdapter adapter;
    /**
     * Month labels that already have a header row; cleared at the start of every load, so reloads
     * rebuild headers from scratch.
     */
    public ArrayList<String> dateHeaders;
    public ActionBar toolbar;
    public ExecutorService executor;
    public InvoiceDao dataSource;
    /**
     * Header rows (itemType 0) and invoice rows in display order; list positions from click
     * listeners and message arg1 index into this list.
     */
    public ArrayList<InvoiceListItem> items;
    public InvoiceRecord selectedItem;
    public ImageView emptyView;
    public ListView listView;
    public int status = 0;
    /**
     * Calendar time with hour, minute, second and millisecond zeroed, passed as the cutoff to
     * getOverdueInvoices.
     */
    public long startTime;
    /**
     * Starts from the "total_balance" extra and is reduced by the amount in each message 0 or 1,
     * so the subtitle tracks rows paid or deleted here.
     */
    public double totalBalance = 0.0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_invoice_status_data);
        toolbar = getSupportActionBar();
        executor = Executors.newFixedThreadPool(1);
        dataSource = new InvoiceDao(this);
        dateHeaders = new ArrayList<>();
        items = new ArrayList<>();
        Intent intent = getIntent();
        if(intent != null) {
            // A missing extra falls back to the overdue list.
            status = intent.getIntExtra("status",STATUS_OVERDUE);
            totalBalance = intent.getDoubleExtra("total_balance",0.00);
        }
        // Calendar fields 11-14 (hour of day, minute, second, millisecond) set to 0
        startTime = CommonUtils.setCalendarTime(CommonUtils.createCalendar(11, 0, 12, 0), 13, 0, 14, 0);
        // An unknown status keeps the default title, and loadItems then yields an empty list.
        switch (status) {
            case STATUS_OVERDUE:
                toolbar.setTitle(getResources().getString(R.string.overdue_invoices));
                break;
            case 1:
                toolbar.setTitle(getResources().getString(R.string.unpaid_invoices));
                break;
            case 2:
                toolbar.setTitle(getResources().getString(R.string.unsent_invoices));
                break;
        }
        emptyView = findViewById(R.id.no_data_iv);
        listView = findViewById(R.id.listView);
        listView.setDividerHeight(0);
        toolbar.setSubtitle(getResources().getString(R.string.total)+": "+ MyApplication.currencySymbol+ AppUtils.formatDecimal(totalBalance));
        adapter = new InvoiceDueListAdapter(this);
        // items is still empty at this point, so the adapter starts empty and is filled when
        // loadItems posts its results.
        if (this.items != null) {
            adapter.replaceItems(this.items);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are not clickable; only invoice rows open the detail screen.
                InvoiceListItem item = items.get(position);
                if (item.itemType == 0) {
                    return;
                }
                String invoiceId = item.dataId;
                Intent intent = new Intent(InvoiceListActivity.this, InvoiceDetailActivity.class);
                intent.putExtra("data_id", invoiceId);
                // Request code 801 is matched in onActivityResult to decide whether to reload.
                startActivityForResult(intent, 801);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true on a header consumes the long press without opening the dialog.
                if(items.get(position).itemType == 0) return true;
                InvoiceListActivity activity = InvoiceListActivity.this;
                InvoiceListItem invoice = activity.items.get(position);
                double memBalance = invoice.balanceAmount;
                LayoutInflater factory = LayoutInflater.from(activity);
                final View contentView = factory.inflate(R.layout.invoice_item_paid_dialog, null);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setView(contentView);
                final Dialog dialog = builder.create();

                dialog.show();
                TextView markTv = (TextView) contentView.findViewById(R.id.paid_tv);
                TextView deleteTv = (TextView) contentView.findViewById(R.id.delete_tv);
                // The mark-as-paid option is hidden when nothing is owed (balance zero or below).
                if (invoice.balanceAmount <= 0.00) {
                    markTv.setVisibility(View.GONE);
                } else {
                    markTv.setVisibility(View.VISIBLE);
                }

                // Both listeners receive the row position, which later arrives in resultHandler as
                // msg.arg1 to locate the row.
                CreateInvoiceRecordClickListener markListener = new CreateInvoiceRecordClickListener(activity,
                        invoice, memBalance, position, dialog);
                markTv.setOnClickListener(markListener);

                ConfirmDeleteClickListener deleteListener = new ConfirmDeleteClickListener(activity, position, dialog);
                deleteTv.setOnClickListener(deleteListener);

                return true;
            }
        });

        executor.execute(new Runnable() {
            @Override
            public void run() {
                InvoiceListActivity.loadItems(InvoiceListActivity.this);
                // The runnable posted inside loadItems is queued before this message on the same
                // handler, so the rows are swapped in before message 2 updates the empty image.
                InvoiceListActivity.this.resultHandler.sendEmptyMessage(2);
            }
        });
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Result 300 is set before finishing; super is still called, so default back handling also
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            setResult(300);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        setResult(300);
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the executor; a reload queued from onActivityResult after this point would be
        // rejected.
        executor.shutdown();
    }

    /**
     * Runs on the executor thread. It builds a fresh list and changes activity.items only through
     * the runnable posted to resultHandler, so the list the adapter reads is changed on the UI
     * looper.
     */
    public static void loadItems(InvoiceListActivity activity) {
        activity.dateHeaders.clear();
        ArrayList<InvoiceListItem> items = new ArrayList<>();
        switch (activity.status) {
            case STATUS_OVERDUE:
                items = activity.dataSource.getOverdueInvoices(MyApplication.userId,activity.startTime, MyApplication.companyId);
                break;
            case 1:
                items = activity.dataSource.getUnpaidInvoices(MyApplication.userId, MyApplication.companyId);
                break;
            case 2:
                items = activity.dataSource.getUnsentInvoices(MyApplication.userId,MyApplication.companyId);
                break;
        }
        ArrayList<InvoiceListItem> fitems = new ArrayList<>();
        for (InvoiceListItem invoice : items) {
            Log.e("unsent data","b:"+invoice.balanceAmount+" T:"+invoice.totalAmount+"  "+invoice.clientName+"     "+invoice.dataId);
            // For example, rows dated March, March, April produce: March header, row, row, April
            // header, row.
            String month = AppUtils.formatMonthYear(invoice.date);
            // a header row (type 0) precedes the first invoice of each month
            if (!activity.dateHeaders.contains(month)) {
                activity.dateHeaders.add(month);
                InvoiceListItem fitem = new InvoiceListItem();
                fitem.itemType = 0;
                fitem.header = month;
                fitems.add(fitem);
            }
            fitems.add(invoice);
        }
        // The copy handed to the UI runnable is separate from the worker's local list.
        final ArrayList<InvoiceListItem> loaded = (ArrayList<InvoiceListItem>) fitems.clone();
        final InvoiceListActivity target = activity;
        activity.resultHandler.post(new Runnable() {
            @Override
            public void run() {
                target.items.clear();
                target.items.addAll(loaded);
                target.adapter.replaceItems(target.items);
                target.adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 801:
                // Both RESULT_OK and 883 mean the detail screen changed data; any other result
                // keeps the current list.
                if(resultCode == RESULT_OK || resultCode == 883) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            InvoiceListActivity.loadItems(InvoiceListActivity.this);
                            InvoiceListActivity.this.resultHandler.sendEmptyMessage(2);
                        }
                    });
                }
                break;
        }
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread constructing the
     * activity, so posts and messages from the worker run there.
     */
    public ResultHandler resultHandler = new ResultHandler();

    public class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 carries an amount in obj (Double) to subtract from the total and a row
            // index in arg1.
            if (msg.what == 0) {
                double total_balance = (Double)msg.obj;
                totalBalance -= total_balance;
                toolbar.setSubtitle(getResources().getString(R.string.total)+": "+MyApplication.currencySymbol+AppUtils.formatDecimal(totalBalance));
                // Overdue and unpaid lists drop the row; the unsent list keeps it and only zeroes
                // its balance.
                if(status == STATUS_OVERDUE || status == 1) {
                    // Every invoice row follows a header or another invoice, so arg1 is at least 1
                    // and arg1 - 1 is its predecessor.
                    InvoiceListItem item = items.get(msg.arg1 - 1);
                    if (item.itemType == 0) {
                        // When the preceding header has no other row under it, both are removed.
                        // With [H, A] and arg1 1, A is last, so both go; with [H, A, H2, B], A's
                        // next row is H2, so H and A go; with [H, A, B] only A is removed.
                        if (msg.arg1 == items.size() - 1) {
                            // Removing by index first and then by object keeps the header's
                            // position valid for the second removal.
                            items.remove(msg.arg1);
                            items.remove(item);
                        } else {
                            InvoiceListItem item1 = items.get(msg.arg1 + 1);
                            if (item1.itemType == 0) {
                                items.remove(msg.arg1);
                                items.remove(item);
                            } else {
                                items.remove(msg.arg1);
                            }
                        }
                    } else {
                        items.remove(msg.arg1);
                    }
                    adapter.replaceItems(items);
                    adapter.notifyDataSetChanged();
                } else {
                    // The unsent list shows the row as settled but keeps it in place.
                    InvoiceListItem item = items.get(msg.arg1);
                    item.balanceAmount = 0.00;
                    items.set(msg.arg1,item);
                    adapter.replaceItems(items);
                    adapter.notifyDataSetChanged();
                }
            } else if (msg.what == 1) {
                double total_balance = (Double)msg.obj;
                totalBalance -= total_balance;
                toolbar.setSubtitle(getResources().getString(R.string.total)+": "+MyApplication.currencySymbol+AppUtils.formatDecimal(totalBalance));
                InvoiceListItem item = items.get(msg.arg1 - 1);
                if (item.itemType == 0) {
                    if (msg.arg1 == items.size() - 1) {
                        items.remove(msg.arg1);
                        items.remove(item);
                    } else {
                        InvoiceListItem item1 = items.get(msg.arg1 + 1);
                        if (item1.itemType == 0) {
                            items.remove(msg.arg1);
                            items.remove(item);
                        } else {
                            items.remove(msg.arg1);
                        }
                    }
                } else {
                    items.remove(msg.arg1);
                }
                adapter.replaceItems(items);
                adapter.notifyDataSetChanged();
            } else {
                adapter.replaceItems(items);
                adapter.notifyDataSetChanged();
            }
            // Runs after every message, so the empty image follows each load and removal.
            if (InvoiceListActivity.this.items.size() > 0) {
                InvoiceListActivity.this.emptyView.setVisibility(View.GONE);
            } else {
                InvoiceListActivity.this.emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
