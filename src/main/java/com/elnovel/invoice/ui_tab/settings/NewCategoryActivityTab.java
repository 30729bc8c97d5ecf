/*
 * Lets the user create a category, or edit or delete an existing one, each with a name and an icon
 * chosen from a grid. A "cate_id" extra in the launching intent switches the screen into edit mode
 * and preloads the name and icon. Each save or delete writes the local database first on the UI
 * thread, returns RESULT_OK and finishes. It then queues the cloud call on a single background
 * thread. A category is marked synced with the network timestamp only when that cloud call returns
 * without throwing. The grid listener, the save path and the adapter all share the iconIndex
 * field.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import app.adapter.CategoryIconAdapter;
import app.invoice.SyncHelper;
import app.list.PasswordLockActivity;
import model.Category;
import app.util.AppUtils;
import cloud.CloudSync;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoicepro.a.R;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewCategoryActivityTab extends PasswordLockActivity {
    public String categoryId;
    public String categoryName;
    public Boolean editMode = false;
    /**
     * This is the icon position in the category_icon array. It is used for new categories and as
     * the fallback when an edit intent carries no "cate_icon" extra.
     */
    public int iconIndex = 17;

    public EditText nameEditText;
    public ImageView iconImageView;
    public GridView iconGridView;
    public LinearLayout deleteButton;

    public TypedArray iconArray;
    public CategoryIconAdapter iconAdapter;
    public InvoiceDao database;
    /**
     * There is one worker thread, so queued cloud calls run one at a time, in the order they were
     * submitted.
     */
    public ExecutorService executor;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_category);

        setDialogSize();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        iconArray = getResources().obtainTypedArray(R.array.category_icon);
        database = new InvoiceDao(NewCategoryActivityTab.this);
        executor = Executors.newSingleThreadExecutor();

        Intent intent = getIntent();
        if (intent != null) {
            // The icon and the name are read only when "cate_id" is present; otherwise both keep
            // their defaults.
            if (intent.hasExtra("cate_id")) {
                categoryId = intent.getStringExtra("cate_id");
                iconIndex = intent.getIntExtra("cate_icon", 17);
                categoryName = intent.getStringExtra("cate_name");
            }
        }

        // A missing or empty id both count as a new category, so an empty "cate_id" still opens
        // the create screen.
        if (!TextUtils.isEmpty(categoryId))
            editMode = true;
        else
            editMode = false;

        nameEditText = findViewById(R.id.name_et);
        iconImageView = findViewById(R.id.icon_iv);
        iconGridView = findViewById(R.id.gridView);
        deleteButton = findViewById(R.id.delete_bt);


        if (editMode) {
            getSupportActionBar().setTitle(getResources().getString(R.string.edit_category));
            deleteButton.setVisibility(View.VISIBLE);

            nameEditText.setText(categoryName);
            iconImageView.setImageResource(iconArray.getResourceId(iconIndex, 17));
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.new_category));
            deleteButton.setVisibility(View.GONE);
        }

        // This runs in both modes, so a new category starts out showing the icon at position 17.
        iconImageView.setImageResource(iconArray.getResourceId(iconIndex, 17));

        iconAdapter = new CategoryIconAdapter(this, iconArray);
        // selectedIcon tells the adapter which cell to highlight. It has to match iconIndex, both
        // here and after every grid click.
        iconAdapter.selectedIcon = iconIndex;
        iconGridView.setAdapter(iconAdapter);

        // The grid position i is used directly as an index into iconArray. This holds only because
        // the adapter is built from that same array, in the same order.
        iconGridView.setOnItemClickListener((adapterView, view, i, l) -> {
            iconIndex = i;
            iconImageView.setImageResource(iconArray.getResourceId(iconIndex, 17));
            iconAdapter.selectedIcon = iconIndex;
            iconAdapter.notifyDataSetChanged();
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewCategoryActivityTab.this);
                builder.setMessage(R.string.delete_category_msg);
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        long updateTime = System.currentTimeMillis();
                        // The row is marked deleted locally with device time before any network
                        // work. The screen therefore reflects the delete even if the cloud call
                        // later fails.
                        database.markCategoryDeleted(categoryId, MyApplication.userId, updateTime);
                        // This runs after finish(). getNetworkTime() sits outside the try block.
                        // markCategorySynced is reached only when the cloud delete did not throw.
                        executor.execute(()->{
                            long timestamp = AppUtils.getNetworkTime();
                            try {
                                CloudSync.deleteItem(categoryId, MyApplication.userId, timestamp);
                                database.markCategorySynced(MyApplication.userId,categoryId,timestamp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog alert = builder.create();
                alert.show();
            }

        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the R.id.save item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes the screen without saving anything.
                finish();
                break;
            case R.id.save:
                if (nameEditText.getText() != null) {
                    // If getText() were null, categoryName would keep its earlier value: the
                    // original name in edit mode, or null for a new category.
                    categoryName = app.invoice.AppUtils.getTrimmedText(nameEditText);
                }
                if (!TextUtils.isEmpty(categoryName) && categoryName.length() > 0) {
                    if (!editMode) {
                        // Only new categories go through this check. When it returns true, the
                        // toast is shown, nothing is written and the screen stays open.
                        boolean exist = database.hasCategory(categoryName);
                        if(exist) {
                            Toast.makeText(this,getResources().getString(R.string.category_exist), Toast.LENGTH_LONG).show();
                            return true;
                        } else{
                            // Each new category gets a fresh random UUID. That id is both the
                            // local key and the cloud DataID.
                            categoryId = UUID.randomUUID().toString();

                            long now = System.currentTimeMillis();
                            Category category = new Category();
                            category.id = categoryId;
                            category.icon = iconIndex;
                            category.name = categoryName;
                            // syncAt starts at device time. markCategorySynced later records the
                            // network timestamp once the upload succeeds.
                            category.syncAt = now;

                            database.insertCategory(MyApplication.userId, category, 0);

                            // The lambda captures the local category and categoryId. It still runs
                            // after finish(), because the executor is only shut down, not stopped.
                            executor.execute(()->{
                            long timestamp = AppUtils.getNetworkTime();
                            String json1 = SyncHelper.categoryToJson(category);
                            InvoiceTable table1 = new InvoiceTable();
                            table1.setDataID(categoryId);
                            table1.setUserID(MyApplication.userId);
                            table1.setContentInfo(json1);
                            // SyncAt is the network timestamp as an ISO GMT date. The same
                            // timestamp goes to markCategorySynced only after the upload succeeds.
                            table1.setSyncAt(AppUtils.formatIsoDateGmt(timestamp));
                            table1.setDataType("7");
                                try {
                                    CloudSync.saveTable(table1);
                                    database.markCategorySynced(MyApplication.userId,categoryId,timestamp);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        });
                        }

                    } else {
                        // An edit changes the name and the icon locally before the cloud update is
                        // queued. Only a new category is checked for an existing name.
                        database.updateCategory(categoryId, categoryName, iconIndex);

                        executor.execute(()->{
                            long timestamp = AppUtils.getNetworkTime();
                            // The Category is rebuilt inside the task from the activity fields,
                            // which no longer change once finish() has been called. Its syncAt is
                            // not set.
                            Category category = new Category();
                            category.id = categoryId;
                            category.icon = iconIndex;
                            category.name = categoryName;
                            Log.e("edit cate ?>",categoryId + " "+MyApplication.userId+"  "+MyApplication.userId);
                            try {
                                CloudSync.updateCategory(category, MyApplication.userId, timestamp);
                                database.markCategorySynced(MyApplication.userId,categoryId,timestamp);
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        });

                    }
                    // This is reached for every non-empty name, except a new name that already
                    // exists.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // An empty name shows this prompt and leaves the screen open with nothing
                    // written.
                    Toast.makeText(this, getResources().getString(R.string.enter_category_name), Toast.LENGTH_LONG).show();
                }
                break;
        }

        // Both handled cases still fall through and return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued cloud work still runs to completion after shutdown().
        executor.shutdown();
        // The TypedArray is recycled only at destroy time, because the adapter and the click
        // listener read from it for as long as the screen is alive.
        iconArray.recycle();
    }

}
