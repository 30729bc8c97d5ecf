/*
 * Loads and shows one estimates page. onCreate reads the page type and creates the DAO and a
 * single-thread executor. onCreateView then builds the list and calls refreshEstimates, so
 * onCreate must run first. Each refresh queries on the executor and posts the rows to the main
 * thread, which swaps the estimates field. It then sends a handler message that redraws the list
 * or the empty view. The click listener indexes into that same field. After onDestroyView and
 * onDestroy, late loads are dropped and new refreshes do nothing.
 */
package app.estimate.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.elnovel.invoice.ui.estimate.EstimateDetailsActivity;
import com.elnovel.invoicepro.a.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapter.InvoiceListAdapter;
import app.callback.ResultCallback;
import app.model.InvoiceListItem;
import app.util.AppUtils;

/**
 * One page of EstimatesFragment: the estimates of the current company, newest first, grouped
 * under month headers. Argument "type" picks the page: 0 pending (state 0), 1 done (approved 1 or
 * declined 2). A tap opens the estimate: on phones EstimateDetailsActivity (result 803), on
 * tablets the host's detail pane.
 */
public class EstimateListFragment extends Fragment {
    /**
     * Set in onAttach and used by onCreate to build the DAO, so it is non-null only after attach.
     */
    public Context context;
    /**
     * Stays null on phones or when the host does not implement ResultCallback, and taps then open
     * an activity.
     */
    public ResultCallback tabCallback;
    public int type = 0;
    public InvoiceDao database;
    /**
     * One thread runs reloads one at a time, in the order they were requested.
     */
    public ExecutorService executor;
    public ListView listView;
    public LinearLayout noDataLayout;
    public InvoiceListAdapter adapter;
    /**
     * Replaced as a whole on the main thread and never changed in place, so click positions index
     * the rows last handed to the adapter.
     */
    public ArrayList<InvoiceListItem> estimates = new ArrayList<>();

    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // listView is null once the view is destroyed, so a load that finishes afterwards
            // updates no views.
            if (listView == null) {
                return;
            }
            noDataLayout.setVisibility(estimates.isEmpty() ? View.VISIBLE : View.GONE);
            listView.setVisibility(estimates.isEmpty() ? View.GONE : View.VISIBLE);
            adapter.setRows(estimates);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A ResultCallback host is ignored on phones.
        if (MyApplication.isTablet && context instanceof ResultCallback) {
            tabCallback = (ResultCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new InvoiceDao(context);
        executor = Executors.newSingleThreadExecutor();
        // With no arguments the page stays at type 0 (pending).
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_data_list, container, false);
        listView = view.findViewById(R.id.listView);
        noDataLayout = view.findViewById(R.id.no_data_ll);
        TextView notice = view.findViewById(R.id.notice_tv);
        notice.setVisibility(View.GONE);
        listView.setDividerHeight(0);
        adapter = new InvoiceListAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                InvoiceListItem item = estimates.get(position);
                // Month headers are not opened.
                if (item.itemType == 0 || TextUtils.isEmpty(item.dataId)) {
                    return;
                }
                if (MyApplication.isTablet && tabCallback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("data_id", item.dataId);
                    tabCallback.showDetail(1, bundle);
                } else {
                    Intent intent = new Intent(context, EstimateDetailsActivity.class);
                    intent.putExtra("dataID", item.dataId);
                    // Any OK or 883 result reloads the page, whatever the request code.
                    startActivityForResult(intent, 803);
                }
            }
        });
        refreshEstimates(type);
        return view;
    }

    /** Reloads the page for list type (0 pending, 1 done) in the background. */
    public final void refreshEstimates(final int listType) {
        // Null after onDestroy, which makes a late refresh a no-op.
        if (executor == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<InvoiceListItem> rows = loadEstimates(listType);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned on the main thread, so the click listener never sees a list
                        // that is half swapped.
                        estimates = rows;
                        // handleMessage runs after this runnable and redraws from the new list.
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        });
    }

    /** The page's rows: each month that has estimates gets a header row (itemType 0) first. */
    public final ArrayList<InvoiceListItem> loadEstimates(int listType) {
        // Stays null when no numbering settings are stored or they fail to parse; optString gives
        // "" when es_prefix is missing.
        String prefix = null;
        String settings = database.getNumberingInfo(MyApplication.userId);
        if (!TextUtils.isEmpty(settings)) {
            try {
                prefix = new JSONObject(settings).optString("es_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String companyId = MyApplication.companyId;
        // With no company selected, only rows whose company_id is empty or null match, and the
        // second placeholder is left out of the SQL.
        boolean noCompany = TextUtils.isEmpty(companyId);
        // data_type 1 selects estimates, and a data_deleteAt of null or 0 means not deleted.
        // Ordering by data_date0 descending keeps each month's rows together, which the header
        // step relies on. The cursor indices 0 to 8 below follow this column order.
        String sql = "select Invoice.data_id, Invoice.balance_amount, Invoice.total_amount, Invoice.data_date0, Invoice.data_date1, Invoice.in_number, Invoice.in_hasSent, Client.client_name, Invoice.in_estimate_state"
                + " from Invoice left outer join Client on Invoice.data_client_id = Client.data_id"
                + " where Invoice.data_user_id = ? and "
                + (noCompany ? "(Invoice.company_id = '' or Invoice.company_id is null)" : "Invoice.company_id = ?")
                + " and Invoice.data_type = 1 and (Invoice.data_deleteAt is null or Invoice.data_deleteAt = 0) and "
                + (listType == 0 ? "(Invoice.in_estimate_state is null or Invoice.in_estimate_state = 0)" : "Invoice.in_estimate_state in (1, 2)")
                + " order by Invoice.data_date0 desc, Invoice.data_createAt asc";
        // One argument per placeholder. For example, companyId "" gives just {userId}, matching
        // the single "?".
        String[] args = noCompany ? new String[]{MyApplication.userId} : new String[]{MyApplication.userId, companyId};
        ArrayList<InvoiceListItem> rows = new ArrayList<>();
        ArrayList<String> headers = new ArrayList<>();
        Cursor cursor = database.database.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            InvoiceListItem item = new InvoiceListItem();
            item.dataId = cursor.getString(0);
            item.balanceAmount = cursor.getDouble(1);
            item.totalAmount = cursor.getDouble(2);
            // data_date0 is the estimate date and sets the month header, and data_date1 is the due
            // date.
            item.date = cursor.getLong(3);
            item.dueDate = cursor.getLong(4);
            item.number = cursor.getInt(5);
            item.hasSent = cursor.getInt(6);
            item.clientName = cursor.getString(7);
            // The row shows the estimate's state: 0 pending, 1 approved, 2 declined.
            item.status = cursor.getInt(8);
            item.itemType = 1;
            item.prefix = prefix;
            // The invoice this estimate was converted to, if any.
            Cursor linked = database.queryInvoiceOfEstimate(item.dataId);
            if (linked.moveToFirst()) {
                item.linkedId = linked.getString(linked.getColumnIndex("data_id"));
                item.linkedNumber = linked.getInt(linked.getColumnIndex("in_number"));
            }
            linked.close();
            // Because the rows come newest first, a header goes in before the first row of each
            // month. For example, rows dated 3 May, 1 May and 20 Apr give the sequence May header,
            // two rows, April header, one row.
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
        return rows;
    }

    /** Any OK result from a detail or edit screen may have changed the list. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK || resultCode == 883) {
            refreshEstimates(type);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the handler detect that the views are gone.
        listView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // shutdown lets a running load finish. Its posted result then reaches a handler whose
            // listView is already null.
            executor.shutdown();
            executor = null;
        }
    }
}
