/*
 * Shows invoices of one status, chosen by the status argument, as a list grouped under month-year
 * header rows, with a running total in the toolbar subtitle. Loading runs on a single-thread
 * executor: loadInvoices queries the DAO, builds rows with headers and posts the swap of listItems
 * to the handler's thread, after which message 2 refreshes the adapter. Messages 0 and 1 carry a
 * row position and an amount; PaidItemClickListener sends 1 after a delete, and messageHandler
 * removes or updates that row and lowers totalBalance. The host activity must implement
 * ResultCallback and extend BaseActivity.
 */
package app.invoice.actions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapter.InvoiceDueListAdapter;
import base.BaseActivity;
import app.callback.ResultCallback;
import app.invoice.draw.CommonUtils;
import app.list.NoClickFragment;
import app.model.InvoiceListItem;
import model.InvoiceRecord;
import app.util.AppUtils;

// Invoice List
public final class InvoiceListFragment extends NoClickFragment {
    /**
     * Status used when the arguments carry none; 0 selects the getOverdueInvoices query.
     */
    public final static int defaultStatus = 0;
    public Context context;
    public FragmentActivity activity;
    public ListView listView;
    public ImageView emptyView;
    public app.invoice.InvoiceDao invoiceDb;
    public InvoiceDueListAdapter adapter;
    public ArrayList<String> dateHeaders;
    /**
     * Rows given to the adapter. Header rows have itemType 0 and all others are invoices; list
     * view positions are used directly as indexes into this list.
     */
    public ArrayList<InvoiceListItem> listItems;
    public ResultCallback callback;
    public FloatingActionButton addButton;
    public Toolbar toolbar;
    /**
     * Read from the total_balance argument and lowered by the amount carried in each message 0 or
     * 1.
     */
    public double totalBalance = 0.0;
    /**
     * Chooses the query in loadInvoices and the toolbar title. It also decides how message 0
     * updates a row: for 0 and 1 the row is removed, for other values its balance is set to zero.
     */
    public int status = defaultStatus;  // Invoice Status
    /**
     * Passed only to the status 0 query; onCreate builds it from a calendar with hour, minute,
     * second and millisecond set to zero.
     */
    public long cutoffTime;
    /**
     * Single thread, so list loads and the delete uploads queued by PaidItemClickListener run one
     * at a time, in the order they were submitted.
     */
    public ExecutorService executor;
    /**
     * Set by PaidItemClickListener to the history record it creates, or to null when the deleted
     * invoice has no linked estimate.
     */
    public InvoiceRecord pendingSync;  // Cloud synchronization to be processed

    // Process results, refresh listings
    public Handler messageHandler = new Handler(Looper.myLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            int index = msg.arg1;

            if (what == 0) {
                double paid = (Double) msg.obj;
                InvoiceListFragment.this.totalBalance -= paid;
                // Formatted with formatDecimal, as in the deletion branch.
                InvoiceListFragment.this.toolbar.setSubtitle(InvoiceListFragment.this.getResources().getString(R.string.total) + ": " + MyApplication.currencySymbol + AppUtils.formatDecimal(InvoiceListFragment.this.totalBalance));

                // In status 0 and 1 lists a paid invoice leaves the list. For other statuses the
                // row stays, with its balance set to zero.
                if (InvoiceListFragment.this.status == 0 || InvoiceListFragment.this.status == 1) {
                    // Find out if the previous record is a title row
                    InvoiceListItem preItem = InvoiceListFragment.this.listItems.get(index - 1);
                    // Whether it is the only one under this title
                    if (preItem.itemType == 0) {
                        // Whether the last item is
                        if (index == InvoiceListFragment.this.listItems.size() - 1) {
                            // Delete this item and the previous title
                            InvoiceListFragment.this.listItems.remove(index);
                            // A header is removed together with its row only when no invoices
                            // would be left under it. Example: in [H Jan, A, H Feb, B], deleting B
                            // (index 3, the last row) removes B and then H Feb, leaving [H Jan,
                            // A]. Because the row is removed by index first, the header's index
                            // does not change.
                            InvoiceListFragment.this.listItems.remove(preItem);
                        } else {
                            // Check if the next item is a title. If it is, delete this title and item
                            InvoiceListItem nextItem = InvoiceListFragment.this.listItems.get(index + 1);

                            // Example: deleting A at index 1 in [H Jan, A, H Feb, B] finds H Feb
                            // next, so A and H Jan are removed, leaving [H Feb, B].
                            if (nextItem.itemType == 0) {
                                InvoiceListFragment.this.listItems.remove(index);
                                InvoiceListFragment.this.listItems.remove(preItem);
                            } else {
                                InvoiceListFragment.this.listItems.remove(index);
                            }
                        }
                    } else {
                        InvoiceListFragment.this.listItems.remove(index);
                    }

                    InvoiceListFragment.this.adapter.replaceItems(InvoiceListFragment.this.listItems);
                    InvoiceListFragment.this.adapter.notifyDataSetChanged();
                } else {
                    // Clear the balance and refresh
                    InvoiceListItem listItem = InvoiceListFragment.this.listItems.get(index);

                    listItem.balanceAmount = 0;
                    // set puts the same object back, and the list is handed to the adapter again
                    // so that the cleared balance is redrawn.
                    InvoiceListFragment.this.listItems.set(index, listItem);
                    InvoiceListFragment.this.adapter.replaceItems(InvoiceListFragment.this.listItems);
                    InvoiceListFragment.this.adapter.notifyDataSetChanged();
                }
            } else if (what == 1) {
                // Remove the deleted invoice
                double paid = (Double) msg.obj;
                InvoiceListFragment.this.totalBalance -= paid;
                InvoiceListFragment.this.toolbar.setSubtitle(InvoiceListFragment.this.getResources().getString(R.string.total) + ": " + MyApplication.currencySymbol + AppUtils.formatDecimal(InvoiceListFragment.this.totalBalance));

                // index - 1 assumes arg1 points at an invoice row. loadInvoices always puts a
                // header first, so every invoice row is at position 1 or later.
                InvoiceListItem item = InvoiceListFragment.this.listItems.get(index - 1);

                // Whether it is the only one under this title
                if (item.itemType == 0) {
                    // Whether the last item is
                    if (index == InvoiceListFragment.this.listItems.size() - 1) {
                        // Delete this item and the previous title
                        InvoiceListFragment.this.listItems.remove(index);
                        InvoiceListFragment.this.listItems.remove(item);
                    } else {
                        // Check if the next item is a title. If yes, delete this title and item
                        InvoiceListItem nextItem = InvoiceListFragment.this.listItems.get(index + 1);

                        if (nextItem.itemType == 0) {
                            InvoiceListFragment.this.listItems.remove(index);
                            InvoiceListFragment.this.listItems.remove(item);
                        } else {
                            InvoiceListFragment.this.listItems.remove(index);
                        }
                    }
                } else {
                    InvoiceListFragment.this.listItems.remove(index);
                }

                InvoiceListFragment.this.adapter.replaceItems(InvoiceListFragment.this.listItems);
                InvoiceListFragment.this.adapter.notifyDataSetChanged();
            } else {
                // Refresh invoice listing
                InvoiceListFragment.this.adapter.replaceItems(InvoiceListFragment.this.listItems);
                InvoiceListFragment.this.adapter.notifyDataSetChanged();
            }

            if (InvoiceListFragment.this.listItems.size() > 0) {
                InvoiceListFragment.this.emptyView.setVisibility(View.GONE);
            } else {
                InvoiceListFragment.this.emptyView.setVisibility(View.VISIBLE);
            }
        }
    };

    // Loading invoice list
    public static void loadInvoices(final InvoiceListFragment mInstance) {
        // Runs on the executor thread. The DAO queries and header tracking happen here, while
        // listItems itself is only swapped on the handler's thread.
        mInstance.dateHeaders.clear();

        ArrayList<InvoiceListItem> data = new ArrayList<>();

        // A status other than 0, 1 or 2 leaves data empty, so the list shows no rows.
        switch (mInstance.status) {
            case 0:
                data = mInstance.invoiceDb.getOverdueInvoices(MyApplication.userId, mInstance.cutoffTime, MyApplication.companyId);
                break;
            case 1:
                data = mInstance.invoiceDb.getUnpaidInvoices(MyApplication.userId, MyApplication.companyId);
                break;
            case 2:
                data = mInstance.invoiceDb.getUnsentInvoices(MyApplication.userId, MyApplication.companyId);
                break;
        }

        ArrayList<InvoiceListItem> listItems = new ArrayList<>();

        for (InvoiceListItem report : data) {
            String heading = AppUtils.formatMonthYear(report.date);

            // A heading is added only once per load, before its first invoice, so rows are grouped
            // correctly only if the query returns each month's invoices together. Example: dates
            // in March, March and February give [H March, inv, inv, H February, inv].
            if (!mInstance.dateHeaders.contains(heading)) {
                mInstance.dateHeaders.add(heading);

                InvoiceListItem item = new InvoiceListItem();
                item.itemType = 0;
                item.header = heading;

                listItems.add(item);
            }

            listItems.add(report);
        }

        final ArrayList<InvoiceListItem> loaded = listItems;
        // The swap is posted rather than done here so that listItems changes only on the handler's
        // thread. Callers send message 2 right after, and it is queued behind this runnable, so
        // the redraw sees the new rows.
        mInstance.messageHandler.post(new Runnable() {
            @Override
            public final void run() {
                mInstance.listItems.clear();
                // A shallow copy into the existing list object, so the list that is already held
                // keeps pointing at the current rows.
                mInstance.listItems.addAll((ArrayList<InvoiceListItem>) loaded.clone());
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result callback
        if (resultCode == Activity.RESULT_OK || resultCode == 883) {
            // update data
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // Any request code qualifies: only a result code of RESULT_OK or 883 starts
                    // the reload, which runs on the executor and is followed by a refresh message.
                    InvoiceListFragment.loadInvoices(InvoiceListFragment.this);
                    InvoiceListFragment.this.messageHandler.sendEmptyMessage(2);
                }
            });
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Throws ClassCastException if the host activity does not implement ResultCallback.
        this.callback = (ResultCallback) context;
        this.activity = getActivity();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // Invoice Total
            this.totalBalance = bundle.getDouble("total_balance");
            this.status = bundle.getInt("status");
        }

        this.executor = Executors.newSingleThreadExecutor();

        this.invoiceDb = new app.invoice.InvoiceDao(this.context);
        this.dateHeaders = new ArrayList<>();
        this.listItems = new ArrayList<>();

        Calendar cutoff = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
        this.cutoffTime = CommonUtils.setCalendarTime(cutoff, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the search action when the host's menu contains it; if the item is absent, nothing
        // changes.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null) {
            searchItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invoice_list, container, false);

        this.toolbar = view.findViewById(R.id.toolbar);
        // The cast below requires the context to be a BaseActivity.
        setHasOptionsMenu(true);
        ((BaseActivity) this.context).setSupportActionBar(this.toolbar);
        // Menu title, content
        switch (this.status) {
            case 0:
                this.toolbar.setTitle(this.context.getResources().getString(R.string.overdue_invoices));
                break;
            case 1:
                this.toolbar.setTitle(this.context.getResources().getString(R.string.unpaid_invoices));
                break;
            case 2:
                this.toolbar.setTitle(this.context.getResources().getString(R.string.unsent_invoices));
                break;
        }
        this.toolbar.setSubtitle(this.context.getResources().getString(R.string.total) + ": " + MyApplication.currencySymbol + this.totalBalance);

        this.listView = view.findViewById(R.id.listView);
        this.emptyView = view.findViewById(R.id.no_data_iv);
        this.addButton = view.findViewById(R.id.floatBtn);
        this.adapter = new InvoiceDueListAdapter(this.context);
        this.listView.setAdapter(this.adapter);
        this.listView.setDividerHeight(0);

        // Click to view details of
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows ignore clicks. For an invoice row, the host's showDetail receives
                // type 0 and the row's dataId under data_id.
                InvoiceListItem listItem = InvoiceListFragment.this.listItems.get(position);

                if (listItem.itemType == 0) {
                    return;
                }

                String orderId = listItem.dataId;
                Bundle bundle = new Bundle();

                // Data ID
                bundle.putString("data_id", orderId);  // invoice Id
                InvoiceListFragment.this.callback.showDetail(0, bundle);
            }
        });

        // Long press
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (InvoiceListFragment.this.listItems.get(position).itemType == 0) {
                    // Returning true consumes the long press, so header rows open no dialog.
                    return true;
                }

                InvoiceListItem listItem = InvoiceListFragment.this.listItems.get(position);
                // The balance is read when the dialog opens and is handed to the paid listener
                // together with the row position.
                double paid = listItem.balanceAmount;
                View promptView = LayoutInflater.from(InvoiceListFragment.this.context).inflate(R.layout.invoice_item_paid_dialog, null);  // Setting pop up dialog layout
                AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceListFragment.this.context);

                builder.setView(promptView);

                final Dialog dialog = builder.create();
                dialog.show();

                TextView paidTextView = promptView.findViewById(R.id.paid_tv);
                TextView deleteTextView = promptView.findViewById(R.id.delete_tv);

                // The paid option appears only for a positive balance; a zero or negative balance
                // hides it.
                if (listItem.balanceAmount <= 0) {
                    paidTextView.setVisibility(View.GONE);
                } else {
                    paidTextView.setVisibility(View.VISIBLE);
                }

                // Marked as paid
                paidTextView.setOnClickListener(new InvoiceSaveClickListener(InvoiceListFragment.this, listItem, paid, position, dialog));
                deleteTextView.setOnClickListener(new InvoiceDeleteClickListener(InvoiceListFragment.this, position, dialog));

                return true;
            }
        });

        // Collect data
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                // The first load runs off the UI thread each time the view is created, and message
                // 2 then fills the adapter.
                InvoiceListFragment.loadInvoices(InvoiceListFragment.this);
                InvoiceListFragment.this.messageHandler.sendEmptyMessage(2);
            }
        });

        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New Invoice
                Intent intent = new Intent(InvoiceListFragment.this.context, AddInvoiceActivityTab.class);
                intent.putExtra("data_type", 0);
                // onActivityResult does not check request code 800; a result code of RESULT_OK or
                // 883 reloads the list.
                InvoiceListFragment.this.startActivityForResult(intent, 800);
            }
        });

        return view;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the detail fragments and removes this list fragment before the
        // default handling runs.
        this.callback.removeDetailFragments();
        androidx.fragment.app.FragmentManager fm = getFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        // Tasks already queued still run after shutdown, but any later execute call on this
        // executor throws RejectedExecutionException.
        this.executor.shutdown();
        super.onDestroy();
    }
}
