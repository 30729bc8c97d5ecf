/*
 * Lets the user pick the invoice currency from two parallel resource arrays, where a name and its
 * symbol share an index. onCreate loads the saved currency name from InvoiceDao, marks it in
 * CurrencyListAdapter and scrolls to its row. Tapping a different row stores the choice in
 * MyApplication and in the local database, then queues a cloud update on a single-thread executor.
 * Any tap ends the screen with RESULT_OK, and onDestroy shuts the executor down.
 */
package com.elnovel.invoice.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.invoice.InvoiceDao;

import app.adapter.CurrencyListAdapter;
import base.BaseActivity;
import cloud.CloudSync;
import app.util.AppUtils;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 货币币种选择
 */

public class CurrencyActivity extends BaseActivity {

    public ListView listview;

    public String[] currencyNames;
    /**
     * Must match currencyNames in length and order, since a tapped position indexes both arrays.
     */
    public String[] currencySymbols;
    /**
     * The "US Dollar" default is replaced in onCreate by the saved name, but the "$" symbol is
     * replaced only when a row is tapped.
     */
    public String selectedCurrencyName = "US Dollar", selectedCurrencySymbol = "$",
            savedCurrencyName;
    public CurrencyListAdapter adapter;
    public InvoiceDao database;
    public ExecutorService executor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency);
        getSupportActionBar().setTitle(R.string.currency);

        currencyNames = getResources().getStringArray(R.array.currency_name);
        currencySymbols = getResources().getStringArray(R.array.currency_symbol);

        database = new InvoiceDao(this);
        savedCurrencyName = database.getCurrency(MyApplication.userId);
        selectedCurrencyName = savedCurrencyName;

        // A single worker thread runs cloud updates one at a time, in the order they were queued.
        executor = Executors.newSingleThreadExecutor();
        this.listview = (ListView) this.findViewById(R.id.listView);

        adapter = new CurrencyListAdapter(CurrencyActivity.this, currencyNames);
        this.listview.setDividerHeight(0);

        // The adapter uses defaultCurrency to decide which row is shown as selected; a tap updates
        // it and redraws the list.
        adapter.defaultCurrency = selectedCurrencyName;
        this.listview.setAdapter(adapter);

        List<String> currencyList = Arrays.asList(currencyNames);
        listview.setSelection(currencyList.indexOf(selectedCurrencyName));

        this.listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                selectedCurrencyName = currencyNames[position];
                selectedCurrencySymbol = currencySymbols[position];
                adapter.defaultCurrency = selectedCurrencyName;
                adapter.notifyDataSetChanged();

                // Tapping the currency that is already saved skips all saving, and
                // TextUtils.isEmpty also covers a null name.
                if (!TextUtils.isEmpty(selectedCurrencyName) && !selectedCurrencyName.equals(savedCurrencyName)) {
                    MyApplication.currencySymbol = selectedCurrencySymbol;
                    MyApplication.currencyName = selectedCurrencyName;
                    // The local record is stamped with device time. The cloud update uses
                    // AppUtils.getNetworkTime, which is looked up on the worker thread instead of
                    // the UI thread.
                    database.saveCurrency(MyApplication.userId, MyApplication.currencyName, System.currentTimeMillis());
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            long currentTime = AppUtils.getNetworkTime();
                            try {
                                CloudSync.updateCurrency(MyApplication.userId, selectedCurrencyName, currentTime);
                            } catch (Exception e) {
                                // A failed cloud update is only printed, and the local save above
                                // is kept.
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // The caller gets RESULT_OK for every tap, whether or not the currency changed.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Runs the same commit as a changed tap: it sets MyApplication.currencySymbol, saves
        // selectedCurrencyName locally and queues the cloud update. It then finishes without
        // setting a result.
        if (!TextUtils.isEmpty(selectedCurrencyName) && !selectedCurrencyName.equals(savedCurrencyName)) {
            MyApplication.currencySymbol = selectedCurrencySymbol;
            database.saveCurrency(MyApplication.userId, selectedCurrencyName, System.currentTimeMillis());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    long currentTime = AppUtils.getNetworkTime();
                    try {
                        CloudSync.updateCurrency(MyApplication.userId, selectedCurrencyName, currentTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Queued cloud updates still run; the worker thread ends once they are done.
        executor.shutdown();
        super.onDestroy();
    }
}
