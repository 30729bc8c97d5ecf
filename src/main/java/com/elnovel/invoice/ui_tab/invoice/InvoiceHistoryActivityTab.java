/*
 * Lists the history of one invoice or estimate, named by the "data_id" extra; "data_type" 0 gives
 * the invoice title and any other value the estimate title. A single background thread reads the
 * numbering prefixes and the history rows, turns each row's type code into a localized title, and
 * collects InvoiceRecord objects in historyItems. It then messages uiHandler, which copies
 * historyItems into the adapter and refreshes the list. Titles for link-related codes include the
 * linked document's number, preceded by the stored invoice or estimate prefix.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import app.adapter.DataListAdapter;
import app.list.PasswordLockActivity;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.view.AZSearchView;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.appbar.AppBarLayout;

import model.InvoiceRecord;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class InvoiceHistoryActivityTab extends PasswordLockActivity {

    /**
     * Read from the stored numbering JSON keys "in_prefix" and "es_prefix"; set to "" just before
     * use when nothing was read.
     */
    public String invoicePrefix;
    public String estimatePrefix;

    public ListView listView;

    public DataListAdapter adapter;
    public String dataId;
    public int dataType;
    public InvoiceDao dbHelper;
    /**
     * Written only by the background task and read by uiHandler after that task's single message,
     * which is sent once the last row is added.
     */
    public ArrayList<InvoiceRecord> historyItems;
    public ExecutorService executor;
    /**
     * Bound to the looper that is current when the activity object is built, so handleMessage runs
     * there and may touch the adapter; the contents of the message are ignored.
     */
    public Handler uiHandler=new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clearing first makes the adapter mirror historyItems exactly instead of appending to
            // earlier contents.
            adapter.items.clear();
            adapter.items.addAll(historyItems);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_list);
        setDialogSize();
        Intent intent=getIntent();
        dataId=intent.getStringExtra("data_id");
        dataType=intent.getIntExtra("data_type",0);
        dbHelper=new InvoiceDao(this);
        historyItems=new ArrayList<>();
        // The single-thread executor runs the one load task below; shutdown() after submitting it
        // lets that task finish but accepts no more tasks.
        executor= Executors.newSingleThreadExecutor();

        AppBarLayout appbarLayout=(AppBarLayout)findViewById(R.id.appbar);
        appbarLayout.setVisibility(View.VISIBLE);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.nav_close);
        // This generic title is replaced just below by the invoice or estimate title.
        toolbar.setTitle(R.string.history);
        setSupportActionBar(toolbar);
        if(dataType==0){
            toolbar.setTitle(getResources().getString(R.string.invoice_history));
        }else{
            toolbar.setTitle(getResources().getString(R.string.estimate_history));
        }
        AZSearchView azView=(AZSearchView)findViewById(R.id.azView);
        // The shared list layout's AZSearchView is hidden on this screen.
        azView.setVisibility(View.GONE);
        listView=(ListView)findViewById(R.id.listView);
        adapter=new DataListAdapter(this);
        listView.setAdapter(adapter);

        executor.execute(new Runnable() {

            @Override
            public void run() {

                String itemId=dataId;
                String preJsonString = dbHelper.getNumberingInfo(MyApplication.userId);

                // With no stored numbering info, or on a JSON error, the prefixes stay null and
                // the titles show the bare number.
                if(!TextUtils.isEmpty(preJsonString)){
                    try{
                        JSONObject jsonObject=new JSONObject(preJsonString);
                        invoicePrefix=jsonObject.optString("in_prefix");
                        estimatePrefix=jsonObject.optString("es_prefix");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Each row becomes one record, in the order the query returns the rows.
                Cursor cursor=dbHelper.queryHistory(itemId);
                while (cursor.moveToNext()){
                    long date=cursor.getLong(cursor.getColumnIndex("data_date0"));
                    int type=cursor.getInt(cursor.getColumnIndex("data_type"));
                    double payAmount=cursor.getDouble(cursor.getColumnIndex("pay_amount"));
                    long createTime=cursor.getLong(cursor.getColumnIndex("data_createAt"));
                    // data_link_id names the other document for codes 11 to 13.
                    String invoiceId1=cursor.getString(cursor.getColumnIndex("data_link_id"));

                    InvoiceRecord record=new InvoiceRecord();
                    record.type=type;
                    record.date=date;
                    record.payAmount=payAmount;
                    record.createAt=createTime;
                    String message="";
                    // Codes 0 to 16 pick the title; any other code, or a link lookup that finds no
                    // row, leaves an empty title, but the record is still listed.
                    switch (type){
                        case 0:{
                            message=getResources().getString(R.string.create_invoice);
                            break;
                        }
                        case 1:{
                            message=getResources().getString(R.string.create_estimate);
                            break;
                        }
                        case 2:{
                            message=getResources().getString(R.string.edit);
                            break;
                        }
                        case 3:{
                            // Payments add the row's date as formatted by formatMediumDateAlt.
                            message=getResources().getString(R.string.pay_on)+" "+ AppUtils.formatMediumDateAlt(date);
                            break;
                        }
                        case 4:{
                            message=getResources().getString(R.string.delete_payment);
                            break;
                        }
                        case 5:{
                            message=getResources().getString(R.string.send_email);
                            break;
                        }
                        case 6:{
                            message=getResources().getString(R.string.send_message);
                            break;
                        }
                        case 7:{
                            message=getResources().getString(R.string.share);
                            break;
                        }
                        case 8:{
                            message=getResources().getString(R.string.mark_as_sent);
                            break;
                        }
                        case 9:{
                            message=getResources().getString(R.string.mark_as_unsent);
                            break;
                        }
                        case 10:{
                            // Conversion from an estimate reads data_link_estimate from this
                            // document's own row (itemId), not from the history row, then loads
                            // that estimate to get its number; with the prefix "EST" and number
                            // 12, the title ends in "#EST12".
                            Cursor valutCursor = dbHelper.getInvoiceCursor(itemId);
                            if(valutCursor.getCount()>0){

                                String linkId= app.outline.StringAndPrefsUtils.firstRowString(valutCursor,"data_link_estimate");
                                Log.e("his estimate_id",linkId+" ");
                                if(!TextUtils.isEmpty(linkId)){
                                    Cursor linkCursor = dbHelper.getInvoiceCursor(linkId);
                                    if(linkCursor.getCount()>0){
                                        int linkNumber=app.invoice.AppUtils.getIntColumn(linkCursor,"in_number");
                                        if(TextUtils.isEmpty(estimatePrefix)){
                                            estimatePrefix="";
                                        }
                                        message=getResources().getString(R.string.convert_from_estimate)+"#"+estimatePrefix+linkNumber;

                                    }
                                    // Each cursor is closed inside the branch that opened it.
                                    linkCursor.close();
                                }

                            }
                            valutCursor.close();
                            break;
                        }
                        case 11:{
                            // Codes 11 to 13 look up the document named by the row's data_link_id;
                            // 11 uses the estimate prefix, while 12 and 13 use the invoice prefix.
                            Cursor linkCursor =dbHelper.getInvoiceCursor(invoiceId1);
                            if(linkCursor.getCount()>0){
                                int linkNumber=app.invoice.AppUtils.getIntColumn(linkCursor,"in_number");
                                if(TextUtils.isEmpty(estimatePrefix)){
                                    estimatePrefix="";
                                }
                                message=getResources().getString(R.string.estimate)+"#"+estimatePrefix+linkNumber+" "+
                                        getResources().getString(R.string.delete);

                            }
                            linkCursor.close();
                            break;
                        }
                        case 12:{
                            Cursor linkCursor =dbHelper.getInvoiceCursor(invoiceId1);
                            if(linkCursor.getCount()>0){
                                int linkNumber=app.invoice.AppUtils.getIntColumn(linkCursor,"in_number");
                                if(TextUtils.isEmpty(invoicePrefix)){
                                    invoicePrefix="";
                                }
                                message=getResources().getString(R.string.convert_to_invoice)+"#"+invoicePrefix+linkNumber;

                            }
                            linkCursor.close();
                            break;
                        }
                        case 13:{
                            Cursor linkCursor =dbHelper.getInvoiceCursor(invoiceId1);
                            if(linkCursor.getCount()>0){
                                int linkNumber=app.invoice.AppUtils.getIntColumn(linkCursor,"in_number");
                                if(TextUtils.isEmpty(invoicePrefix)){
                                    invoicePrefix="";
                                }
                                message=getResources().getString(R.string.invoice)+"#"+invoicePrefix+linkNumber+" "+
                                        getResources().getString(R.string.delete);

                            }
                            linkCursor.close();
                            break;
                        }
                        case 14:{
                            message=getResources().getString(R.string.pending);
                            break;
                        }
                        case 15:{
                            message=getResources().getString(R.string.approve);
                            break;
                        }
                        case 16:{
                            message=getResources().getString(R.string.decline);
                            break;
                        }
                        default:
                            break;
                    }
                    record.title=message;
                    historyItems.add(record);
                }
                cursor.close();
                // Sent only after every row has been read and the cursor closed, so the list is
                // filled in one step.
                uiHandler.sendEmptyMessage(0);
            }
        });
        executor.shutdown();



    }
    /**
     * Every menu item finishes the screen.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

}
