/*
 * Lists the user's companies and opens CompanyInfoActivity to add one (request 907) or edit one
 * (request 908). loadCompanies queries the database on a single background thread and posts a copy
 * of the result to the handler. On the main thread, the handler refills the shared companies list,
 * updates the adapter and the footer count. Adding a company also makes it the chosen company,
 * saves its id to preferences and MyApplication, and sends a local "company_change" broadcast.
 */
package com.elnovel.invoice.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;


import app.invoice.InvoiceDao;

import app.adapter.CompanyListAdapter;
import app.outline.StringAndPrefsUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import model.CompanyInfo;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CompanyActivity extends BaseActivity {
    public ListView listView;
    public CompanyListAdapter adapter;
    public InvoiceDao database;
    public SharedPreferences preferences;
    public TextView footerView;
    public ExecutorService executor;
    /**
     * Shared with the adapter through setCompanies and changed only in the handler, on the main
     * thread.
     */
    public ArrayList<CompanyInfo> companies;

    public Handler handler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The list is refilled in place, so the adapter keeps working with the same list
            // instance.
            companies.clear();
            companies.addAll((ArrayList<CompanyInfo>) msg.obj);
            // With no companies, the list view is hidden. The footer is part of the list, so it is
            // hidden too.
            if (companies.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                adapter.setCompanies(companies);
                adapter.notifyDataSetChanged();
            } else {
                listView.setVisibility(View.GONE);
            }
            // For example, 3 companies produce "--3" followed by the localized companies string
            // and "--".
            footerView.setText("--" + companies.size() + getResources().getString(R.string.companies) + "--");
        }
    };


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);
        database = new InvoiceDao(this);
        executor = Executors.newSingleThreadExecutor();
        preferences = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        companies = new ArrayList<>();
        getSupportActionBar().setTitle(R.string.companies);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new CompanyListAdapter(this);
        // The adapter is set to non-selectable because this screen opens companies for editing
        // rather than picking one.
        adapter.selectable = false;
        listView.setAdapter(adapter);

        View footView = LayoutInflater.from(this).inflate(R.layout.list_end_foot, null);
        footerView = footView.findViewById(R.id.tv);
        // false makes the footer non-selectable. It sits at position companies.size(), which the
        // click guard below checks.
        listView.addFooterView(footView, null, false);
        listView.setFooterDividersEnabled(false);
        ColorDrawable sage = new ColorDrawable(getResources().getColor(R.color.transparent));
        listView.setDivider(sage);
        // A transparent 16dp divider leaves an empty gap between rows.
        listView.setDividerHeight(AppUtils.dpToPx(this, 16.0f));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignore taps on the footer
                if (position >= companies.size()) {
                    return;
                }
                CompanyInfo info = companies.get(position);
                String companyId = info.companyId;
                Intent intent = new Intent(CompanyActivity.this, CompanyInfoActivity.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("company_id", companyId);
                // The position is passed along with the id and an edit flag, so
                // CompanyInfoActivity opens the existing company.
                intent.putExtra("position", position);
                startActivityForResult(intent, 908);
            }
        });
        loadCompanies();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // New company added: make it the chosen company
            case 907:
                // On RESULT_OK, the returned company_id is saved as the chosen company, then
                // written to MyApplication and broadcast before the list reloads.
                if (resultCode == Activity.RESULT_OK) {
                    String company_id = data.getStringExtra("company_id");
                    StringAndPrefsUtils.commitString(preferences, "company_chose_id", company_id);
                    MyApplication.companyId = company_id;
                    Intent broadcastIntent = StringAndPrefsUtils.newIntent("company_change");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    loadCompanies();
                }
                break;
            // Company edited or deleted
            case 908:
                // Either RESULT_OK or the custom result 909 reloads the list; other results leave
                // it unchanged.
                if (resultCode == Activity.RESULT_OK || resultCode == 909) {
                    loadCompanies();
                }
                break;
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                Intent intent = new Intent(CompanyActivity.this, CompanyInfoActivity.class);
                startActivityForResult(intent, 907);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void loadCompanies() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread so the database query stays off the main thread.
                ArrayList<CompanyInfo> infos = database.getCompanies(MyApplication.userId);
                // The result is cloned (a shallow copy) before it is posted with what = 0, so the
                // handler never works on the list returned by getCompanies.
                handler.obtainMessage(0, infos.clone()).sendToTarget();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running load. Removing every pending message keeps queued
        // results from reaching views after destruction.
        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
