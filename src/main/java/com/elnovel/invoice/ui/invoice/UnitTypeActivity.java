/*
 * Lets the user type a unit type or pick one from past entries, and returns it with the list
 * position the screen was opened for. onCreate reads the current value and position from the
 * intent, then loads the distinct non-empty names stored for MyApplication.userId on a one-thread
 * executor. The worker fills typeNames and posts an empty message to TypeHandler, which on the
 * main thread shows the history grid and turns delete mode off. Edit and Done switch the adapter's
 * delete mode, and tapping a name copies it into the text field. The save item returns the field
 * text, and every menu item ends with onBackPressed.
 */
package com.elnovel.invoice.ui.invoice;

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

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import app.adapter.UnitTypeAdapter;
import base.BaseActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UnitTypeActivity extends BaseActivity {

    public ArrayList<String> typeNames;
    public GridView typeGrid;
    public UnitTypeAdapter typeAdapter;
    public LinearLayout historyLayout;
    public TextView editButton, doneButton;
    public String selectedType;
    /**
     * -1 when the intent gave no position; it is returned unchanged so the caller can tell which
     * row to update.
     */
    public int position = -1;
    public EditText titleEdit;


    public InvoiceDao database;
    public ExecutorService executor;
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the activity, which
     * is the main thread, so handleMessage may update views.
     */
    public TypeHandler handler = new  TypeHandler();
    private class TypeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no history the grid section stays as the layout declares it.
            if(typeNames.size() >0){
                historyLayout.setVisibility(View.VISIBLE);
                typeAdapter.setNames(typeNames);
                typeAdapter.deletable = Boolean.FALSE;
                typeAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_type);
        database = new InvoiceDao(this);
        executor = Executors.newFixedThreadPool(1);


        Intent intent = getIntent();
        if(intent != null) {
            selectedType = intent.getStringExtra("unit_type");
            if (intent.hasExtra("position")){
                 position = intent.getIntExtra("position", -1);
            }
        }

        getSupportActionBar().setTitle(R.string.unit_type);

        typeNames = new ArrayList<>();

        titleEdit = (EditText) findViewById(R.id.title_et);
        historyLayout = (LinearLayout) findViewById(R.id.history_ll);
        editButton = (TextView) findViewById(R.id.edit_tv);
        doneButton = (TextView) findViewById(R.id.done_tv);
        typeGrid = (GridView) findViewById(R.id.gridView);
        typeAdapter = new UnitTypeAdapter(this);
        typeAdapter.setNames(typeNames);
        typeGrid.setAdapter(typeAdapter);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButton.setVisibility(View.VISIBLE);
                typeAdapter.deletable = Boolean.TRUE;
                typeAdapter.notifyDataSetChanged();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeAdapter.deletable = Boolean.FALSE;
                typeAdapter.notifyDataSetChanged();
                doneButton.setVisibility(View.GONE);
            }
        });

        typeAdapter.cancelListener = new UnitTypeAdapter.OnCancelListener() {
            @Override
            public void onCancel(int position) {
                // Removes the name only from the in-memory list; nothing is deleted from the
                // database here.
                typeNames.remove(position);
                typeAdapter.setNames(typeNames);
                typeAdapter.notifyDataSetChanged();
            }
        };

        typeAdapter.typeClickListener = new UnitTypeAdapter.OnTypeClickListener() {
            @Override
            public void onTypeClick(int poistion) {
                // The tapped name also becomes the adapter's highlighted item.
                selectedType = typeNames.get(poistion);
                titleEdit.setText(selectedType);
                typeAdapter.selectedPosition = poistion;
                typeAdapter.notifyDataSetChanged();

            }
        };

        // A non-empty incoming value fills the text field so that saving without changes returns
        // it.
        if(!TextUtils.isEmpty(selectedType)){
            titleEdit.setText(selectedType);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = database.queryUnitTypes(MyApplication.userId);
                Log.e("unit type history" , cursor.getCount() + "     ");
                while (cursor.moveToNext()){
                    String typeName = cursor.getString(cursor.getColumnIndex("name"));
                    // Empty names and repeats are skipped, so each name shows once.
                    if(!TextUtils.isEmpty(typeName) && !typeNames.contains(typeName)){
                        Log.e("type name", typeName + "     ");
                        typeNames.add(typeName);
                    }
                }
                cursor.close();
                // handleMessage does not read the message code.
                handler.sendEmptyMessage(-1);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save){

            // The text field wins over a tapped name; a cleared field returns an empty string.
            if(titleEdit.getText() != null){
                selectedType = titleEdit.getText().toString();
            }

            Intent intent = new Intent();
            intent.putExtra("unit_type", selectedType);
            intent.putExtra("position", position);
            this.setResult(RESULT_OK, intent);

        }
        // Runs for every menu item, so home closes without a result (RESULT_CANCELED), and save
        // closes after setResult.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
