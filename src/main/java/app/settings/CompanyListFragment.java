/*
 * Shows the user's companies from the local database and opens CompanyInfoActivityTab to add or
 * edit one. Loading runs on a single-thread executor, and the resulting list goes to
 * CompanyListHandler on the fragment's looper, which refills the adapter. Results from the add
 * request (907) and the edit request (908) trigger a reload. A successful add also makes the new
 * company the chosen one and broadcasts "company_change".
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.settings.CompanyInfoActivityTab;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;
import app.adapter.CompanyListAdapter;
import model.CompanyInfo;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CompanyListFragment extends Fragment {
    public InvoiceDao dataHelper;
    public Context context;

    public SharedPreferences prefs;

    public CompanyListAdapter adapter;
    /**
     * The UI-thread copy of the last loaded list; click positions index into it, and only the
     * handler changes it.
     */
    public ArrayList<CompanyInfo> companies;
    public ListView listView;
    public TextView emptyText;

    public ExecutorService executor;
    /**
     * Bound to the looper of the constructing thread, normally the main thread, so the list and
     * the views are updated there.
     */
    public CompanyListHandler handler = new CompanyListHandler(Looper.myLooper());

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Saved for onCreate, which needs it for the DAO and the preferences.
        this.context = context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataHelper = new InvoiceDao(context);

        // reloadCompanies depends on this executor, so it cannot run before onCreate.
        executor = Executors.newSingleThreadExecutor();

        prefs = AppUtils.getAppPreferences(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_company, container, false);

        final AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Clears the navigation icon so only the title and the add action remain.
        toolbar.setNavigationIcon(null);

        // 关键语句，设置toolbar标题居中
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                final TextView textView = (TextView) child;
                // The title view is recognized by its text matching the companies string.
                if (context.getResources().getString(R.string.companies).equals
                        (textView
                                .getText())) {
                    textView.setGravity(Gravity.CENTER);
                    final Toolbar.LayoutParams lp = new Toolbar.LayoutParams(
                            Toolbar.LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;

                    textView.setLayoutParams(lp);
                }
            }
        }

        // menu
        toolbar.inflateMenu(R.menu.menu_add);
        // Add opens the editor with request 907; returning false leaves the click unconsumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                final int id = item.getItemId();
                if (id == R.id.add) {
                    final Intent intent =
                            new Intent(context, CompanyInfoActivityTab.class);
                    startActivityForResult(intent, 907);
                }
                return false;
            }
        });

        // initial data
        companies = new ArrayList<>();
        listView = view.findViewById(R.id.listView);
        adapter = new CompanyListAdapter(context);
        adapter.selectable = false;
        listView.setAdapter(adapter);

        final View viewEnd = LayoutInflater.from(context).inflate(R.layout.list_end_foot, null);
        emptyText = viewEnd.findViewById(R.id.tv);
        viewEnd.setClickable(false);
        // The footer is added as non-selectable and holds the text shown when there are no
        // companies.
        listView.addFooterView(viewEnd, null, false);
        // none line
        listView.setFooterDividersEnabled(false);
        // column line
        final ColorDrawable divideColor = new ColorDrawable(
                context.getResources().getColor(R.color.transparent)
        );
        listView.setDivider(divideColor);
        // A transparent divider 16 dp high acts as spacing between rows.
        listView.setDividerHeight(AppUtils.dpToPx(context, 16));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view,
                                    final int position,
                                    final long id) {
                // Positions at or past the list size belong to the footer. With 3 companies, the
                // footer sits at position 3 and is ignored.
                if (position >= companies.size()) {
                    return;
                }

                final String _id = companies.get(position).companyId;

                final Intent intent = new Intent(context,
                        CompanyInfoActivityTab.class);

                // The edit request carries isEdit true, the company id (possibly null) and the row
                // position.
                intent.putExtra("isEdit", true);

                intent.putExtra("company_id", _id);
                intent.putExtra("position", position);
                startActivityForResult(intent, 908);
            }
        });

        reloadCompanies();

        return view;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK for an add, the returned company_id is stored as company_chose_id and in
        // MyApplication.companyId. A local broadcast built from "company_change" is then sent
        // before the list reloads.
        if (requestCode == 907) {
            if (resultCode == getActivity().RESULT_OK) {
                final String company_id = data.getStringExtra("company_id");

                StringAndPrefsUtils.commitString(prefs, "company_chose_id", company_id);
                MyApplication.companyId = company_id;

                final Intent intent = StringAndPrefsUtils.newIntent("company_change");
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                reloadCompanies();
            }

        } else if (requestCode == 908) {

            // Besides RESULT_OK, the custom result code 909 also triggers a reload.
            if (resultCode == getActivity().RESULT_OK || resultCode == 909) {
                reloadCompanies();
            }
        }
    }

    /**
     * Queries on the worker thread and posts the list as the message object; only the handler
     * touches companies and the views.
     */
    public void reloadCompanies() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // query data
                final ArrayList<CompanyInfo> list =
                        dataHelper.getCompanies(MyApplication.userId);

                handler.obtainMessage(0, list).sendToTarget();
            }
        });
    }

    private class CompanyListHandler extends Handler {
        public CompanyListHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Clearing and then adding keeps the same list instance that is handed to the adapter.
            companies.clear();
            companies.addAll((ArrayList<CompanyInfo>) msg.obj);
            // Both branches show the list and refresh the adapter. The empty case also sets the
            // footer text, built from "--", the count 0, the companies string and "--".
            if (companies.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                adapter.setCompanies(companies);
                adapter.notifyDataSetChanged();
            } else {
                listView.setVisibility(View.VISIBLE);
                adapter.setCompanies(companies);
                adapter.notifyDataSetChanged();
                emptyText.setText(StringAndPrefsUtils.builderOf("--").append(companies.size())
                        .append(getResources().getString(R.string
                                .companies)).append("--").toString());
            }
        }
    }
}
