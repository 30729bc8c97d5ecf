/*
 * Shows the reports listed in the report_list string array and opens the one tapped. On phones
 * each row starts an activity. On tablets a row goes through the host activity's ResultCallback or
 * adds a client statement fragment directly, and a "company_change" local broadcast clears the
 * detail panes. The receiver is registered in onCreate and removed in onDestroy, and both use the
 * context saved in onAttach, which runs first.
 */
package com.elnovel.invoice.ui.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapter.ReportMenuAdapter;
import app.callback.ResultCallback;
import app.report.ClientStatementFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import base.BaseActivity;

import java.util.Arrays;
import java.util.List;

public class ReportFragment extends Fragment {
    /**
     * Set only on tablets, and only when the activity implements ResultCallback. Otherwise it
     * stays null, which is why every use checks it.
     */
    public ResultCallback host;
    public Context context;
    public List<String> reportItems;
    public ListView listView;
    public LocalBroadcastManager localBroadcastManager;


    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;

        if(MyApplication.isTablet) {
            try {
                // A failed cast is printed and ignored, leaving host null.
                host = (ResultCallback)c;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Row positions index this array, so the click handler's fixed positions 4 and 5 depend on
        // the array's order.
        reportItems = Arrays.asList(getResources().getStringArray(R.array.report_list));

        // Uses the context saved in onAttach, which Android calls before onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("company_change");
        localBroadcastManager.registerReceiver(companyChangeReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_report, container, false);
        // On tablets the fragment's own toolbar becomes the activity's action bar, so the host
        // must be a BaseActivity.
        if(MyApplication.isTablet) {
            AppBarLayout appBarLayout = (AppBarLayout)fragmentLayout.findViewById(R.id.appbar);
            appBarLayout.setVisibility(View.VISIBLE);
            Toolbar toolbar = (Toolbar)fragmentLayout.findViewById(R.id.toolbar);
            // Lets this fragment add items to the options menu of the toolbar it installs.
            setHasOptionsMenu(true);
            ((BaseActivity)context).setSupportActionBar(toolbar);
        }

        listView = (ListView) fragmentLayout.findViewById(R.id.listView);
        // A transparent divider with a set height leaves a gap between rows without drawing a
        // line.
        ColorDrawable sage = new ColorDrawable(Color.TRANSPARENT);
        listView.setDivider(sage);
        int dividerHeight = (int)getResources().getDimension(R.dimen.menu_list_divider_height);
        listView.setDividerHeight(dividerHeight);
        final ReportMenuAdapter adapter = new ReportMenuAdapter(context, reportItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are rows of report_list: 4 opens the client statement, 5 client aging,
                // and any other row a general report.
                if(position == 4) {
                    // client statement
                    if(MyApplication.isTablet) {
                        if (host != null) {
                            host.removeDetailFragments();
                        }
                        // On tablets the statement fragment is added to main_frame with tag
                        // "mainChild" even when host is null. Detail panes are cleared only when a
                        // host exists.
                        ClientStatementFragment fragment = new ClientStatementFragment();
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.main_frame, fragment, "mainChild");
                        ft.show(fragment);
                        ft.commit();
                    } else {
                        Intent intent = new Intent(context, ClientStatementAcivity.class);
                        startActivity(intent);
                    }
                } else if(position == 5) {
                    // client aging
                    if(MyApplication.isTablet) {
                        if (host != null) {
                            host.removeDetailFragments();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("show_back", true);
                            bundle.putInt("select_item", position);
                            // On tablets, rows other than 4 are shown through host.showDetail with
                            // the row position in "select_item". With no host, nothing happens.
                            host.showDetail(3, bundle);
                        }
                    } else {
                        Intent intent = new Intent(context, ClientAgingActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if(MyApplication.isTablet) {
                        if (host != null) {
                            host.removeDetailFragments();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("show_back", true);
                            bundle.putInt("select_item", position);
                            host.showDetail(3, bundle);
                        }
                    } else {
                        final Intent intent = new Intent(context, ReportDataActivity.class);
                        // Passes the row position as the report kind, so ReportDataActivity gets 0
                        // to 3 or 6 and up, never 4 or 5.
                        intent.putExtra("dataType", position);
                        startActivity(intent);
                    }
                }
            }
        });
        return fragmentLayout;
    }

    public BroadcastReceiver companyChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only tablets react: switching company removes any open detail pane through the host.
            // Phones do nothing here.
            if("company_change".equals(action)) {
                if(MyApplication.isTablet) {
                    if (host != null) {
                        host.removeDetailFragments();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stops getting broadcasts once
        // the fragment is destroyed.
        localBroadcastManager.unregisterReceiver(companyChangeReceiver);
    }
}
