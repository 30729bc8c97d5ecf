/*
 * Lists the expenses of one category between two times. onCreate reads the category id and name, a
 * title, the time range and groupType from the "data" bundle extra, sets up the list and queues
 * loadExpenses on a single-thread executor. loadExpenses reads the rows and posts a refill of
 * items to the handler, and the empty message sent after it makes refreshHandler pass items to the
 * adapter. Tapping a row opens ExpenseDetailsActivity with request code 856. A RESULT_OK from that
 * screen reloads the list and marks the data changed, so leaving returns RESULT_OK to the caller.
 */
package com.elnovel.invoice.ui.report;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.item.ExpenseDetailsActivity;
import com.elnovel.invoicepro.a.R;


import androidx.appcompat.app.ActionBar;

import app.invoice.draw.CommonUtils;

import app.adapter.ExpenseListAdapter;
import app.outline.StringAndPrefsUtils;

import app.util.AppUtils;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExpenseDataActivity extends BaseActivity {
    /**
     * Keeps one list object for the activity's lifetime; click positions index it directly because
     * the adapter is given this same list.
     */
    public ArrayList<Map<String, Object>> items;
    public ExpenseListAdapter adapter;

    public InvoiceDao dbHelper;
    public ExecutorService executor;

    public ListView listView;
    public TextView titleView;
    public ActionBar actionBar;

    public String cateName,cateId;
    public long startTime,endTime;
    /**
     * 0 shows the plain title; any other value appends the month range of startTime and endTime.
     */
    public int groupType=0;

    /**
     * Set only after a reload caused by the details screen; back and menu handlers then report
     * RESULT_OK.
     */
    public boolean dataChanged = false;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the details screen reloads; any other request or result code is
        // ignored.
        if(requestCode==856 && resultCode == Activity.RESULT_OK){
            dataChanged = true;
            executor.execute(new Runnable() {
                public void run() {
                    loadExpenses();
                    refreshHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        dbHelper = new InvoiceDao(this);
        executor = Executors.newSingleThreadExecutor();
        items = new ArrayList<>();

        Intent intent = getIntent();
        // The bundle must be present, since every value below comes from it; a missing long or int
        // reads as 0.
        Bundle bundle = intent.getBundleExtra("data");

        cateName = bundle.getString("cate_name");
        cateId = bundle.getString("cate_id");
        String title = bundle.getString("title");
        startTime = bundle.getLong("startTime");
        endTime = bundle.getLong("endTime");
        groupType = bundle.getInt("groupType");

        actionBar = this.getSupportActionBar();
        actionBar.setTitle(R.string.expense_by_category);
        actionBar.setSubtitle(cateName);

        titleView = (TextView) findViewById(R.id.title_tv);

        listView = (ListView) findViewById(R.id.listView);
        listView.setDividerHeight(0);

        titleView.setVisibility(View.VISIBLE);
        if(groupType == 0){
            titleView.setText(title);
        }else{
            titleView.setText(title+ " ("+AppUtils.formatMonthYear(startTime)+" - "+AppUtils.formatMonthYear(endTime)+")");
        }

        adapter = new ExpenseListAdapter(this);
        listView.setAdapter(adapter);

        // First load; the message is queued behind the refill runnable on the same handler, so the
        // adapter sees the loaded rows.
        executor.execute(new Runnable() {
            public void run() {
                loadExpenses();
                refreshHandler.sendEmptyMessage(0);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listAdapter, View view, int position, long itemId) {
                Map<String, Object> map = items.get(position);
                // The row's data_id is read through CommonUtils.appendMapValue and sent as the
                // "data_id" extra; the reply is handled in onActivityResult under code 856.
                String dataID = CommonUtils.appendMapValue(map, "data_id", new StringBuilder(), "");

                Intent intent = new Intent(ExpenseDataActivity.this, ExpenseDetailsActivity.class);
                intent.putExtra("data_id", dataID);
                startActivityForResult(intent, 856);
            }
        });
    }

    private void loadExpenses() {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        String categoryName = null;
        int categoryIcon = 0;
        // The category name and icon come from the category row. With no row, every expense map
        // gets a null name and icon 0.
        Cursor cur = dbHelper.queryCategory(cateId, MyApplication.userId);
        if (cur.getCount() > 0) {
            categoryName = StringAndPrefsUtils.firstRowString(cur, "c_name");
            categoryIcon = cur.getInt(cur.getColumnIndex("c_icon"));
        }
        cur.close();

        // Rows are filtered by user, category, company and the startTime to endTime range.
        Cursor cursor = dbHelper.queryCategoryExpensesBetween(MyApplication.userId,cateId,startTime,endTime,MyApplication.companyId);
        while (cursor.moveToNext()) {
            String dataID = cursor.getString(cursor.getColumnIndex("data_id"));
            String itemName = cursor.getString(cursor.getColumnIndex("item_name"));
            double amount = cursor.getDouble(cursor.getColumnIndex("item_e_amount"));
            double tax = cursor.getDouble(cursor.getColumnIndex("item_e_tax"));
            String description = cursor.getString(cursor.getColumnIndex("data_description"));
            long expenseDate = cursor.getLong(cursor.getColumnIndex("data_date0"));
            String attachment = cursor.getString(cursor.getColumnIndex("item_e_attachment"));

            // data_id is the key the click listener reads back when opening the details screen.
            Map<String, Object> map = StringAndPrefsUtils.mapOf("data_id", dataID, "name", itemName);
            map.put("cate_name", categoryName);
            map.put("amount", amount);
            map.put("cate_icon", categoryIcon);
            map.put("tax", tax);
            map.put("description", description);
            map.put("date", expenseDate);
            map.put("attachment", attachment);
            list.add(map);
        }
        cursor.close();

        // Refills the shared list on the main thread, after the cursor has been read. items keeps
        // its identity, and it is the list given to the adapter.
        final ArrayList<Map<String, Object>> result = list;
        refreshHandler.post(new Runnable() {
            public void run() {
                items.clear();
                items.addAll((ArrayList<Map<String, Object>>) result.clone());
            }
        });
    }

    public Handler refreshHandler=new Handler(Looper.myLooper()){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // The title is hidden whenever the list is empty, including the one shown in onCreate.
            if(items.size()<=0){
                titleView.setVisibility(View.GONE);
            }else{
                titleView.setVisibility(View.VISIBLE);
            }
            // The same items object is passed on each refresh; notifyDataSetChanged redraws it
            // with the new rows.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // On back key down, reports RESULT_OK only if a reload followed an edit, then
            // finishes; the event still reaches the superclass.
            if (dataChanged) setResult(Activity.RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // shutdown takes no new tasks, but a load already running still completes and posts its
        // refill.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, the home button included, closes the screen under the same result rule as
        // the back key.
        if (dataChanged) setResult(Activity.RESULT_OK);
        finish();
        return super.onOptionsItemSelected(item);
    }
}
