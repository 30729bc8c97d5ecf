/*
 * Lets the user pick a category from a list and returns its name, id and icon to the caller. A
 * single-thread executor runs CategoryRefreshTask on creation and again after a new category is
 * added, and the handler copies the shared categories list into the adapter on the main thread.
 * Tapping a row packs the chosen category into a "data" bundle and closes with RESULT_OK. The add
 * menu opens NewCategoryActivityTab and waits for its result.
 */
package com.elnovel.invoice.ui_tab.item;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.adapter.CategoryAdapter;
import app.expense.CategoryRefreshTask;
import app.list.PasswordLockActivity;
import com.elnovel.invoice.ui_tab.settings.NewCategoryActivityTab;
import com.elnovel.invoicepro.a.R;
import model.Category;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CategoryListActivityTab extends PasswordLockActivity {

  public ListView listView;
  public CategoryAdapter adapter;
  public ArrayList<Category> categories;
  public String selectedCategoryName;
  public app.invoice.InvoiceDao database;
  /**
   * Runs on the thread that created the activity, so the adapter is only touched there. Each
   * message reloads the whole list from categories and reapplies the preselected name, whatever
   * the message holds.
   */
  public Handler handler = new Handler() {
    @Override
    public final void handleMessage(Message msg) {
      super.handleMessage(msg);
      adapter.setItems(categories);
      if (!TextUtils.isEmpty(selectedCategoryName)) {
        adapter.selectedName = selectedCategoryName;
      }
      adapter.notifyDataSetChanged();
    }
  };
  public ExecutorService executor;

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 878 matches the request code used for NewCategoryActivityTab below, and only a successful
    // add triggers a reload.
    if (requestCode == 878) {
      if (resultCode == RESULT_OK) {
        executor.execute(new CategoryRefreshTask(CategoryListActivityTab.this));
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_category_list);
    setDialogSize();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(R.string.categories);
    Intent intent = getIntent();
    // The caller's current category, if given, is passed to the adapter as its selected name on
    // every reload.
    if (intent.hasExtra("category_name")) {
      selectedCategoryName = intent.getStringExtra("category_name");
    }
    // One worker thread means refreshes run one after another, never in parallel; it is shut down
    // in onDestroy.
    executor = Executors.newSingleThreadExecutor();
    database = new app.invoice.InvoiceDao(this);
    categories = new ArrayList<>();
    listView = (ListView) findViewById(R.id.listView);
    adapter = new CategoryAdapter(this);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row index is used directly on categories, so this relies on the adapter showing that
        // same list in the same order.
        Category category = categories.get(i);
        String name = category.name;
        String id = category.id;
        int icon = category.icon;
        Bundle bundle = new Bundle();
        bundle.putString("category_name", name);
        bundle.putString("category_id", id);
        bundle.putInt("category_icon", icon);
        Intent intent = new Intent();
        intent.putExtra("data", bundle);
        setResult(RESULT_OK, intent);
        finish();
      }
    });
    executor.execute(new CategoryRefreshTask(this));
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_add, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.add:
      Intent intent = new Intent(this, NewCategoryActivityTab.class);
      startActivityForResult(intent, 878);
      break;
    case android.R.id.home:
      finish();
      break;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    executor.shutdown();
  }
}
