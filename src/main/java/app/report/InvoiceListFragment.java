package app.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;
import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapter.ReportInvoiceAdapter;
import app.callback.DismissListener;
import app.callback.ListRefresher;
import app.invoice.draw.CommonUtils;
import model.InvoiceRecord;

/**
 * One tab of a report drill-down (all / unpaid / paid, or an aging bucket): the invoice rows the
 * host hands over with setData (maps keyed like the report loaders: "invoiceID", "clientName",
 * "remindDate" ...). Arguments "showTitle" and "title" put the report title above the list. A tap
 * opens the invoice; a long press offers to delete it (DeleteInvoiceListener), after which the
 * host is told to reload.
 */
public class InvoiceListFragment extends Fragment {
    public Context context;
    public InvoiceDao database;
    public ExecutorService executor;
    public ListView listView;
    public LinearLayout noDataLayout;
    public ReportInvoiceAdapter adapter;
    public ArrayList<Map<String, Object>> invoiceList = new ArrayList<>();
    /** History entry (13) of the last delete, uploaded in the background. */
    public InvoiceRecord pendingRecord;
    /** Told to reload after a delete on tablets (MyApplication.useListRefresher). */
    public ListRefresher listRefresher;
    /** Told after a delete otherwise. */
    public DismissListener dismissListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof ListRefresher) {
            listRefresher = (ListRefresher) context;
        }
        if (context instanceof DismissListener) {
            dismissListener = (DismissListener) context;
        } else if (getParentFragment() instanceof DismissListener) {
            dismissListener = (DismissListener) getParentFragment();
        }
    }

    /** A later bundle without "showTitle" (the host's load handler sends only "data") keeps the title. */
    @Override
    public void setArguments(Bundle args) {
        Bundle old = getArguments();
        if (args != null && old != null && !args.containsKey("showTitle")) {
            args.putBoolean("showTitle", old.getBoolean("showTitle"));
            args.putString("title", old.getString("title"));
        }
        super.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new InvoiceDao(context);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_data_list, container, false);
        listView = view.findViewById(R.id.listView);
        noDataLayout = view.findViewById(R.id.no_data_ll);
        TextView titleView = view.findViewById(R.id.notice_tv);
        Bundle args = getArguments();
        if (args != null && args.getBoolean("showTitle")) {
            titleView.setText(args.getString("title"));
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        listView.setDividerHeight(0);
        adapter = new ReportInvoiceAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String invoiceId = CommonUtils.appendMapValue(invoiceList.get(position), "invoiceID", new StringBuilder(), "");
                if (TextUtils.isEmpty(invoiceId)) {
                    return;
                }
                Intent intent = new Intent(context, MyApplication.isTablet ? InvoiceDetailActivityTab.class : InvoiceDetailActivity.class);
                intent.putExtra("data_id", invoiceId);
                startActivityForResult(intent, 801);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setMessage(R.string.delete_invoice_msg)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete, new DeleteInvoiceListener(InvoiceListFragment.this, position))
                        .create().show();
                return true;
            }
        });
        showData();
        return view;
    }

    /** Shows rows (the host's list itself, as handed over). */
    public final void setData(ArrayList<Map<String, Object>> rows) {
        invoiceList = rows;
        showData();
    }

    public final void showData() {
        if (listView == null) {
            return;
        }
        noDataLayout.setVisibility(invoiceList.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(invoiceList.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.setItems(invoiceList);
        adapter.notifyDataSetChanged();
    }

    /** A changed or deleted invoice makes the host reload its lists. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (MyApplication.useListRefresher) {
            if (listRefresher != null) {
                listRefresher.refreshReportDetail();
            }
        } else if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }
}
