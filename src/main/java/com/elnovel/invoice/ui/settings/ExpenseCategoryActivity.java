/*
 * Lists the current user's expense categories, lets the user filter them by a name prefix, and
 * opens NewCategoryActivity to add or edit one. Loading runs on a single background thread, while
 * both lists and the adapter are only changed on the main thread, through RefreshHandler.
 * allCategories holds everything loaded, and filteredCategories holds what the list shows; item
 * clicks index into filteredCategories. When the editor returns RESULT_OK for request 878, the
 * data is reloaded the same way as at start-up. It also pins the font scale to the default and
 * asks for the password again on restart when a check is pending.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.SecurityRestartActivity;
import com.elnovel.invoicepro.a.R;

import app.adapter.CategoryAdapter;

import base.BaseActivity;

import model.Category;

import java.text.Collator;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExpenseCategoryActivity extends BaseActivity {
    /**
     * Built while the activity is constructed on the main thread, so posts and messages run there
     * and may touch views and the lists.
     */
    public RefreshHandler handler = new RefreshHandler(Looper.myLooper());
    public InvoiceDao database;
    public EditText searchEditText;
    public ListView listView;
    /**
     * Full result of the last load. The search filter always starts from this list.
     */
    public ArrayList<Category> allCategories;
    /**
     * Created once in onCreate and only cleared and refilled afterwards, never reassigned, so the
     * adapter keeps showing the same list object.
     */
    public ArrayList<Category> filteredCategories;
    public CategoryAdapter adapter;
    public ExecutorService executor;

    public Drawable searchIcon;
    public Drawable clearIcon;

    /**
     * Runs on the executor thread; the lists are updated on the main thread through the handler.
     * filteredCategories is cleared and refilled with the categories matching the current search
     * text rather than replaced, so the list the adapter was given keeps its identity. The view
     * refresh is left to the handler message sent after this call.
     */
    public static void reloadCategories(final ExpenseCategoryActivity activity) {
        final ArrayList<Category> loaded = activity.database.getCategories(MyApplication.userId);
        activity.handler.post(new Runnable() {
            public void run() {
                activity.allCategories = loaded;
                activity.filteredCategories.clear();
                String search = activity.searchEditText.getText().toString().toLowerCase();
                for (Category category : loaded) {
                    if (category.name.toLowerCase().startsWith(search)) {
                        activity.filteredCategories.add(category);
                    }
                }
            }
        });
    }

    // Keeps the UI at the default font scale regardless of the system setting.
    @Override
    public final Resources getResources() {
        Resources resource = super.getResources();
        // For example, a system font scale of 1.3 resets the configuration to defaults, giving a
        // scale of 1. A scale already equal to 1 skips the update.
        if (resource.getConfiguration().fontScale != 1) {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resource.updateConfiguration(configuration,
                    resource.getDisplayMetrics());
        }
        return resource;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 878 is the request code used both for adding from the menu and for editing from a list
        // tap.
        if (requestCode == 878 && resultCode == RESULT_OK) {
            executor.execute(new Runnable() {
                public void run() {
                    reloadCategories(ExpenseCategoryActivity.this);
                    // The message is queued on the same looper after the runnable posted by
                    // reloadCategories, so RefreshHandler sees the refilled filteredCategories.
                    handler.sendEmptyMessage(0);
                }
            });
        }
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        // getResources is called here only for its side effect of resetting the font scale before
        // the framework applies the new configuration.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_no_actionbar);
        setContentView(R.layout.activity_category);

        allCategories = new ArrayList<>();
        filteredCategories = new ArrayList<>();

        getResources().getStringArray(R.array.category_array);

        database = new InvoiceDao(this);
        // A single thread runs reloads in submit order, so a later reload cannot finish before an
        // earlier one.
        executor = Executors.newSingleThreadExecutor();
        Collator.getInstance();

        searchIcon = getResources().getDrawable(R.mipmap.nav_search);
        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
        clearIcon = getResources().getDrawable(R.mipmap.nav_close);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        searchEditText = findViewById(R.id.search_et);
        listView = findViewById(R.id.listView);

        adapter = new CategoryAdapter(ExpenseCategoryActivity.this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match filteredCategories in both filter branches, because the
                // empty-search branch copies allCategories into it.
                Category category = filteredCategories.get(position);
                String cateId = category.id;
                int cateIcon = category.icon;
                String cateName = category.name;

                Intent categoryIntent = new Intent(ExpenseCategoryActivity.this, NewCategoryActivity.class);
                categoryIntent.putExtra("cate_id", cateId);
                categoryIntent.putExtra("cate_icon", cateIcon);
                categoryIntent.putExtra("cate_name", cateName);
                // The extras put the editor into edit mode, since NewCategoryActivity treats a
                // non-empty cate_id as an edit.
                startActivityForResult(categoryIntent, 878);
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text made only of whitespace counts as empty and shows every category.
                if (editable != null && app.outline.TextAndExportUtils.trimmedLength(editable) > 0) {
                    searchEditText.setCompoundDrawables(null, null, clearIcon, null);
                    ArrayList<Category> filtered = new ArrayList<>();
                    // Matching is a case-insensitive prefix test; for example, "fo" matches "Food"
                    // but not "Info".
                    String search = editable.toString().toLowerCase();
                    for (Category category : allCategories) {
                        String name = category.name.toLowerCase();
                        if (name.startsWith(search)) {
                            filtered.add(category);
                        }
                    }
                    filteredCategories.clear();
                    filteredCategories.addAll((ArrayList<Category>) filtered.clone());
                    adapter.setItems(filteredCategories);
                    adapter.notifyDataSetChanged();
                } else {
                    searchEditText.setCompoundDrawables(null, null, searchIcon, null);
                    filteredCategories.clear();
                    filteredCategories.addAll(allCategories);
                    // The adapter gets allCategories here but filteredCategories elsewhere. Both
                    // hold the same items, so click positions still line up.
                    adapter.setItems(allCategories);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // A tap on the trailing icon area clears the search text.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch right of the icon area's left edge (the right edge minus the icon
                // width and the right compound padding) clears the text. Returning false lets the
                // EditText still handle the touch normally.
                if (motionEvent.getRawX() > (searchEditText.getRight() - clearIcon.getBounds().width() - searchEditText.getCompoundPaddingRight())) {
                    searchEditText.setText("");
                }
                return false;
            }
        });

        // Initial load. The list stays empty until the handler message arrives.
        executor.execute(new Runnable() {
            public void run() {
                reloadCategories(ExpenseCategoryActivity.this);
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        MenuItem add = menu.findItem(R.id.add);
        // Keeps the add action visible in the toolbar instead of the overflow menu.
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.add) {
            // No extras are passed, so the editor opens in create mode. Its result comes back
            // through the same 878 branch.
            startActivityForResult(new Intent(ExpenseCategoryActivity.this, NewCategoryActivity.class), 878);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // The flag is cleared before the lock screen starts, so another restart does not open it
        // twice. If no password is stored, the flag stays set.
        if (MyApplication.needsPasswordCheck) {
            String password = this.getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE).getString("password", null);
            if (!TextUtils.isEmpty(password)) {
                MyApplication.needsPasswordCheck = false;
                Intent intent = new Intent();
                intent.setClass(this, SecurityRestartActivity.class);
                // NEW_TASK is added to the intent before it is started.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Inner class, so it reaches the activity's adapter and lists. Every message, whatever its
     * what value, triggers the same refresh.
     */
    class RefreshHandler extends Handler {
        RefreshHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            adapter.setItems(filteredCategories);
            adapter.notifyDataSetChanged();
        }
    }
}
