/*
 * Lets the user type a unit type or pick one from earlier names stored in the database. Those
 * names are shown as a grid, and an edit mode removes entries from the shown list. A single worker
 * thread loads distinct non-empty names into historyItems, then sends an empty message to handler,
 * which reveals and refreshes the grid. Saving returns the text field's value with the position
 * received from the caller.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import app.adapter.UnitTypeAdapter;
import app.list.PasswordLockActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UnitTypeActivityTab extends PasswordLockActivity{
    /**
     * Stays -1 unless the caller sent "position"; it is returned unchanged with the result.
     */
    public int selectedPosition=-1;
    public EditText titleEdit;
    public GridView historyGrid;
    public ArrayList<String> historyItems;
    public TextView editButton,doneButton;
    public LinearLayout historyLayout;
    public String unitType;
    public InvoiceDao dbHelper;
    public UnitTypeAdapter historyAdapter;

    public ExecutorService executor;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_type);
        setDialogSize();
        dbHelper=new InvoiceDao(UnitTypeActivityTab.this);
        executor = Executors.newFixedThreadPool(1);
        Intent intent = getIntent();
        if (intent != null) {
            unitType = intent.getStringExtra("unit_type");
            if (intent.hasExtra("position")) {
                selectedPosition = intent.getIntExtra("position", -1);
            }
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.unit_type);

        historyItems=new ArrayList<>();
        titleEdit=findViewById(R.id.title_et);
        historyLayout=findViewById(R.id.history_ll);
        editButton=findViewById(R.id.edit_tv);
        doneButton=findViewById(R.id.done_tv);
        historyGrid=findViewById(R.id.gridView);
        historyAdapter=new UnitTypeAdapter(this);
        historyAdapter.setNames(historyItems);
        historyGrid.setAdapter(historyAdapter);

        // Edit turns on deletable rows and shows Done; Done turns them off again.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneButton.setVisibility(View.VISIBLE);
                historyAdapter.deletable = Boolean.TRUE;
                historyAdapter.notifyDataSetChanged();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                historyAdapter.deletable = Boolean.FALSE;
                historyAdapter.notifyDataSetChanged();
                doneButton.setVisibility(View.GONE);
            }
        });
        // Removing an entry only changes the in-memory list; no database call is made here.
        historyAdapter.cancelListener = new UnitTypeAdapter.OnCancelListener() {
            @Override
            public void onCancel(int position) {
                historyItems.remove(position);
                historyAdapter.setNames(historyItems);
                historyAdapter.notifyDataSetChanged();
            }
        };
        // Tapping a name copies it into the field and highlights that cell; the field text is what
        // save returns.
        historyAdapter.typeClickListener = new UnitTypeAdapter.OnTypeClickListener() {
            @Override
            public void onTypeClick(int position) {
                unitType = historyItems.get(position);
                titleEdit.setText(unitType);
                historyAdapter.selectedPosition = position;
                historyAdapter.notifyDataSetChanged();
            }
        };
        if(!TextUtils.isEmpty(unitType)) {
            titleEdit.setText(unitType);
        }
        // Names are read off the main thread; empty names and duplicates are skipped. The adapter
        // is only refreshed once the handler runs.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor=dbHelper.queryUnitTypes(MyApplication.userId);
                Log.e("unit type history",cursor.getCount()+"     ");
                while (cursor.moveToNext()){
                    String name=cursor.getString(cursor.getColumnIndex("name"));
                    if(!TextUtils.isEmpty(name)){
                        if(!historyItems.contains(name)){
                            Log.e("type name",name+"     ");
                            historyItems.add(name);
                        }
                    }
                }
                cursor.close();
                UnitTypeActivityTab.this.handler.sendEmptyMessage(-1);
            }
        });

    }
    /**
     * Created during construction with no looper argument, so it runs on the main thread. The
     * history section appears only when at least one name loaded, and edit mode is reset.
     */
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(historyItems.size()>0){
                historyLayout.setVisibility(View.VISIBLE);
                historyAdapter.setNames(historyItems);
                historyAdapter.deletable = Boolean.FALSE;
                historyAdapter.notifyDataSetChanged();
            }
        }
    };
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the save item sets a result, taking the field text over any earlier tap. Every
        // item, including home, then closes the screen through onBackPressed.
        if (id == R.id.save) {
            if (titleEdit.getText() != null) {
                unitType = titleEdit.getText().toString();
            }
            Intent intent = new Intent();
            intent.putExtra("unit_type", unitType);
            intent.putExtra("position", selectedPosition);
            setResult(RESULT_OK, intent);
        }
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loader thread from taking further tasks once the screen is gone.
        executor.shutdown();
    }
}
