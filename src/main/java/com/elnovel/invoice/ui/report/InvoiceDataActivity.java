/*
 * Shows the invoices of one report in three tabs: all, unpaid and paid, each an
 * InvoiceListFragment. onCreate reads the report kind and its period, client or invoice IDs from
 * the "data" bundle, builds the tabs, then runs one of three static loaders on a single background
 * thread. Each loader turns database rows into maps, splits them by balance and posts them to
 * resultHandler. The caller then sends message 0, whose handler hands each list to its tab on the
 * main thread. Closing a dialog, or a matching result from a started activity, reloads the same
 * way and sets dataChanged, which makes the activity finish with RESULT_OK.
 */
package com.elnovel.invoice.ui.report;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;

import app.invoice.InvoiceDao;
import androidx.viewpager.widget.ViewPager;

import app.adapter.TabPagerAdapter;
import app.callback.DismissListener;
import app.outline.StringAndPrefsUtils;
import app.report.InvoiceListFragment;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.ActionBar;
import base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class InvoiceDataActivity extends BaseActivity implements DismissListener {
    public ActionBar toolbarController;
    /**
     * Set by any reload that follows a dialog closing or a child activity returning. Back or any
     * menu item then reports RESULT_OK to the caller.
     */
    public boolean dataChanged = false;
    public InvoiceDao dbHelper;
    /**
     * Single-threaded, so loads run one at a time in the order they were submitted.
     */
    public ExecutorService executor;

    public String title;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Raw list holding the three InvoiceListFragments in tab order: index 0 all, 1 unpaid, 2 paid.
     * resultHandler and the tab listener both rely on this order.
     */
    public ArrayList fragments;
    public TabPagerAdapter pagerAdapter;

    /**
     * Report kind from the intent: 0 by period, 1 by client, 2 by a list of invoice IDs. It picks
     * the loader on every reload.
     */
    public int dataType;
    /**
     * Bounds of the report period in milliseconds, passed to the period and client queries. Titles
     * show endTime - 1 as the last date.
     */
    public long startTime;
    public long endTime;
    public String clientId;
    public String clientName;
    /**
     * The three lists are created once in onCreate and only refilled in place, so fragments that
     * got them through setData keep the same list objects. Each row map sits in allInvoices and in
     * exactly one of the other two lists.
     */
    public ArrayList<Map<String, Object>> allInvoices;
    public ArrayList<Map<String, Object>> paidInvoices;
    public ArrayList<Map<String, Object>> unpaidInvoices;
    public ArrayList<String> invoiceIds;

    public InvoiceDateComparator dateComparator;

    /**
     * Bound to the looper of the thread that constructs the activity, which for an activity is the
     * main thread. Both the refill posted by refillLists and message 0 run there, in that order.
     */
    public Handler resultHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            InvoiceListFragment fragment = null;
            Bundle args = null;
            // Message 0 from a loader is handled after the refill has run, so each tab gets the
            // new rows: tab 0 all, tab 1 unpaid, tab 2 paid.
            for(int i = 0; i < fragments.size(); i++) {
                fragment = (InvoiceListFragment)fragments.get(i);
                args = new Bundle();
                if(i == 0) {
                    args.putSerializable("data", allInvoices);
                    fragment.setData(allInvoices);
                } else if(i == 1) {
                    args.putSerializable("data", unpaidInvoices);
                    fragment.setData(unpaidInvoices);
                } else if(i == 2) {
                    args.putSerializable("data", paidInvoices);
                    fragment.setData(paidInvoices);
                }
                // AndroidX fragments throw IllegalStateException from setArguments once their
                // state is saved, so the arguments are only replaced before that; setData above
                // runs either way.
                if(!fragment.isStateSaved()) {
                    fragment.setArguments(args);
                }
            }
        }
    };

    // sales by client
    public static void loadClientInvoices(InvoiceDataActivity c) {
        // Reads the invoices of clientId between startTime and endTime. Runs on the executor
        // thread and touches the activity's lists only through refillLists.
        ArrayList<Map<String, Object>> invA = new ArrayList<>();
        ArrayList<Map<String, Object>> invP = new ArrayList<>();
        ArrayList<Map<String, Object>> invS = new ArrayList<>();
        // get invoice prefix
        String compStr = c.dbHelper.getNumberingInfo(MyApplication.userId);
        // The prefix stays empty in three cases: no numbering info is stored, the info is not
        // valid JSON (the exception is only printed), or it lacks "in_prefix", since optString
        // returns an empty string for a missing key. Every row of one load gets the same prefix.
        String prefix = "";
        if(!TextUtils.isEmpty(compStr)) {
            try {
                JSONObject company = new JSONObject(compStr);
                prefix = company.optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Rows keep cursor order and are not sorted afterwards. The client name is not read from
        // the rows; every map uses the clientName from the intent.
        Cursor cursor = c.dbHelper.queryClientInvoicesBetween(c.clientId, c.startTime, c.endTime);
        while(cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("data_id"));
            long date0 = cursor.getLong(cursor.getColumnIndex("data_date0"));
            long date1 = cursor.getLong(cursor.getColumnIndex("data_date1"));
            double total = cursor.getDouble(cursor.getColumnIndex("total_amount"));
            double balance = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
            int number = cursor.getInt(cursor.getColumnIndex("in_number"));
            int sent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
            long remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));

            // One map object per invoice. It goes into invA and also into exactly one of invP or
            // invS, so the lists share it.
            Map<String, Object> dataMap =   StringAndPrefsUtils.mapOf("invoiceID", id, "prefix", prefix);
            dataMap.put("clientName", c.clientName);
            dataMap.put("invoiceNumber", number);
            dataMap.put("invoiceDate", date0);
            dataMap.put("dueDate", date1);
            dataMap.put("hasSent", sent);
            dataMap.put("total", total);
            dataMap.put("balance", balance);
            dataMap.put("remindDate", remindDate);

            invA.add(dataMap);
            // A balance of zero or below counts as paid: 0.0 or -5.0 goes to invP, while 12.5 goes
            // to invS, which becomes unpaidInvoices.
            if(balance <= 0) {
                invP.add(dataMap);
            } else {
                invS.add(dataMap);
            }
        }
        cursor.close();

        // This only queues the copy on the main thread; the caller's message 0 then pushes the
        // lists to the tabs.
        refillLists(c, invA, invP, invS);
    }

    // sale by period
    public static void loadInvoicesByPeriod(InvoiceDataActivity c) {
        // Builds rows for the company in the period, filtered by MyApplication.companyId. Rows
        // keep the order the cursor returns them in; nothing is sorted here.
        ArrayList<Map<String, Object>> invA = new ArrayList<>();
        ArrayList<Map<String, Object>> invP = new ArrayList<>();
        ArrayList<Map<String, Object>> invS = new ArrayList<>();
        // get invoice prefix
        String compStr = c.dbHelper.getNumberingInfo(MyApplication.userId);
        // Same prefix lookup as the client load; the numbering info is fetched by user ID, not
        // company ID.
        String prefix = "";
        if(!TextUtils.isEmpty(compStr)) {
            try {
                JSONObject company = new JSONObject(compStr);
                prefix = company.optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Cursor cursor = c.dbHelper.queryInvoicesBetween(MyApplication.userId, c.startTime,
                c.endTime, MyApplication.companyId);
        while(cursor.moveToNext()) {
            // Reads the ID by position, so the query behind queryInvoicesBetween must keep the invoice ID as its
            // first column.
            String id = cursor.getString(0);
            long date0 = cursor.getLong(cursor.getColumnIndex("data_date0"));
            long date1 = cursor.getLong(cursor.getColumnIndex("data_date1"));
            double total = cursor.getDouble(cursor.getColumnIndex("total_amount"));
            double balance = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
            int number = cursor.getInt(cursor.getColumnIndex("in_number"));
            int sent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
            // Unlike the client load, each row supplies its own client name.
            String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
            long remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));

            Map<String, Object> dataMap = StringAndPrefsUtils.mapOf("invoiceID", id, "prefix", prefix);
            dataMap.put("clientName", clientName);
            dataMap.put("invoiceNumber", number);
            dataMap.put("invoiceDate", date0);
            dataMap.put("dueDate", date1);
            dataMap.put("hasSent", sent);
            dataMap.put("total", total);
            dataMap.put("balance", balance);
            dataMap.put("remindDate", remindDate);

            invA.add(dataMap);
            if(balance <= 0) {
                invP.add(dataMap);
            } else {
                invS.add(dataMap);
            }
        }
        cursor.close();

        refillLists(c, invA, invP, invS);
    }

    // item-invoice
    public static void loadInvoicesByIds(InvoiceDataActivity c) {
        // Builds rows from c.invoiceIds with one query per ID, restricted to the current company,
        // and sorts them by date at the end.
        ArrayList<Map<String, Object>> invA = new ArrayList<>();
        ArrayList<Map<String, Object>> invP = new ArrayList<>();
        ArrayList<Map<String, Object>> invS = new ArrayList<>();

        // get invoice prefix
        String compStr = c.dbHelper.getNumberingInfo(MyApplication.userId);
        String prefix = "";
        if(!TextUtils.isEmpty(compStr)) {
            try {
                JSONObject company = new JSONObject(compStr);
                prefix = company.optString("in_prefix");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for(String id : c.invoiceIds) {
            // An ID with no invoice in this company gives an empty cursor and is skipped. A
            // repeated ID produces a repeated row.
            Cursor cursor = c.dbHelper.queryInvoiceOfCompany(id, MyApplication.companyId);
            if(cursor.getCount() > 0) {
                // Only the first row is read, even if the query returned more.
                cursor.moveToFirst();
                long date0 = cursor.getLong(cursor.getColumnIndex("data_date0"));
                long date1 = cursor.getLong(cursor.getColumnIndex("data_date1"));
                double total = cursor.getDouble(cursor.getColumnIndex("total_amount"));
                double balance = cursor.getDouble(cursor.getColumnIndex("balance_amount"));
                int number = cursor.getInt(cursor.getColumnIndex("in_number"));
                int sent = cursor.getInt(cursor.getColumnIndex("in_hasSent"));
                String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
                long remindDate = cursor.getLong(cursor.getColumnIndex("remindDate"));

                Map<String, Object> dataMap = StringAndPrefsUtils.mapOf("invoiceID", id, "prefix", prefix);
                dataMap.put("clientName", clientName);
                dataMap.put("invoiceNumber", number);
                dataMap.put("invoiceDate", date0);
                dataMap.put("dueDate", date1);
                dataMap.put("hasSent", sent);
                dataMap.put("total", total);
                dataMap.put("balance", balance);
                dataMap.put("remindDate", remindDate);

                invA.add(dataMap);
                if(balance <= 0) {
                    invP.add(dataMap);
                } else {
                    invS.add(dataMap);
                }
            }
            // Each per-ID cursor is closed whether or not it had a row.
            cursor.close();
        }

        // Sorted by invoice date, earliest first. Collections.sort is stable, so invoices with
        // equal dates keep their order from invoiceIds.
        Collections.sort(invA, c.dateComparator);
        Collections.sort(invP, c.dateComparator);
        Collections.sort(invS, c.dateComparator);

        refillLists(c, invA, invP, invS);
    }

    /**
     * Refills the shown lists on the main thread, before the message the caller sends next.
     */
    private static void refillLists(final InvoiceDataActivity c, final ArrayList<Map<String, Object>> invA,
                                    final ArrayList<Map<String, Object>> invP, final ArrayList<Map<String, Object>> invS) {
        // Runs on the main thread via resultHandler. The lists are cleared and refilled rather
        // than replaced, so their identity stays the same. Cloning an ArrayList copies only
        // references, so the maps are shared, not duplicated.
        c.resultHandler.post(new Runnable() {
            @Override
            public void run() {
        c.allInvoices.clear();
        c.allInvoices.addAll((ArrayList)invA.clone());
        c.paidInvoices.clear();
        c.paidInvoices.addAll((ArrayList)invP.clone());
        c.unpaidInvoices.clear();
        c.unpaidInvoices.addAll((ArrayList)invS.clone());
            }
        });
    }

    @Override
    public void onDismiss() {
        // Any dialog dismissal counts as a change, so the caller gets RESULT_OK on leaving. The
        // reload then runs off the main thread.
        dataChanged = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An unknown dataType loads nothing but still sends message 0, which re-sends the
                // current lists to the tabs.
                switch (dataType) {
                    case 0:
                        loadInvoicesByPeriod(InvoiceDataActivity.this);
                        break;

                    case 1:
                        loadClientInvoices(InvoiceDataActivity.this);
                        break;

                    case 2:
                        loadInvoicesByIds(InvoiceDataActivity.this);
                        break;
                }
                // Sent after the loader's post, so on the shared main looper queue it is handled
                // after the refill.
                resultHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either of these result codes triggers a reload. Any other code, such as RESULT_CANCELED,
        // leaves the lists as they are.
        if (resultCode == RESULT_OK || resultCode == 883) {
            dataChanged = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    switch (dataType) {
                        case 0:
                            loadInvoicesByPeriod(InvoiceDataActivity.this);
                            break;

                        case 1:
                            loadClientInvoices(InvoiceDataActivity.this);
                            break;

                        case 2:
                            loadInvoicesByIds(InvoiceDataActivity.this);
                            break;
                    }
                    resultHandler.sendEmptyMessage(0);
                }
            });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_data);

        // invoice db data
        dbHelper = new InvoiceDao(this);
        executor = Executors.newSingleThreadExecutor();
        dateComparator = new InvoiceDateComparator();
        allInvoices = new ArrayList<>();
        paidInvoices = new ArrayList<>();
        unpaidInvoices = new ArrayList<>();
        // Starts empty; for a report by item it is replaced by the bundle's "invoiceIDs" list.
        invoiceIds = new ArrayList<>();

        toolbarController = getSupportActionBar();

        // report data type;

        Intent intent = getIntent();
        // All report parameters come in a nested bundle under "data". Without it the activity
        // finishes, but finish() only schedules closing, so the rest of onCreate still runs with
        // dataType 0 and zero times.
        Bundle bundle = intent.getBundleExtra("data");
        if(bundle != null) {
            dataType = bundle.getInt("dataType");
            startTime = bundle.getLong("startTime");
            endTime = bundle.getLong("endTime");
            if(dataType == 0) {
                // groupType only changes the toolbar text and the title wording: 0 month, 1
                // quarter, 2 year. The period itself is already in startTime and endTime.
                int groupType = bundle.getInt("groupType");
                switch (groupType) {
                    case 0:
                        // month sale
                        toolbarController.setTitle(getResources().getString(R.string.sales_by) + " " + getResources().getString(R.string.month));
                        // Shows endTime - 1 as the last date: with endTime at the midnight that
                        // starts the next day, the label ends on the day before.
                        title = bundle.getString("title") + " (" + AppUtils.formatMediumDateAlt(startTime) + " - " + AppUtils.formatMediumDateAlt(endTime - 1) + ")";
                        break;

                    case 1:
                        // quarter salse
                        toolbarController.setTitle(getResources().getString(R.string.sales_by) + " " + getResources().getString(R.string.quarter));
                        title = bundle.getString("title") + " " + getResources().getString(R.string.tax_year) + " (" + AppUtils.formatMediumDateAlt(startTime) + " - " + AppUtils.formatMediumDateAlt(endTime - 1) + ")";
                        break;

                    case 2:
                        // year salse
                        toolbarController.setTitle(getResources().getString(R.string.sales_by) + " " + getResources().getString(R.string.year));
                        title = bundle.getString("title") + " " + getResources().getString(R.string.tax_year) + " (" + AppUtils.formatMediumDateAlt(startTime) + " - " + AppUtils.formatMediumDateAlt(endTime - 1) + ")";
                        break;
                }
            } else if(dataType == 1) {
                // client salse
                toolbarController.setTitle(getResources().getString(R.string.sales_by_client));
                // clientID selects the rows in loadClientInvoices. clientName is copied into every
                // row and shown as the subtitle when it is not empty.
                clientId = bundle.getString("clientID");
                clientName = bundle.getString("clientName");
                title = bundle.getString("title") + "(" + AppUtils.formatMediumDateAlt(startTime) + " - " + AppUtils.formatMediumDateAlt(endTime - 1) + ")";
                if(!TextUtils.isEmpty(clientName)) {
                    toolbarController.setSubtitle(clientName);
                }
            } else if(dataType == 2) {
                // item salse
                toolbarController.setTitle(getResources().getString(R.string.sales_by_item));
                String itemName = bundle.getString("name");
                String unitType = bundle.getString("unitType");
                // These IDs drive loadInvoicesByIds; for this kind startTime and endTime appear
                // only in the title, not in the loading.
                invoiceIds = bundle.getStringArrayList("invoiceIDs");
                String itemCode = bundle.getString("code");
                title = bundle.getString("title") + "(" + AppUtils.formatMediumDateAlt(startTime) + " - " + AppUtils.formatMediumDateAlt(endTime - 1) + ")";
            }

        } else {
            finish();
        }

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        InvoiceListFragment fp1 = null;
        Bundle args = null;
        fragments = new ArrayList();
        // All three tabs start with the same title and no data. What each one shows is set later
        // by position, in resultHandler and in the tab listener.
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    fp1 = new InvoiceListFragment();
                    args = new Bundle();
                    args.putBoolean("showTitle", true);
                    args.putString("title", title);
                    fp1.setArguments(args);
                    fragments.add(fp1);
                    break;

                case 1:
                    fp1 = new InvoiceListFragment();
                    args = new Bundle();
                    args.putBoolean("showTitle", true);
                    args.putString("title", title);
                    fp1.setArguments(args);
                    fragments.add(fp1);
                    break;

                case 2:
                    fp1 = new InvoiceListFragment();
                    args = new Bundle();
                    args.putBoolean("showTitle", true);
                    args.putString("title", title);
                    fp1.setArguments(args);
                    fragments.add(fp1);
                    break;
            }
        }
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this, 1);
        pagerAdapter.setPages(fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Each selection re-sends the list for that position (0 all, 1 unpaid, 2 paid), as
            // resultHandler does, and replaces the arguments with the title and that list.
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                InvoiceListFragment fragment = (InvoiceListFragment)fragments.get(position);
                Bundle args = new Bundle();
                args.putBoolean("showTitle", true);
                args.putString("title", title);
                if(position == 0) {
                    args.putSerializable("data", allInvoices);
                    fragment.setData(allInvoices);
                } else if(position == 1) {
                    args.putSerializable("data", unpaidInvoices);
                    fragment.setData(unpaidInvoices);
                } else if(position == 2) {
                    args.putSerializable("data", paidInvoices);
                    fragment.setData(paidInvoices);
                }
                fragment.setArguments(args);
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }

            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Initial load, submitted after the fragments exist so that message 0 has tabs to fill.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                switch (dataType) {
                    case 0:
                        loadInvoicesByPeriod(InvoiceDataActivity.this);
                        break;

                    case 1:
                        loadClientInvoices(InvoiceDataActivity.this);
                        break;

                    case 2:
                        loadInvoicesByIds(InvoiceDataActivity.this);
                        break;
                }
                resultHandler.sendEmptyMessage(0);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Acts only on ACTION_DOWN of back; dataChanged decides whether the caller sees
                // RESULT_OK before finishing.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (dataChanged) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the toolbar's up button, closes the activity the same way back
        // does.
        if (dataChanged) {
            setResult(RESULT_OK);
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops refills and messages still queued on the main thread so no tab is updated after
        // destruction. shutdown lets submitted loads finish but accepts no new ones.
        resultHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }
}
