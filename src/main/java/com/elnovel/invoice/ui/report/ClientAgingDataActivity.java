/*
 * Loads one client's invoices from the database on a single-thread executor, sorts them into age
 * buckets by due date, and feeds each bucket to one of six list fragments in a tabbed pager.
 * onCreate builds the empty lists and the pages, then queues loadAgingData followed by an empty
 * message to refreshHandler. loadAgingData posts the refill of the shared lists to the handler,
 * and the message that follows it hands every list to its fragment. The same load-then-message
 * pair runs again when a started activity returns an accepted result code and when onDismiss is
 * called. Leaving the screen reports RESULT_OK only if a returning activity triggered a reload.
 */
package com.elnovel.invoice.ui.report;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.HorizontalScrollView;

import app.invoice.InvoiceDao;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.ActionBar;

import app.invoice.draw.CommonUtils;

import app.adapter.TabPagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callback.DismissListener;

import app.util.AppUtils;

import base.BaseActivity;

import org.json.JSONObject;

import app.report.InvoiceListFragment;

public class ClientAgingDataActivity extends BaseActivity implements DismissListener {
    public InvoiceDao dbHelper;
    /**
     * Single-thread executor, so loads queued by onCreate, onActivityResult and onDismiss run one
     * after another in the order queued and never overlap.
     */
    public ExecutorService executor;
    public TabLayout tabLayout;
    public HorizontalScrollView scrollView;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;

    /**
     * Read from the "clientID" extra and passed to the aging query; clientName becomes the
     * subtitle and is copied into every row map.
     */
    public String clientId;
    public String clientName;
    /**
     * These six lists keep their identity for the activity's lifetime. Reloads clear and refill
     * them, so a fragment already given one of them sees the new rows.
     * They are only changed on the main thread, where the fragments show them.
     */
    public ArrayList<Map<String, Object>> allInvoices;
    public ArrayList<Map<String, Object>> currentInvoices;
    public ArrayList<Map<String, Object>> overdue1To30;
    public ArrayList<Map<String, Object>> overdue31To60;
    public ArrayList<Map<String, Object>> overdue61To90;
    public ArrayList<Map<String, Object>> overdueOver90;
    /**
     * Six InvoiceListFragment pages, where index 0 shows all invoices, 1 the current ones and 2 to
     * 5 the overdue ranges in order. The switches in onTabSelected and refreshHandler must keep
     * this same index-to-list mapping.
     */
    public ArrayList bucketFragments;

    public ActionBar actionBar;

    /**
     * Set when a returning activity triggers a reload; the back key and menu handlers then return
     * RESULT_OK to the caller.
     */
    public boolean dataChanged = false;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either accepted result code means rows may have changed, whatever the request code:
        // reload in the background, then refresh all pages.
        if (resultCode == Activity.RESULT_OK || resultCode == 883) {
            dataChanged = true;
            executor.execute(new Runnable() {
                public void run() {
                    loadAgingData();
                    refreshHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_aging);

        dbHelper = new InvoiceDao(this);
        executor = Executors.newSingleThreadExecutor();

        Intent intent = getIntent();
        clientId = intent.getStringExtra("clientID");
        clientName = intent.getStringExtra("clientName");

        // Read once here; the tab listener uses it to work out scroll offsets.
        int displayScreenWidth = AppUtils.getScreenWidth(this);

        actionBar = this.getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.client_aging));
        if (!TextUtils.isEmpty(clientName)) actionBar.setSubtitle(clientName);

        // The lists and the six fragments exist before the first load is queued, so the first
        // refill and refresh find them in place.
        allInvoices = new ArrayList<>();
        currentInvoices = new ArrayList<>();
        overdue1To30 = new ArrayList<>();
        overdue31To60 = new ArrayList<>();
        overdue61To90 = new ArrayList<>();
        overdueOver90 = new ArrayList<>();

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);

        bucketFragments = new ArrayList<>();
        for(int x=0; x<6; x++) bucketFragments.add(new InvoiceListFragment());
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this, 0);
        pagerAdapter.setPages(bucketFragments);
        viewPager.setAdapter(pagerAdapter);
        // Builds the tabs from the pager's adapter pages.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Scrolls the tab strip by a third of the screen width per tab, one tab behind the
                // selected one. With a width of 1080, tab 4 gives (4 - 1) * 1080 / 3 = 1080 px and
                // tab 0 gives -360.
                scrollView.scrollTo((position - 1) * displayScreenWidth / 3, 0);
                // Gives the selected fragment the same list object that reloads later refill,
                // through setData and as the "data" argument.
                InvoiceListFragment fragment = (InvoiceListFragment) bucketFragments.get(position);
                Bundle bundle = new Bundle();
                switch (position) {
                    case 0: bundle.putSerializable("data", allInvoices);
                        fragment.setData(allInvoices);
                        break;
                    case 1: bundle.putSerializable("data", currentInvoices);
                        fragment.setData(currentInvoices);
                        break;
                    case 2: bundle.putSerializable("data", overdue1To30);
                        fragment.setData(overdue1To30);
                        break;
                    case 3: bundle.putSerializable("data", overdue31To60);
                        fragment.setData(overdue31To60);
                        break;
                    case 4: bundle.putSerializable("data", overdue61To90);
                        fragment.setData(overdue61To90);
                        break;
                    case 5: bundle.putSerializable("data", overdueOver90);
                        fragment.setData(overdueOver90);
                        break;
                }
                fragment.setArguments(bundle);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // First load; the message is sent after loadAgingData returns, so it is queued behind the
        // refill runnable that loadAgingData posted.
        executor.execute(new Runnable() {
            public void run() {
                loadAgingData();
                refreshHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Runs on the executor. It builds every list locally and refills the shared fields only
     * afterwards, so the fields change only once the cursor has been fully read. The refill is
     * posted to the main thread, ahead of the caller's refreshHandler message.
     */
    private void loadAgingData() {
        ArrayList<Map<String, Object>> allList = new ArrayList<>();
        ArrayList<Map<String, Object>> currentList = new ArrayList<>();
        ArrayList<Map<String, Object>> ten30List = new ArrayList<>();
        ArrayList<Map<String, Object>> thirty60List = new ArrayList<>();
        ArrayList<Map<String, Object>> sixty90List = new ArrayList<>();
        ArrayList<Map<String, Object>> overNinetyList = new ArrayList<>();

        String prefix = "";
        // Invoice number prefix for the current user. If the JSON is empty, cannot be parsed or
        // lacks in_prefix, prefix stays an empty string, since optString returns an empty string
        // for a missing key.
        String numberingJson = dbHelper.getNumberingInfo(MyApplication.userId);
        if (!TextUtils.isEmpty(numberingJson)) {
            try {
                JSONObject json = new JSONObject(numberingJson);
                prefix = json.optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Calendar calToday = CommonUtils.createCalendar(11, 0, 12, 0);
        long startOfToday = CommonUtils.setCalendarTime(calToday, 13, 0, 14, 0);
        // Every bound comes from calToday. nextDayZero is one day after it and thisDayZero is its
        // own time after stepping back. day30, day60 and day90 lie 30, 60 and 90 days before it,
        // and Calendar.add carries across month and year changes.
        calToday.add(Calendar.DATE,1);
        long nextDayZero=calToday.getTimeInMillis();
        calToday.add(Calendar.DATE,-1);
        long thisDayZero=calToday.getTimeInMillis();
        calToday.add(Calendar.DATE,-30);
        long day30=calToday.getTimeInMillis();
        calToday.add(Calendar.DATE,-30);
        long day60=calToday.getTimeInMillis();
        calToday.add(Calendar.DATE,-30);
        long day90=calToday.getTimeInMillis();

        // nextDayZero goes to the query as an argument; column 0 must hold the invoice id, and the
        // other columns are looked up by name.
        Cursor cursor = dbHelper.queryClientAgingInvoices(clientId,nextDayZero);
        while (cursor.moveToNext()) {
            String invoiceID = cursor.getString(0);
            long invoiceDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
            long billDate = cursor.getLong(cursor.getColumnIndex("data_date1"));
            double totalAmount = cursor.getDouble(cursor.getColumnIndex("total_amount"));
            double balanceAmount = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
            int documentNumber = cursor.getInt(cursor.getColumnIndex("in_number"));
            String inDouble = cursor.getString(cursor.getColumnIndex("in_number_id"));
            int hasSent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
            long remindDate=cursor.getLong(cursor.getColumnIndex("remindDate"));

            // Each map goes into allList and, if one range matches, into exactly one bucket list,
            // so the same map object is shared by both.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("invoiceID", invoiceID);
            map.put("prefix", prefix);
            map.put("clientName", clientName);
            map.put("invoiceNumber", documentNumber);
            map.put("invoiceDate", invoiceDate);
            map.put("dueDate", billDate);
            map.put("hasSent", hasSent);
            map.put("total", totalAmount);
            map.put("balance", balanceAmount);
            map.put("remindDate", remindDate);
            allList.add(map);

            // Sort by due date: due today, then 30-day steps into the past
            if (billDate >= startOfToday && billDate < nextDayZero) {
                currentList.add(map);
            } else if (billDate >= day30 && billDate < thisDayZero) {
                ten30List.add(map);
            } else if (billDate >= day60 && billDate < day30) {
                thirty60List.add(map);
            } else if (billDate >=day90 && billDate < day60) {
                sixty90List.add(map);
            } else if(billDate < day90){
                overNinetyList.add(map);
            }
        }
        cursor.close();

        refreshHandler.post(new Runnable() {
            public void run() {
        allInvoices.clear();
        // clone is a shallow copy, so the map objects are shared between allInvoices and the
        // bucket lists; changing a map changes it in both.
        allInvoices.addAll((ArrayList<Map<String, Object>>) allList.clone());
        currentInvoices.clear();
        currentInvoices.addAll((ArrayList<Map<String, Object>>) currentList.clone());
        overdue1To30.clear();
        overdue1To30.addAll((ArrayList<Map<String, Object>>) ten30List.clone());
        overdue31To60.clear();
        overdue31To60.addAll((ArrayList<Map<String, Object>>) thirty60List.clone());
        overdue61To90.clear();
        overdue61To90.addAll((ArrayList<Map<String, Object>>) sixty90List.clone());
        overdueOver90.clear();
        overdueOver90.addAll((ArrayList<Map<String, Object>>) overNinetyList.clone());
            }
        });
    }

    /**
     * Bound to the looper of the thread that creates the activity, so refill runnables and
     * messages run there in the order queued. Every message, whatever its what value, hands all
     * six lists to their fragments, so pages not yet selected also get the new rows.
     */
    public Handler refreshHandler=new Handler(Looper.myLooper()){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            for(int x=0;x<6;x++) {
                InvoiceListFragment fragment = (InvoiceListFragment) bucketFragments.get(x);
                Bundle bundle = new Bundle();
                switch (x) {
                    case 0:  bundle.putSerializable("data", allInvoices);
                        fragment.setData(allInvoices);
                        break;
                    case 1:  bundle.putSerializable("data", currentInvoices);
                        fragment.setData(currentInvoices);
                        break;
                    case 2:  bundle.putSerializable("data", overdue1To30);
                        fragment.setData(overdue1To30);
                        break;
                    case 3:  bundle.putSerializable("data", overdue31To60);
                        fragment.setData(overdue31To60);
                        break;
                    case 4:  bundle.putSerializable("data", overdue61To90);
                        fragment.setData(overdue61To90);
                        break;
                    case 5:  bundle.putSerializable("data", overdueOver90);
                        fragment.setData(overdueOver90);
                        break;
                }
                // Once the screen's state is saved (the user has left it) the arguments can't
                // change; the rows still reach the fragment through setData.
                if (!fragment.isStateSaved()) fragment.setArguments(bundle);
            }
        }
    };


    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back key down, reports RESULT_OK only if a reload was triggered, then finishes; the
        // event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (dataChanged) setResult(Activity.RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the home button included, closes the screen under the same result rule as
        // the back key.
        if (dataChanged) setResult(Activity.RESULT_OK);
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDismiss() {
        // Called through DismissListener: reloads and refreshes the pages but leaves dataChanged
        // unchanged, so it does not alter the result the caller gets.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadAgingData();
                refreshHandler.sendEmptyMessage(0);
            }
        });
    }
}
