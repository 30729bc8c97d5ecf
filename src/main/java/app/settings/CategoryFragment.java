/*
 * Shows the user's categories in a searchable list. A single background thread reads them from the
 * database, and the results come back through a handler on the creating thread's looper. Two lists
 * are kept: categories holds everything loaded, and filteredCategories holds what the list shows
 * and what row taps index into, so both must be updated together. Search filters by
 * case-insensitive name prefix, and a trailing icon switches between search and clear. Adding or
 * editing happens in another screen started with request code 878, and a RESULT_OK return triggers
 * a reload.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.adapter.CategoryAdapter;
import app.list.NoClickFragment;
import model.Category;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.settings.NewCategoryActivityTab;
import com.elnovel.invoicepro.a.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.app.Activity;

public final class CategoryFragment extends NoClickFragment {
    public EditText searchEdit;
    /**
     * Rows currently shown. Item clicks read this list by position, so it must stay in the same
     * order as the adapter's items.
     */
    public ArrayList<Category> filteredCategories;
    public ListView listView;
    public app.invoice.InvoiceDao categoryRepo;
    public CategoryAdapter adapter;
    public Context context;
    public Drawable clearIcon;
    public Drawable searchIcon;
    /**
     * The full set from the last load. Search filters from this list, never from the filtered one.
     */
    public ArrayList<Category> categories;
    /**
     * Single-threaded, so database loads queue up and finish in the order they were started.
     */
    public ExecutorService executor;
    /**
     * Bound to the looper of the thread that builds the fragment. Message 0 pushes
     * filteredCategories into the adapter and redraws the list.
     */
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CategoryFragment.this.adapter.setItems(CategoryFragment.this.filteredCategories);
            CategoryFragment.this.adapter.notifyDataSetChanged();
        }
    };

    public CategoryFragment() {
    }

    @Override
    public final void onAttach(Context c) {
        super.onAttach(c);
        this.context = c;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.categories = new ArrayList();
        this.filteredCategories = new ArrayList();
        this.getResources().getStringArray(R.array.category_array);
        this.categoryRepo = new app.invoice.InvoiceDao(this.context);
        this.executor = Executors.newSingleThreadExecutor();
        Collator.getInstance();
        this.searchIcon = this.getResources().getDrawable(R.mipmap.nav_search);
        // setCompoundDrawables draws with each drawable's current bounds, so the bounds are set to
        // the intrinsic size here; without them the icons would have zero size.
        this.searchIcon.setBounds(0, 0, this.searchIcon.getIntrinsicWidth(), this.searchIcon.getIntrinsicHeight());
        this.clearIcon = this.getResources().getDrawable(R.mipmap.nav_close);
        this.clearIcon.setBounds(0, 0, this.clearIcon.getIntrinsicWidth(), this.clearIcon.getIntrinsicHeight());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_category, container, false);
        Toolbar toolbar = (Toolbar)root.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_add);
        TextView title_tv = (TextView)root.findViewById(R.id.title_tv);
        Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/ROBOTO_MEDIUM.TTF");
        title_tv.setTypeface(typeface);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent it = new Intent(CategoryFragment.this.context, NewCategoryActivityTab.class);
                // Started with no category extras, unlike the row-tap path below; either way the
                // result arrives in onActivityResult under 878.
                CategoryFragment.this.startActivityForResult(it, 878);
                return false;
            }
        });
        this.searchEdit = (EditText)root.findViewById(R.id.search_et);
        this.listView = (ListView)root.findViewById(R.id.listView);
        this.adapter = new CategoryAdapter(this.context);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes filteredCategories, which matches the adapter both while a
                // search is active and when it is not.
                Category cate = CategoryFragment.this.filteredCategories.get(position);
                String cate_id = cate.id;
                int cate_icon = cate.icon;
                String cate_name = cate.name;
                Log.e("cate_id??>>", cate_id + "  ");
                Intent it = new Intent(CategoryFragment.this.context, NewCategoryActivityTab.class);
                it.putExtra("cate_id", cate_id);
                it.putExtra("cate_icon", cate_icon);
                it.putExtra("cate_name", cate_name);
                CategoryFragment.this.startActivityForResult(it, 878);
            }
        });
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text with a positive trimmed length switches the trailing icon to clear and
                // rebuilds the visible list. Blank or whitespace-only text restores the full list
                // and the search icon.
                if (s != null && app.outline.TextAndExportUtils.trimmedLength(s) > 0) {
                    CategoryFragment.this.searchEdit.setCompoundDrawables((Drawable)null, (Drawable)null, CategoryFragment.this.clearIcon, (Drawable)null);
                    ArrayList<Category> cateList = new ArrayList<>();
                    String pattern = s.toString().toLowerCase();
                    Iterator<Category> iterator = CategoryFragment.this.categories.iterator();

                    while(iterator.hasNext()) {
                        Category category = iterator.next();
                        String content = category.name;
                        // Prefix match on lower-cased strings: typing "fo" keeps "Food" and "Fort"
                        // but not "Info".
                        if (content.toLowerCase().startsWith(pattern)) {
                            cateList.add(category);
                        }
                    }

                    CategoryFragment.this.filteredCategories.clear();
                    CategoryFragment.this.filteredCategories.addAll((ArrayList)cateList.clone());
                    CategoryFragment.this.adapter.setItems(CategoryFragment.this.filteredCategories);
                    CategoryFragment.this.adapter.notifyDataSetChanged();
                } else {
                    CategoryFragment.this.searchEdit.setCompoundDrawables((Drawable)null, (Drawable)null, CategoryFragment.this.searchIcon, (Drawable)null);
                    // item clicks read the filtered list, so it has to hold every category again
                    CategoryFragment.this.filteredCategories.clear();
                    CategoryFragment.this.filteredCategories.addAll(CategoryFragment.this.categories);
                    CategoryFragment.this.adapter.setItems(CategoryFragment.this.categories);
                    CategoryFragment.this.adapter.notifyDataSetChanged();
                }

            }
        });
        this.searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Treats a touch as a tap on the trailing icon when its raw x exceeds the box's
                // right edge minus the icon width and the right compound padding. Clearing the
                // text then fires afterTextChanged, which restores the full list. Returning false
                // lets the box still handle the touch normally.
                if (event.getRawX() > (float)(CategoryFragment.this.searchEdit.getRight() - CategoryFragment.this.clearIcon.getBounds().width() - CategoryFragment.this.searchEdit.getCompoundPaddingRight())) {
                    CategoryFragment.this.searchEdit.setText("");
                }

                return false;
            }
        });
        // The initial load runs off the main thread; loadCategories explains why message 0 is sent
        // after it returns.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                loadCategories(CategoryFragment.this);
                CategoryFragment.this.handler.sendEmptyMessage(0);
            }
        });
        return root;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the add menu and row taps use 878. Any other request code, or a result other than
        // RESULT_OK, leaves the list as it is.
        if (requestCode == 878) {
            this.getActivity();
            if (resultCode == Activity.RESULT_OK) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        loadCategories(CategoryFragment.this);
                        CategoryFragment.this.handler.sendEmptyMessage(0);
                    }
                });
            }
        }

    }

    /**
     * Runs on the executor thread: it queries the current user's categories, then posts a runnable
     * that swaps them in on the handler's thread. The caller's sendEmptyMessage(0) is queued on
     * the same handler after this post, so the adapter receives filteredCategories only once it
     * holds the new rows.
     */
    public static void loadCategories(final CategoryFragment fragment) {
        final ArrayList<Category> loaded = fragment.categoryRepo.getCategories(MyApplication.userId);
        fragment.handler.post(new Runnable() {
            @Override
            public void run() {
                // categories takes the loaded list itself, while filteredCategories gets a shallow
                // copy. Because they are separate lists, clearing the filtered list during a
                // search cannot empty the loaded set.
                fragment.categories = loaded;
                fragment.filteredCategories.clear();
                fragment.filteredCategories.addAll((ArrayList)loaded.clone());
                fragment.adapter.notifyDataSetChanged();
            }
        });
    }
}
