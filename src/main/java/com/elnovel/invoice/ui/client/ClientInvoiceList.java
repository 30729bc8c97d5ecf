/*
 * Lists one client's invoices grouped under month headers and lets the user open an invoice, mark
 * it paid or delete it. The list kind comes from the "type" extra: 0 unpaid, 1 overdue, 2 all.
 * loadInvoices runs on a single-thread executor and builds header and invoice rows from a DAO
 * cursor. It posts the swap of the rows list to RefreshHandler, and the caller then sends message
 * 0, which shows the rows in the adapter. Marking an invoice paid writes a payment, the paid state
 * and a history entry locally, then reloads, then pushes them to cloud storage. The resultCode
 * field becomes RESULT_OK once anything changes and is returned when the toolbar item closes the
 * screen.
 */
package com.elnovel.invoice.ui.client;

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

import androidx.appcompat.app.AlertDialog;
import app.invoice.InvoiceDao;

import app.adapter.InvoiceDueListAdapter;
import base.BaseActivity;
import app.invoice.SyncHelper;
import app.invoice.draw.CommonUtils;
import app.model.InvoiceListItem;
import model.InvoiceRecord;
import model.PaymentRecord;
import cloud.CloudSync;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ClientInvoiceList extends BaseActivity {

    /**
     * Present for parity with the other list screens; nothing in this class reads it.
     */
    public static final int DEFAULT_VALUE = 0;

    public InvoiceDao dbHelper;
    public ExecutorService executor;

    /**
     * Selects the query in loadInvoices: 0 unpaid, 1 overdue, 2 all. Any other value makes
     * loadInvoices leave the rows unchanged.
     */
    public int listType = 0;
    public ListView listView;
    public LinearLayout noDataLayout;
    public InvoiceRecord invoiceRecord;
    public InvoiceDueListAdapter adapter;

    /**
     * Starts as RESULT_CANCELED and is raised to RESULT_OK by a payment, a delete confirmation
     * prompt, or a changed invoice coming back from detail. onOptionsItemSelected returns it to
     * the caller.
     */
    public int resultCode = Activity.RESULT_CANCELED;

    public String clientId;
    public String clientName;

    /**
     * Used only by loadInvoices to add each month header once; it is cleared at the start of every
     * load.
     */
    public ArrayList<String> sectionHeaders;
    /**
     * Replaced only on RefreshHandler's thread, inside the runnable posted by loadInvoices, so the
     * click handlers and the adapter never see a list being filled.
     */
    public ArrayList<InvoiceListItem> rows;

    public RefreshHandler refreshHandler = new RefreshHandler();
    /**
     * Bound to the looper of the thread that constructs the activity, so handleMessage and the
     * rows-swap runnable share one queue and run in the order they were posted.
     */
    class RefreshHandler extends Handler {
        public RefreshHandler() {
            super(Looper.myLooper());
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("refresh ui data", ">>>>>>>>>>>>>>>>>>>>>" + rows.size());
            // The empty layout shows when no invoice matched; once any invoice exists there is
            // also at least one header row.
            if (rows.size() <= 0) {
                noDataLayout.setVisibility(View.VISIBLE);
            } else {
                noDataLayout.setVisibility(View.GONE);
            }

            adapter.replaceItems(rows);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Intent intent = getIntent();
        listType = intent.getIntExtra("type", 0);
        clientId = intent.getStringExtra("client_id");
        clientName = intent.getStringExtra("client_name");

        ActionBar actionBar = getSupportActionBar();
        if (listType == 0) {
            actionBar.setTitle(R.string.outstanding_invoices);
        } else if (listType == 1) {
            actionBar.setTitle(R.string.overdue_invoices);
        } else {
            actionBar.setTitle(R.string.all_invoices);
        }

        dbHelper = new InvoiceDao(this);

        rows = new ArrayList<>();
        sectionHeaders = new ArrayList<>();
        AZSearchView azSearchView = findViewById(R.id.azView);
        // This screen reuses a list layout that has an index bar, but invoices are grouped by
        // month, so the bar is hidden.
        azSearchView.setVisibility(View.GONE);
        ImageView noInvoiceImg = findViewById(R.id.no_data_iv);
        noInvoiceImg.setImageResource(R.mipmap.no_invoice);
        listView = findViewById(R.id.listView);
        noDataLayout = findViewById(R.id.no_data_ll);
        TextView noInvoiceTxt = findViewById(R.id.no_data_tv);
        noInvoiceTxt.setText(getResources().getString(R.string.no_data));

        adapter = new InvoiceDueListAdapter(this);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InvoiceListItem item = rows.get(position);
                // Header rows (itemType 0) ignore taps; invoice rows open the detail screen with
                // request 801.
                if (item.itemType == 0) {
                    return;
                }

                final String invoiceId = item.dataId;

                Intent intent = new Intent();
                intent.putExtra("data_id", invoiceId);
                intent.putExtra("from_client", true);
                intent.setClass(ClientInvoiceList.this, InvoiceDetailActivity.class);
                startActivityForResult(intent, 801);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final InvoiceListItem item = rows.get(position);
                if (item.itemType == 0) {
                    // Returning false on a header lets the long press pass through unhandled,
                    // unlike invoice rows, which return true.
                    return false;
                }

                View dialogView = LayoutInflater.from(ClientInvoiceList.this).inflate(R.layout.invoice_item_paid_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(ClientInvoiceList.this);
                builder.setView(dialogView);
                final Dialog dialog = builder.create();
                dialog.show();

                TextView paidView = (TextView) dialogView.findViewById(R.id.paid_tv);
                TextView deleteBtn = (TextView) dialogView.findViewById(R.id.delete_tv);
                paidView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The whole paid flow runs on the executor, so it is queued behind any
                        // pending reload and ahead of later ones.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                String invoiceId = item.dataId;
                                // The payment equals the row's current balance, so it settles the
                                // whole remaining amount. For example a 120.00 invoice with 45.00
                                // already paid gets a payment of 75.00.
                                double amount = item.balanceAmount;
                                long paidAt = System.currentTimeMillis();

                                final String paymentId = UUID.randomUUID().toString();
                                PaymentRecord record = new PaymentRecord();
                                record.date = paidAt;
                                record.fatherId = invoiceId;
                                record.amount = amount;
                                record.createAt = paidAt;
                                record.editAt = paidAt;
                                // syncAt 0 is kept when the cloud save below fails; only a
                                // successful save is followed by markPaymentSynced with the local
                                // time.
                                record.syncAt = 0;

                                dbHelper.insertPayment(MyApplication.userId, paymentId, record, 0);

                                try {
                                    String dataJson = SyncHelper.paymentToJson(record);
                                    InvoiceTable invoiceTable = new InvoiceTable();
                                    invoiceTable.setDataID(paymentId);
                                    invoiceTable.setDataType("6");
                                    invoiceTable.setContentInfo(dataJson);
                                    invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(paidAt));
                                    invoiceTable.setUserID(MyApplication.userId);
                                    // Payments are saved with data type "6"; the history entry
                                    // below uses "4".
                                    CloudSync.saveTable(invoiceTable);

                                    dbHelper.markPaymentSynced(paymentId, paidAt);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Runs after the payment block whether or not its cloud save
                                // succeeded.
                                dbHelper.setInvoicePaid(invoiceId, paidAt);

                                final String historyId = UUID.randomUUID().toString();
                                InvoiceRecord historyRecord = new InvoiceRecord();
                                historyRecord.date = paidAt;
                                // Type 3 is the history kind written for this paid action,
                                // carrying the same amount as the payment.
                                historyRecord.type = 3;
                                historyRecord.id = historyId;
                                historyRecord.fatherId = invoiceId;
                                historyRecord.payAmount = amount;
                                historyRecord.createAt = paidAt;

                                dbHelper.insertHistory(historyRecord, MyApplication.userId, 0);

                                // Written on the executor thread and read by onOptionsItemSelected
                                // on the UI thread.
                                resultCode = RESULT_OK;

                                // Reloading before the cloud steps lets the list update without
                                // waiting for the network calls that follow.
                                loadInvoices(ClientInvoiceList.this, listType);

                                // Queued after the runnable that loadInvoices posted, so
                                // handleMessage already sees the new rows.
                                refreshHandler.sendEmptyMessage(0);

                                // The steps here run in order. An exception in any of them skips
                                // the rest, including the history upload and its markHistorySynced sync mark.
                                try {
                                    // The cloud upload and the sync marks use network time, while
                                    // the local rows above were stamped with device time.
                                    long syncAtCloud = AppUtils.getNetworkTime();
                                    CloudSync.uploadInvoice(invoiceId, syncAtCloud);
                                    dbHelper.markInvoiceSynced(invoiceId, syncAtCloud);

                                    String dataJson = SyncHelper.historyToJson(historyRecord);
                                    InvoiceTable invoiceTable = new InvoiceTable();
                                    invoiceTable.setUserID(MyApplication.userId);
                                    invoiceTable.setDataType("4");
                                    invoiceTable.setDataID(historyId);
                                    invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(syncAtCloud));
                                    invoiceTable.setContentInfo(dataJson);
                                    CloudSync.saveTable(invoiceTable);
                                    dbHelper.markHistorySynced(historyId, syncAtCloud);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialog.dismiss();
                    }
                });
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ClientInvoiceList.this);
                        deleteBuilder.setMessage(R.string.delete_invoice_msg);
                        deleteBuilder.setNegativeButton(R.string.cancel, null);
                        // The confirmation dialog hands this activity and the row position to
                        // ClientInvoiceDeleteListener, which performs the delete only if the user
                        // confirms.
                        deleteBuilder.setPositiveButton(R.string.delete, new ClientInvoiceDeleteListener(ClientInvoiceList.this, position));
                        deleteBuilder.create().show();

                        // Set as soon as the confirmation prompt opens, before the user has
                        // confirmed the delete.
                        resultCode = RESULT_OK;
                        dialog.dismiss();
                    }
                });

                return true;
            }
        });

        // Created after the listeners but before onResume, which also submits a load; the first
        // screen opening therefore queues two loads, one after the other.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadInvoices(ClientInvoiceList.this, listType);
                refreshHandler.sendEmptyMessage(0);
            }
        });
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads only when detail returns RESULT_OK or 883; any other result leaves the list and
        // resultCode untouched.
        if (requestCode == 801 && (resultCode == RESULT_OK || resultCode == 883)) {
            this.resultCode = RESULT_OK;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    loadInvoices(ClientInvoiceList.this, listType);
                    refreshHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadInvoices(ClientInvoiceList.this, listType);
                refreshHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * Must run off the UI thread because it queries the database. Its only UI-facing effect is the
     * runnable posted to refreshHandler, which the caller follows with message 0.
     */
    public static void loadInvoices(ClientInvoiceList context, int listType) {
        ArrayList<InvoiceListItem> tempRows = new ArrayList<>();

        String prefix = null;
        // The numbering settings are stored as JSON. When they are empty or fail to parse, prefix
        // stays null on every row.
        String setJson = context.dbHelper.getNumberingInfo(MyApplication.userId);
        if (!TextUtils.isEmpty(setJson)) {
            try {
                JSONObject setObj = new JSONObject(setJson);
                prefix = setObj.optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cleared on the executor thread; only this method reads or writes the list, and each load
        // runs on the single executor thread.
        context.sectionHeaders.clear();

        Cursor cursor = null;
        if (listType == 0) {
            cursor = context.dbHelper.queryClientUnpaidInvoices(context.clientId);

        } else if (listType == 1) {
            java.util.Calendar today = CommonUtils.createCalendar(11, 0, 12, 0);
            // endDate is the cutoff passed to the overdue query; it is built from today's calendar
            // by CommonUtils.
            long endDate = CommonUtils.setCalendarTime(today, 13, 0, 14, 0);
            cursor = context.dbHelper.queryClientOverdueInvoices(context.clientId, endDate);

        } else if (listType == 2) {
            cursor = context.dbHelper.queryClientInvoices(context.clientId);
        }

        // A null cursor, for a list type other than 0 to 2, skips both the row build and the post,
        // so the old rows stay on screen.
        if (cursor != null) {
            Log.e("get Client data", cursor.getCount() + "   ");
            while (cursor.moveToNext()) {
                String invoiceId = cursor.getString(cursor.getColumnIndex("data_id"));
                long date = cursor.getLong(cursor.getColumnIndex("data_date0"));
                long dueDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
                double amount = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
                double totalAmount = cursor.getDouble(cursor.getColumnIndex("total_amount"));
                int hasSent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
                int number = cursor.getInt(cursor.getColumnIndex("in_number"));
                String numberID = cursor.getString(cursor.getColumnIndex("in_number_id"));
                long reminderDate = cursor.getLong(cursor.getColumnIndex("remindDate"));

                String monthHeader = AppUtils.formatMonthYear(date);
                // A month header is added only the first time its formatted month is seen. Rows
                // fall under the right header only as far as the query returns them grouped by
                // month.
                if (!context.sectionHeaders.contains(monthHeader)) {
                    context.sectionHeaders.add(monthHeader);
                    InvoiceListItem headerItem = new InvoiceListItem();
                    headerItem.itemType = 0;
                    headerItem.header = monthHeader;

                    tempRows.add(headerItem);
                }
                InvoiceListItem item = new InvoiceListItem();
                item.itemType = 1;
                item.dataId = invoiceId;
                // Every row gets the client name from the launching intent rather than from the
                // cursor.
                item.clientName = context.clientName;
                item.number = number;
                item.date = date;
                item.dueDate = dueDate;
                item.balanceAmount = amount;
                item.totalAmount = totalAmount;
                item.hasSent = hasSent;
                item.prefix = prefix;
                item.remindDate = reminderDate;

                tempRows.add(item);
            }
            cursor.close();
            // The new rows are copied into a final local so the posted runnable can swap them in
            // on the handler's thread.
            final ClientInvoiceList target = context;
            final ArrayList<InvoiceListItem> newRows = tempRows;
            context.refreshHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.rows.clear();
                    target.rows.addAll(newRows);
                }
            });
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always reports RESULT_OK, whatever resultCode holds, so the caller reloads
        // after any back press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any toolbar item, including the home arrow, closes the screen and returns the
        // accumulated resultCode.
        setResult(resultCode);
        finish();
        return super.onOptionsItemSelected(item);
    }
}
