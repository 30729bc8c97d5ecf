/*
 * Settings screen that lists currency names and lets the user pick one. onCreate loads the name
 * and symbol resource arrays and the user's saved currency from InvoiceDao. onCreateView builds
 * the list with the saved name marked in the adapter. A tap marks the new row; when it differs
 * from savedCurrency, it updates MyApplication's globals, saves locally with a device timestamp
 * and queues a cloud update on a single-thread executor. onDestroy shuts that executor down, which
 * still lets updates already queued finish.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapter.CurrencyListAdapter;
import cloud.CloudSync;
import app.list.NoClickFragment;
import app.util.AppUtils;

public final class CurrencySettingsFragment extends NoClickFragment {
    public Context context;
    public InvoiceDao settings;
    /**
     * This default is overwritten in onCreate by the saved currency; selectedSymbol stays "$"
     * until a row is tapped.
     */
    public String selectedCurrency = "US Dollar";
    public String selectedSymbol = "$";
    /**
     * These are parallel arrays: index i of currencySymbols is the symbol for index i of
     * currencyNames, so both resources must keep the same length and order.
     */
    public String[] currencyNames;
    public String[] currencySymbols;
    /**
     * Holds the last value written to InvoiceDao; taps on this name are ignored, so no duplicate
     * save or sync happens.
     */
    public String savedCurrency;
    public ListView currencyList;
    public CurrencyListAdapter adapter;
    public ExecutorService executor;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currencyNames = getResources().getStringArray(R.array.currency_name);
        currencySymbols = getResources().getStringArray(R.array.currency_symbol);

        settings = new InvoiceDao(context);
        savedCurrency = settings.getCurrency(MyApplication.userId);
        selectedCurrency = savedCurrency;
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.activity_currency, container, false);
        AppBarLayout appBarLayout = view.findViewById(R.id.appbar);
        appBarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The title is set before the loop so the toolbar's title TextView exists among its
        // children. The loop finds that view by matching the currency string and stretches it
        // across the toolbar to center it.
        toolbar.setTitle(R.string.currency);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);

            if (child instanceof TextView) {
                TextView title = (TextView) child;
                if (context.getResources().getString(R.string.currency).equals(title.getText())) {
                    title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT);
                    layoutParams.gravity = Gravity.CENTER;
                    title.setLayoutParams(layoutParams);
                }
            }
        }
        currencyList = view.findViewById(R.id.listView);
        adapter = new CurrencyListAdapter(context, currencyNames);
        currencyList.setDividerHeight(0);
        adapter.defaultCurrency = selectedCurrency;
        currencyList.setAdapter(adapter);
        List<String> listCurrency = Arrays.asList(currencyNames);
        // Scrolls to the saved currency; indexOf gives -1 when the saved name is not in the array.
        currencyList.setSelection(listCurrency.indexOf(selectedCurrency));
        currencyList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCurrency = currencyNames[position];
                selectedSymbol = currencySymbols[position];
                adapter.defaultCurrency = selectedCurrency;
                adapter.notifyDataSetChanged();
                // Re-tapping the saved currency only refreshes the check mark; nothing is stored
                // or synced.
                if (!TextUtils.isEmpty(selectedCurrency) && selectedCurrency.equals(savedCurrency)) {
                    return;
                }
                MyApplication.currencySymbol = selectedSymbol;
                MyApplication.currencyName = selectedCurrency;
                long modified = System.currentTimeMillis();
                settings.saveCurrency(MyApplication.userId, MyApplication.currencyName, modified);
                // Updated here, before the cloud call, so a second tap on the same row returns
                // early.
                savedCurrency = selectedCurrency;
                // The single-thread executor runs cloud updates one at a time in tap order, off
                // the UI thread. The task reads the selectedCurrency field when it runs, not when
                // it is queued.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        long network = AppUtils.getNetworkTime();
                        try {
                            CloudSync.updateCurrency(MyApplication.userId, selectedCurrency, network);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        return view;
    }
}
