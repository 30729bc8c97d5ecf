package com.elnovel.invoice.ui.item;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import app.adapter.CategoryAdapter;
import base.BaseActivity;
import com.elnovel.invoice.ui.settings.NewCategoryActivity;
import com.elnovel.invoicepro.a.R;
import app.invoice.listeners.CategoryListLoader;
import model.Category;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Category selection Activity; the chosen category is returned to the caller.
 */
public class CategoryListActivity extends BaseActivity {
 
    public app.invoice.InvoiceDao database;
    /**
     * Click positions index straight into this list, so it must keep the same order as the items
     * handed to the adapter.
     */
    public ArrayList<Category> categories;
    public CategoryAdapter adapter;
    public ListView listView;
    public String initialCategoryName;
    /**
     * Single-thread executor: a reload after adding a category runs after any earlier load, never
     * at the same time.
     */
    public ExecutorService executor;
 
    @Override
    public final void onActivityResult(int requestCode, int currentTab, Intent data) {
        super.onActivityResult(requestCode, currentTab, data);
        // Check if the request code is 878 and result is successful (-1 typically indicates success)
        if (878 == requestCode && (-1) == currentTab) {
            // Execute the CategoryListLoader task in a background thread to fetch the categories
            executor.execute(new CategoryListLoader(this));
        }
    }
 
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set the content view to the activity_category_list layout
        int layoutId = R.layout.activity_category_list;
        setContentView(layoutId);
        
        // Retrieve the ActionBar and set the title
        ActionBar actionBar = getSupportActionBar();
        Resources resources = getResources();
        String titleCategories = resources.getString(R.string.categories);
        actionBar.setTitle(titleCategories);
        
        // Retrieve the initially selected category name from the intent, if available
        Intent intent = getIntent();
        // Optional; without it no row is marked as selected.
        boolean hasCategoryName = intent.hasExtra("category_name");
        if (hasCategoryName) {
            initialCategoryName = intent.getStringExtra("category_name");
        }
        
        // Initialize the ExecutorService for background tasks
        executor = Executors.newSingleThreadExecutor();
        
        // Initialize the InvoiceDao for accessing the local database
        database = new app.invoice.InvoiceDao(this);
        
        // Initialize the ArrayList to hold category items
        categories = new ArrayList<Category>();
        
        // Find the ListView and set up the adapter
        listView = (ListView) findViewById(R.id.listView);
        adapter = new CategoryAdapter(this);
        listView.setAdapter(adapter);
        
        // Set up the click listener for list items
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Retrieve the selected category name, ID, and icon
                Category category = categories.get(position);
                String categoryName = category.name;
                String categoryId = category.id;
                int icon = category.icon;
                
                // Create a Bundle to hold the selected category data
                Bundle bundle = new Bundle();
                bundle.putString("category_name", categoryName);
                bundle.putString("category_id", categoryId);
                bundle.putInt("category_icon", icon);
                
                // Create an Intent to pass the selected category data back
                Intent resultIntent = new Intent();
                // The caller must read the values from the Bundle stored under "data", not from
                // top-level extras.
                resultIntent.putExtra("data", bundle);
                
                // Set the result to be retrieved by the calling activity and finish
                CategoryListActivity.this.setResult(RESULT_OK, resultIntent);
                CategoryListActivity.this.finish();
            }
        };
        listView.setOnItemClickListener(listener);
        
        // Execute the CategoryListLoader task to load categories from the local database
        executor.execute(new CategoryListLoader(this));
    }
 
    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
 
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu_add layout
        int menuId = R.menu.menu_add;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(menuId, menu);
        return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != android.R.id.home) {
            if (itemId == R.id.add) {
                // Create an Intent to start the NewCategoryActivity for adding a new category
                Intent intent = new Intent(this, NewCategoryActivity.class);
                // Must match the 878 checked in onActivityResult, or a new category will not
                // trigger a reload.
                startActivityForResult(intent, 878);
            }
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
 
    /**
     * Handler to process messages sent to it, particularly updating the UI after loading categories.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The message content is ignored; every message refreshes the list.
            super.handleMessage(message);
            // Update the adapter with the loaded categories
            adapter.setItems(categories);
            
            // If a category was initially selected, mark it as selected in the adapter
            boolean hasInitialCategory = !TextUtils.isEmpty(initialCategoryName);
            if (hasInitialCategory) {
                // Set on each refresh from the intent value, so the initial selection is marked
                // again after a reload.
                adapter.selectedName = initialCategoryName;
            }
            
            // Notify the adapter that the data has changed to refresh the list view
            adapter.notifyDataSetChanged();
        }
    };
   
}
