/*
 * Lists the signed-in user's invoices for the current company, read from SQLite on a single
 * background thread, grouped under month headers and handed to a main-looper handler that swaps
 * them into the adapter. The call order matters: onAttach stores the context, onCreate builds the
 * DAO and executor from it, and onCreateView starts the first load. Taps and long presses index
 * into the same item list the handler fills. The quick "paid" action writes a payment, the paid
 * state and a history entry locally first. It then uploads them on the executor and reloads the
 * list, so it never waits on the network on the UI thread.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoicepro.a.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapter.InvoiceDueListAdapter;
import app.callback.ResultCallback;
import app.invoice.SyncHelper;
import app.invoice.ui.DeleteNotificationClickListener;
import app.model.InvoiceListItem;
import app.util.AppUtils;
import cloud.CloudSync;
import estimate.ShareHistoryTask;
import model.InvoiceRecord;
import model.PaymentRecord;

/**
 * Tabs 1-3 of InvoiceFragment: the company's invoices that are paid (1), sent (2) or all (3),
 * newest first under month headers. A tap opens the invoice (phone: InvoiceDetailActivity, result
 * 801; tablet: the detail pane). A long press offers "paid" (while a balance is left) and delete.
 */
public class NotificationListFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreate, so the DAO, adapter and dialogs can all use it.
     */
    public Context context;
    /**
     * Stays null on phones or when the host is not a ResultCallback, which sends taps to the phone
     * path.
     */
    public ResultCallback tabCallback;
    public InvoiceDao dbHelper;
    /**
     * One thread, so loads and paid uploads run one at a time in the order they were queued.
     */
    public ExecutorService executor;
    public ListView listView;
    public LinearLayout noDataLayout;
    public InvoiceDueListAdapter adapter;
    /**
     * Holds header rows as well as invoice rows, so list positions in the click listeners index
     * straight into it.
     */
    public ArrayList<InvoiceListItem> items = new ArrayList<>();
    /** The tab this page shows: 1 paid, 2 sent, 3 all. */
    public int selectedList = 1;
    /** History entry written by the last paid or delete action, uploaded in the background. */
    public InvoiceRecord pendingRecord;

    /**
     * Runs on the main thread and receives the row list built in reloadNotifications as msg.obj.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // listView is nulled in onDestroyView; a load that finishes after the view is gone is
            // dropped here.
            if (listView == null) {
                return;
            }
            ArrayList<InvoiceListItem> rows = (ArrayList<InvoiceListItem>) msg.obj;
            // The list is replaced rather than appended to, so each load shows exactly the rows of
            // that query.
            items.clear();
            items.addAll(rows);
            // An empty result shows the no-data layout in place of the list.
            noDataLayout.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            listView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            adapter.replaceItems(items);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (MyApplication.isTablet && context instanceof ResultCallback) {
            tabCallback = (ResultCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the context from onAttach.
        dbHelper = new InvoiceDao(context);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_data_list, container, false);
        listView = view.findViewById(R.id.listView);
        noDataLayout = view.findViewById(R.id.no_data_ll);
        ((TextView) view.findViewById(R.id.notice_tv)).setVisibility(View.GONE);
        listView.setDividerHeight(0);
        adapter = new InvoiceDueListAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                InvoiceListItem item = items.get(position);
                // Header rows have itemType 0 and open nothing.
                if (item.itemType == 0) {
                    return;
                }
                // On a tablet the invoice opens in the detail pane, keyed by data_id.
                if (MyApplication.isTablet && tabCallback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("data_id", item.dataId);
                    tabCallback.showDetail(0, bundle);
                } else {
                    Intent intent = new Intent(context, InvoiceDetailActivity.class);
                    intent.putExtra("data_id", item.dataId);
                    // Result 801 comes back to onActivityResult, which reloads whatever the result
                    // code.
                    startActivityForResult(intent, 801);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                final InvoiceListItem item = items.get(position);
                // Returning true consumes the long press on a header without showing the dialog.
                if (item.itemType == 0) {
                    return true;
                }
                View dialogView = LayoutInflater.from(context).inflate(R.layout.invoice_item_paid_dialog, null);
                final Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(context).setView(dialogView).create();
                dialog.show();
                TextView paidView = dialogView.findViewById(R.id.paid_tv);
                // The paid option shows only while a balance is left; an invoice with balance 0
                // offers delete alone.
                paidView.setVisibility(item.balanceAmount > 0 ? View.VISIBLE : View.GONE);
                paidView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        markPaid(item);
                        dialog.dismiss();
                    }
                });
                dialogView.findViewById(R.id.delete_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletion waits for a second confirmation, and the listener gets the
                        // position into items.
                        new androidx.appcompat.app.AlertDialog.Builder(context)
                                .setMessage(R.string.delete_invoice_msg)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.delete, new DeleteNotificationClickListener(NotificationListFragment.this, position))
                                .create().show();
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });
        // The first load uses the tab stored by setTabPosition before the view was built.
        loadData(selectedList);
        return view;
    }

    /**
     * Only stores the tab and does not reload; the caller must call loadData to show it.
     */
    public final void setTabPosition(int position) {
        selectedList = position;
    }

    /** Reloads the list of tab position in the background. */
    public final void loadData(final int position) {
        // Before onCreate there is no executor, and the request is ignored.
        if (executor == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                reloadNotifications(position);
            }
        });
    }

    /** Reads the rows of tab list (1 paid, 2 sent, 3 all) and shows them; call off the UI thread. */
    public final void reloadNotifications(int list) {
        // Signed out (e.g. the start-up sync found the account gone): there is no list to read.
        String userId = MyApplication.userId;
        if (userId == null) return;
        String prefix = null;
        // Reads the invoice prefix from the numbering settings; prefix stays null when there are
        // no settings or they fail to parse.
        String settings = dbHelper.getNumberingInfo(userId);
        if (!TextUtils.isEmpty(settings)) {
            try {
                prefix = new JSONObject(settings).optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String companyId = MyApplication.companyId;
        // Without a company, only rows whose company_id is empty or null are listed.
        boolean noCompany = TextUtils.isEmpty(companyId);
        // Tab 1 keeps invoices with balance at or below zero, tab 2 keeps sent ones, and any other
        // value adds no filter, so 3 lists all.
        String filter = list == 1 ? " and Invoice.balance_amount <= 0" : list == 2 ? " and Invoice.in_hasSent = 1" : "";
        // Keeps data_type 0 rows that are not soft-deleted (deleteAt null or 0), newest date first
        // and oldest creation first within a date. The column order must match the indexes read
        // below.
        String sql = "select Invoice.data_id, Invoice.balance_amount, Invoice.total_amount, Invoice.data_date0, Invoice.data_date1, Invoice.in_number, Invoice.in_hasSent, Client.client_name, Invoice.remindDate, Invoice.data_client_id"
                + " from Invoice left outer join Client on Invoice.data_client_id = Client.data_id where Invoice.data_user_id = ?"
                + (noCompany ? " and (Invoice.company_id = '' or Invoice.company_id is null)" : " and Invoice.company_id = ?")
                + " and Invoice.data_type = 0 and (Invoice.data_deleteAt is null or Invoice.data_deleteAt = 0)" + filter
                + " order by Invoice.data_date0 desc, Invoice.data_createAt asc";
        // The argument order follows the placeholders: the company id is added only when the
        // company clause has one.
        String[] args = noCompany ? new String[]{userId} : new String[]{userId, companyId};
        ArrayList<InvoiceListItem> rows = new ArrayList<>();
        ArrayList<String> headers = new ArrayList<>();
        Cursor cursor = dbHelper.database.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            InvoiceListItem item = new InvoiceListItem();
            item.dataId = cursor.getString(0);
            item.balanceAmount = cursor.getDouble(1);
            item.totalAmount = cursor.getDouble(2);
            item.date = cursor.getLong(3);
            item.dueDate = cursor.getLong(4);
            item.number = cursor.getInt(5);
            item.hasSent = cursor.getInt(6);
            item.clientName = cursor.getString(7);
            item.remindDate = cursor.getLong(8);
            item.clientId = cursor.getString(9);
            // itemType 1 marks an invoice row, which taps and long presses act on.
            item.itemType = 1;
            item.prefix = prefix;
            // Rows come date-descending, so a month's invoices are contiguous and its header goes
            // in just before the first of them. For example, dates in March, March and February
            // give March header, invoice, invoice, February header, invoice.
            String header = AppUtils.formatMonthYear(item.date);
            if (!headers.contains(header)) {
                headers.add(header);
                InvoiceListItem headerItem = new InvoiceListItem();
                headerItem.header = header;
                headerItem.itemType = 0;
                rows.add(headerItem);
            }
            rows.add(item);
        }
        cursor.close();
        // Hands the rows to the main thread, because the adapter must not be touched from the
        // executor.
        handler.obtainMessage(0, rows).sendToTarget();
    }

    /**
     * Pays the invoice's balance in full: a payment row and history 3 are saved, then both and the
     * invoice go to the cloud in the background, and the list reloads.
     */
    public final void markPaid(InvoiceListItem item) {
        // The local writes run on the calling thread, here the dialog click, before any upload is
        // queued.
        final String invoiceId = item.dataId;
        final long now = System.currentTimeMillis();
        final String paymentId = UUID.randomUUID().toString();
        final PaymentRecord payment = new PaymentRecord();
        payment.fatherId = invoiceId;
        // The payment covers the whole balance: a balance of 40 on a total of 100 gives a payment
        // of 40.
        payment.amount = item.balanceAmount;
        payment.date = now;
        payment.createAt = now;
        payment.editAt = now;
        dbHelper.insertPayment(MyApplication.userId, paymentId, payment, 0);
        dbHelper.setInvoicePaid(invoiceId, now);
        // The field is replaced on every call.
        pendingRecord = new InvoiceRecord();
        pendingRecord.id = UUID.randomUUID().toString();
        // Type 3 is the history kind named in this method's comment.
        pendingRecord.type = 3;
        pendingRecord.fatherId = invoiceId;
        pendingRecord.payAmount = item.balanceAmount;
        pendingRecord.date = now;
        pendingRecord.createAt = now;
        dbHelper.insertHistory(pendingRecord, MyApplication.userId, 0);
        // The local copy keeps this call's entry for the upload, even if a later markPaid replaces
        // pendingRecord first.
        final InvoiceRecord history = pendingRecord;
        // Uploads the payment, then the invoice, then the history entry, with one network time for
        // all three. Each row is marked synced only after its own upload returns. An exception
        // skips the remaining steps.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                long syncTime = AppUtils.getNetworkTime();
                try {
                    CloudSync.saveRecord(paymentId, "6", SyncHelper.paymentToJson(payment), syncTime);
                    dbHelper.markPaymentSynced(paymentId, syncTime);
                    CloudSync.uploadInvoice(invoiceId, syncTime);
                    dbHelper.markInvoiceSynced(invoiceId, syncTime);
                    ShareHistoryTask.uploadHistory(dbHelper, history, history.id, syncTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placed outside the try, so the list refreshes even when an upload fails, and
                // after the writes because it runs on the same thread.
                reloadNotifications(selectedList);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whatever the result code.
        super.onActivityResult(requestCode, resultCode, data);
        // The invoice may have been edited, paid or deleted on the detail screen.
        loadData(selectedList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tells the handler that the view is gone.
        listView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // Queued loads and uploads still run, but no new ones are accepted.
            executor.shutdown();
        }
    }
}
