/*
 * Creates, edits or deletes one expense category, choosing its icon from a grid backed by the
 * category_icon typed array. A non-empty cate_id in the starting intent selects edit mode and
 * shows the delete button; otherwise the screen creates a new category. Each change is written to
 * the local InvoiceDao first, on the main thread. The cloud call then runs on a single-thread
 * executor, and markCategorySynced records the sync time only when that call returns normally.
 * After any accepted change the screen sets RESULT_OK and finishes without waiting for the cloud
 * work.
 */
package com.elnovel.invoice.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import app.adapter.CategoryIconAdapter;

import base.BaseActivity;

import cloud.CloudSync;


import androidx.appcompat.app.ActionBar;

import model.Category;

import app.util.AppUtils;
import app.invoice.SyncHelper;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewCategoryActivity extends BaseActivity {
    public InvoiceDao database;
    public EditText nameEditText;
    public ImageView iconImageView;
    public GridView iconGrid;

    public LinearLayout deleteButton;

    public TypedArray iconArray;
    public CategoryIconAdapter iconAdapter;
    /**
     * Index into the category_icon array rather than a resource id. It is used when the intent
     * gives no icon.
     */
    public int selectedIcon = 17;
    public ExecutorService executor;

    public String categoryId;
    public String categoryName;
    /**
     * Decided once in onCreate and not changed afterwards. It picks the title, the delete button's
     * visibility and the save path.
     */
    public Boolean isEdit = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_category);

        ActionBar actionBar = getSupportActionBar();

        // Obtained here and recycled in onDestroy. The adapter and the preview read resource ids
        // from it by position.
        iconArray = getResources().obtainTypedArray(R.array.category_icon);

        database = new InvoiceDao(this);
        executor = Executors.newSingleThreadExecutor();

        Intent cate_it = getIntent();
        if (cate_it != null) {
            if (cate_it.hasExtra("cate_id")) {
                categoryId = cate_it.getStringExtra("cate_id");
                selectedIcon = cate_it.getIntExtra("cate_icon", 17);
                categoryName = cate_it.getStringExtra("cate_name");
            }
        }
        // TextUtils.isEmpty treats both a missing extra (null) and an empty string as create mode.
        if (!TextUtils.isEmpty(categoryId)) {
            isEdit = true;
        } else {
            isEdit = false;
        }
        nameEditText = findViewById(R.id.name_et);
        iconImageView = findViewById(R.id.icon_iv);
        iconGrid = findViewById(R.id.gridView);
        deleteButton = findViewById(R.id.delete_bt);


        if (isEdit) {
            actionBar.setTitle(getResources().getString(R.string.edit_category));
            deleteButton.setVisibility(View.VISIBLE);
            nameEditText.setText(categoryName);
            iconImageView.setImageResource(iconArray.getResourceId(selectedIcon, 17));
        } else {
            actionBar.setTitle(getResources().getString(R.string.new_category));
            deleteButton.setVisibility(View.GONE);
        }
        iconImageView.setImageResource(iconArray.getResourceId(selectedIcon, 17));
        iconAdapter = new CategoryIconAdapter(this, iconArray);
        // The adapter's selected index is seeded from the same value, so the grid marks the icon
        // that is shown in the preview.
        iconAdapter.selectedIcon = selectedIcon;
        iconGrid.setAdapter(iconAdapter);
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is stored as the icon index, later saved as category.icon.
                selectedIcon = position;
                // A tap changes only the in-memory choice. Nothing is saved until the save action.
                iconImageView.setImageResource(iconArray.getResourceId(position, 17));
                iconAdapter.selectedIcon = position;
                iconAdapter.notifyDataSetChanged();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reachable only in edit mode, because the button is gone otherwise, so categoryId
                // is set here.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NewCategoryActivity.this);
                builder.setMessage(R.string.delete_category_msg);
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The local record changes at once with wall-clock time, and the cloud
                        // delete runs later on the executor with AppUtils.getNetworkTime. markCategorySynced runs only
                        // if the cloud call returns without throwing. A failure is only printed,
                        // so the local change stays.
                        long fulltime = System.currentTimeMillis();
                        database.markCategoryDeleted(categoryId, MyApplication.userId, fulltime);

                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                long fulltime = AppUtils.getNetworkTime();
                                try {
                                    CloudSync.deleteItem(categoryId, MyApplication.userId, fulltime);
                                    database.markCategorySynced(MyApplication.userId, categoryId, fulltime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // The executor task may still be running when the screen closes.
                        // onDestroy's shutdown lets an already queued task finish.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.save) {
            if (nameEditText.getText() != null) {
                // The name is taken trimmed, so a name of only spaces counts as empty and is
                // rejected.
                categoryName = app.invoice.AppUtils.getTrimmedText(nameEditText);
            }
            if (TextUtils.isEmpty(categoryName) || categoryName.length() <= 0) {
                Toast.makeText(NewCategoryActivity.this, getResources().getString(R.string.enter_category_name), Toast.LENGTH_LONG).show();
            } else {
                if (!isEdit) {
                    // Only new categories are checked by name. The edit path below saves without
                    // this check.
                    boolean checkResult = database.hasCategory(categoryName);
                    if (!checkResult) {
                        // A fresh random id is used both for the local row and for the cloud
                        // item's DataID.
                        categoryId = UUID.randomUUID().toString();
                        long fulltime = System.currentTimeMillis();
                        Category category = new Category();
                        category.id = categoryId;
                        category.icon = selectedIcon;
                        category.name = categoryName;
                        // The local record carries device time, while the cloud item and the
                        // synced mark use the network time taken on the executor.
                        category.syncAt = fulltime;
                        database.insertCategory(MyApplication.userId, category, 0);

                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The same syncTime value is written as the item's SyncAt and
                                // passed to markCategorySynced, so both record the same moment.
                                long currentTime = AppUtils.getNetworkTime();
                                // Uses the same Category object that was inserted locally,
                                // captured by the runnable.
                                String jsdata = SyncHelper.categoryToJson(category);
                                InvoiceTable item = new InvoiceTable();
                                item.setDataID(categoryId);
                                item.setUserID(MyApplication.userId);
                                item.setContentInfo(jsdata);
                                item.setSyncAt(AppUtils.formatIsoDateGmt(currentTime));
                                item.setDataType("7");

                                try {
                                    CloudSync.saveTable(item);
                                    database.markCategorySynced(MyApplication.userId, categoryId, currentTime);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        // When the name exists, the screen stays open so the user can change it.
                        Toast.makeText(NewCategoryActivity.this, getResources().getString(R.string.category_exist), Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    // The local row is updated by id with the new name and icon index before the
                    // cloud call.
                    database.updateCategory(categoryId, categoryName, selectedIcon);

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            long currentTime = AppUtils.getNetworkTime();
                            // Built from the activity's fields when the task runs. Those fields
                            // are not changed after save, because the screen finishes right away.
                            final Category category = new Category();
                            category.id = categoryId;
                            category.icon = selectedIcon;
                            category.name = categoryName;
                            Log.e("edit cate ?>", categoryId + " " + MyApplication.userEmail + "  " + MyApplication.userId);
                            try {
                                CloudSync.updateCategory(category, MyApplication.userId, currentTime);
                                database.markCategorySynced(MyApplication.userId, categoryId, currentTime);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
                // This is reached for every non-empty name, except a new name that already exists.
                setResult(RESULT_OK);
                finish();
            }
        }
        // Reached after finish() too. A duplicate new name returns earlier with true, so the
        // screen stays open.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops new submissions but lets queued sync tasks finish after the screen is
        // gone.
        executor.shutdown();
        iconArray.recycle();
    }
}
