/*
 * Screen for picking the line items of an invoice: three list tabs (items, expenses, times) feed a
 * shared selection shown as chips above them, and the user can open a configure screen for that
 * selection. onCreate reads the client, tax and discount settings from the launching intent and
 * resolves the default tax rate from the database. It then builds one list fragment per tab and
 * wires the search box, the tabs and the add button to them. The fragments report picks through
 * onItemAdded and onItemRemoved, and the chip adapter reports deletions through its delete
 * listener. Every path keeps the list, the count label, the empty text and the configure button in
 * step, and clears the time-tab client filter once no time entry is selected.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.tools.FlowLayoutManager;
import com.elnovel.invoice.ui.login.SecurityRestartActivity;
import com.elnovel.invoice.ui_tab.item.ItemListConfigureActivityTab;
import com.elnovel.invoice.ui_tab.item.NewExpenseActivityTab;
import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;
import com.elnovel.invoice.ui_tab.item.NewTimeActivityTab;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import app.adapter.ChooseItemAdapter;
import app.adapter.MainPagerAdapter;
import app.list.PasswordLockActivity;
import app.callback.ItemChangeListener;
import app.invoice.listeners.ItemListFragment;
import app.invoice.SyncHelper;
import model.DiscountInfo;
import model.InvoiceItem;
import app.util.AppUtils;

import java.util.ArrayList;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.text.InputType;

public class AddItemActivityTab
extends PasswordLockActivity
implements ItemChangeListener {
    public SearchView searchView;
    public SearchView.SearchAutoComplete searchAutoComplete;
    public TextView selectCountText;
    public RecyclerView recyclerView;
    public TextView noDataText;
    public FloatingActionButton addButton;
    public LinearLayout itemContainer;
    /**
     * The selection that the chip adapter, the configure screen and the time fragment all see; it
     * keeps insertion order and may hold the same item more than once.
     */
    public ArrayList<InvoiceItem> selectedItems;
    public ChooseItemAdapter selectedItemAdapter;
    public ViewPager viewPager;
    /**
     * Holds exactly three fragments after onCreate, indexed by tab position: 0 items, 1 expenses,
     * 2 times.
     */
    public ArrayList fragments;
    public TabLayout tabLayout;
    public TextView configureButton;
    /**
     * Position of the selected tab; it picks which fragment gets search text, add-button launches
     * and forwarded results.
     */
    public int currentTab = 0;
    public InvoiceDao dbHelper;
    /**
     * Stays null until the user first types; only the free-form add on the items tab checks it for
     * emptiness.
     */
    public String searchQuery;
    public String clientId;
    public String clientName;
    public String clientAvatar;
    /**
     * With the default 2, or with 0, the discount settings are read from the intent; any other
     * value leaves discountInfo null.
     */
    public int allowDiscount = 2;
    public int allowTax = 1;
    public int taxInclusive = 0;
    /**
     * Client of the time entries in the selection; it filters the time tab until the last type 2
     * item is gone.
     */
    public String selectedItemKey = null;
    public String taxInfo;
    public String discountInfo;
    /**
     * Tax and discount defaults resolved in onCreate and stamped onto each item that onItemAdded
     * receives.
     */
    public double taxRate = 0.0;
    public String taxName;
    public String taxId;
    public int discountType = 0;
    public double discountValue = 0.0;
    public int discountLimit = 0;

    /**
     * The setup order matters: fragments must exist before any tab or search callback fires,
     * because those callbacks index into the fragments list.
     */
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_chose_item);
        this.setDialogSize();
        this.dbHelper = new InvoiceDao(this);
        Intent intent = this.getIntent();
        if (intent != null) {
            this.clientId = intent.getStringExtra("client_id");
            this.clientName = intent.getStringExtra("client_name");
            this.clientAvatar = intent.getStringExtra("avatar");
            this.allowDiscount = intent.getIntExtra("allowDiscount", 2);
            this.allowTax = intent.getIntExtra("allowTax", 1);
            // Tax settings are read only when allowTax is 1, so for any other value taxInfo stays
            // null and no tax is looked up or applied.
            if (this.allowTax == 1) {
                this.taxInfo = intent.getStringExtra("taxInfo");
            }
            if (this.allowDiscount == 0 || this.allowDiscount == 2) {
                this.discountInfo = intent.getStringExtra("discountInfo");
            }
            this.taxInclusive = intent.getIntExtra("tax_inclusive", 0);
            // The tax JSON carries only a default rate key; rate and name come from the tax table
            // row with that key.
            if (!TextUtils.isEmpty(this.taxInfo)) {
                String taxKey = SyncHelper.taxSettingsFromJson(this.taxInfo).defaultRate;
                Cursor taxCursor = this.dbHelper.queryTax(taxKey);
                // When no row matches, taxRate stays 0.0 and taxName and taxId stay null, yet
                // onItemAdded still copies them because taxInfo is non-empty.
                if (taxCursor.getCount() > 0) {
                    taxCursor.moveToFirst();
                    this.taxRate = taxCursor.getDouble(taxCursor.getColumnIndex("tax_rate"));
                    this.taxName = taxCursor.getString(taxCursor.getColumnIndex("tax_name"));
                    this.taxId = taxKey;
                }
                taxCursor.close();
            }
            // The parsed style, amount style and value become the defaults that onItemAdded copies
            // onto each new item.
            if (!TextUtils.isEmpty(this.discountInfo)) {
                DiscountInfo discountInfo = SyncHelper.discountFromJson(this.discountInfo);
                this.discountType = discountInfo.style;
                this.discountLimit = discountInfo.amountStyle;
                this.discountValue = discountInfo.value;
            }
        }
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.selectedItems = new ArrayList<InvoiceItem>();
        new ArrayList();
        this.searchView = (SearchView)this.findViewById(R.id.searchView);
        this.selectCountText = (TextView)this.findViewById(R.id.select_count_tv);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycle_view);
        this.noDataText = (TextView)this.findViewById(R.id.no_data_tv);
        this.viewPager = (ViewPager)this.findViewById(R.id.viewPager);
        this.tabLayout = (TabLayout)this.findViewById(R.id.tabLayout);
        this.addButton = (FloatingActionButton)this.findViewById(R.id.floatBtn);
        this.itemContainer = (LinearLayout)this.findViewById(R.id.item_content);
        this.configureButton = (TextView)this.findViewById(R.id.configure);
        this.configureButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                Intent intent = new Intent();
                // Request code 889 is ignored in onActivityResult, so changes made on the
                // configure screen do not flow back through this method.
                intent.putParcelableArrayListExtra("data", selectedItems);
                intent.setClass(AddItemActivityTab.this, ItemListConfigureActivityTab.class);
                AddItemActivityTab.this.startActivityForResult(intent, 889);
            }
        });
        FlowLayoutManager flowLayoutManager = new FlowLayoutManager();
        // Cap the selected-items area once its content grows past a certain height
        flowLayoutManager.heightListener = new FlowLayoutManager.OnHeightChangedListener() {

            public final void onHeightChanged(int i) {
                // For example, content measured at 120dp exceeds the 98dp threshold, so the
                // container is held at 152dp; at 60dp the height goes back to -2 and follows the
                // content.
                if (i > AppUtils.dpToPx(AddItemActivityTab.this, 98.0f)) {
                    AddItemActivityTab.this.itemContainer.getLayoutParams().height = AppUtils.dpToPx(AddItemActivityTab.this, 152.0f);
                } else {
                    AddItemActivityTab.this.itemContainer.getLayoutParams().height = -2;
                }
            }
        };
        this.recyclerView.setLayoutManager(flowLayoutManager);
        this.selectedItemAdapter = new ChooseItemAdapter(this);
        this.recyclerView.setAdapter(this.selectedItemAdapter);
        // Handles removal from the chip row by position, which must be a valid index into
        // selectedItems, as opposed to onItemRemoved, which matches by id.
        this.selectedItemAdapter.deleteListener = new ChooseItemAdapter.ItemDeleteListener() {

            @Override
            public final void onDelete(int n) {
                boolean hasRemoteService = false;
                // Type is read before removal because the index no longer points at this item
                // afterwards.
                InvoiceItem invoiceItem = AddItemActivityTab.this.selectedItems.get(n);
                int n2 = invoiceItem.type;
                AddItemActivityTab.this.selectedItems.remove(n);
                if (AddItemActivityTab.this.selectedItems.size() <= 0) {
                    // The empty-state text shows once nothing is selected.
                    AddItemActivityTab.this.noDataText.setVisibility(View.VISIBLE);
                }
                AddItemActivityTab.this.selectedItemAdapter.setItems(AddItemActivityTab.this.selectedItems);
                AddItemActivityTab.this.selectedItemAdapter.notifyDataSetChanged();
                if (AddItemActivityTab.this.selectedItems.size() <= 0) {
                    AddItemActivityTab.this.configureButton.setBackground(AddItemActivityTab.this.getResources().getDrawable(R.drawable.light_gray_bg));
                    AddItemActivityTab.this.configureButton.setClickable(false);
                }
                AddItemActivityTab.this.selectCountText.setText(AddItemActivityTab.this.getResources().getString(R.string.select_items) + " (" + AddItemActivityTab.this.selectedItems.size() + ")");
                // Removing a time entry refreshes the time tab's marks; if none of the remaining
                // items is type 2, the client lock on that tab is lifted as well.
                if (n2 == 2) {
                    for (InvoiceItem invoiceItem2 : AddItemActivityTab.this.selectedItems) {
                        if (invoiceItem2.type != 2) continue;
                        hasRemoteService = true;
                        break;
                    }
                    ((ItemListFragment)AddItemActivityTab.this.fragments.get(2)).refreshSelection(AddItemActivityTab.this.selectedItems);
                    if (!hasRemoteService) {
                        AddItemActivityTab.this.selectedItemKey = null;
                        ((ItemListFragment)AddItemActivityTab.this.fragments.get(2)).setClientFilter(null);
                    }
                }
            }
        };
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.fragments = new ArrayList();
        // Each fragment gets the same settings plus its tab position as type, so positions 0, 1
        // and 2 line up with the three add screens.
        for (int n = 0; n < 3; ++n) {
            ItemListFragment itemListFragment = new ItemListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", n);
            bundle.putInt("action", 1);
            bundle.putString("client_id", this.clientId);
            bundle.putString("client_name", this.clientName);
            bundle.putInt("allowTax", this.allowTax);
            bundle.putInt("allowDiscount", this.allowDiscount);
            bundle.putInt("tax_inclusive", this.taxInclusive);
            bundle.putString("taxInfo", this.taxInfo);
            bundle.putString("discountInfo", this.discountInfo);
            bundle.putBoolean("show_chose_bt", true);
            itemListFragment.setArguments(bundle);
            this.fragments.add(itemListFragment);
        }
        // The pager adapter reads the same list object, so the fragments seen by the pager and by
        // this activity are the same instances.
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this.getSupportFragmentManager(), this);
        pagerAdapter.fragments = this.fragments;
        this.viewPager.setAdapter(pagerAdapter);
        // Clearing the background of the inner search plate removes the default underline of the
        // SearchView.
        View searchEditFrame = this.searchView.findViewById(R.id.search_plate);
        if (searchEditFrame != null) {
            searchEditFrame.setBackgroundColor(0);
        }
        this.searchView.setQueryHint(this.getResources().getString(R.string.search_items));
        this.searchView.setOnQueryTextListener(this.searchListener);
        this.searchAutoComplete = (SearchView.SearchAutoComplete)this.searchView.findViewById(R.id.search_src_text);
        this.searchAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            public final boolean onEditorAction(TextView textView, int n, KeyEvent keyEvent) {
                // Only action code 6 is handled; for every action, including others, the listener
                // returns true and consumes the event.
                if (n == 6) {
                    AppUtils.hideKeyboard(AddItemActivityTab.this, AddItemActivityTab.this.searchAutoComplete.getWindowToken());
                    // This shortcut applies only on the items tab; it builds the item directly
                    // instead of going through onItemAdded, so the tax and discount defaults are
                    // not copied onto it.
                    if (AddItemActivityTab.this.currentTab == 0 && !TextUtils.isEmpty(AddItemActivityTab.this.searchQuery)) {
                        // Add the typed text as a new free-form item
                        InvoiceItem item = new InvoiceItem();
                        item.name = AddItemActivityTab.this.searchQuery;
                        item.unitPrice = 0.0;
                        item.quantity = 1.0;
                        item.type = 0;
                        AddItemActivityTab.this.noDataText.setVisibility(View.GONE);
                        AddItemActivityTab.this.selectedItems.add(item);
                        AddItemActivityTab.this.selectedItemAdapter.setItems(AddItemActivityTab.this.selectedItems);
                        AddItemActivityTab.this.selectedItemAdapter.notifyDataSetChanged();
                        AddItemActivityTab.this.configureButton.setBackground(AddItemActivityTab.this.getResources().getDrawable(R.drawable.blue_bt_bg));
                        AddItemActivityTab.this.configureButton.setClickable(true);
                        AddItemActivityTab.this.selectCountText.setText(AddItemActivityTab.this.getResources().getString(R.string.select_items) + " (" + AddItemActivityTab.this.selectedItems.size() + ")");
                        // Clearing the text also fires onQueryTextChange with an empty string,
                        // which resets the item tab's search.
                        AddItemActivityTab.this.searchAutoComplete.setText("");
                    }
                }
                return true;
            }
        });
        this.tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener(){

            public final void onTabSelected(TabLayout.Tab tab) {
                int n = tab.getPosition();
                AddItemActivityTab.this.currentTab = n;
                // The arguments are rebuilt with the same keys as in onCreate, then the current
                // query is re-run, so the newly shown tab is filtered by whatever is already in
                // the search box.
                ItemListFragment f = (ItemListFragment)AddItemActivityTab.this.fragments.get(n);
                Bundle bundle = new Bundle();
                bundle.putInt("type", n);
                bundle.putInt("action", 1);
                bundle.putString("client_id", AddItemActivityTab.this.clientId);
                bundle.putString("client_name", AddItemActivityTab.this.clientName);
                bundle.putInt("allowTax", AddItemActivityTab.this.allowTax);
                bundle.putInt("allowDiscount", AddItemActivityTab.this.allowDiscount);
                bundle.putInt("tax_inclusive", AddItemActivityTab.this.taxInclusive);
                bundle.putString("taxInfo", AddItemActivityTab.this.taxInfo);
                bundle.putString("discountInfo", AddItemActivityTab.this.discountInfo);
                bundle.putBoolean("show_chose_bt", true);
                f.setArguments(bundle);
                f.listType = n;
                f.search(AddItemActivityTab.this.searchQuery);
                // Only the items tab uses the done action, which pairs with the free-form add in
                // the editor listener; the other tabs just search.
                if (n == 0) {
                    AddItemActivityTab.this.searchView.setQueryHint(AddItemActivityTab.this.getResources().getString(R.string.search_items));
                    AddItemActivityTab.this.searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else if (n == 1) {
                    AddItemActivityTab.this.searchView.setQueryHint(AddItemActivityTab.this.getResources().getString(R.string.search_expenses));
                    AddItemActivityTab.this.searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                } else {
                    AddItemActivityTab.this.searchView.setQueryHint(AddItemActivityTab.this.getResources().getString(R.string.search_times));
                    AddItemActivityTab.this.searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                }
                // A single line keeps the enter key acting as the
                // IME action instead of inserting a newline.
                AddItemActivityTab.this.searchAutoComplete.setInputType(InputType.TYPE_CLASS_TEXT);
                AddItemActivityTab.this.searchAutoComplete.setSingleLine(true);
            }

            public final void onTabUnselected(TabLayout.Tab tab) {
            }

            public final void onTabReselected(TabLayout.Tab tab) {
            }
        });
        this.addButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                // Each tab opens its own creation screen with its own request code; the time
                // screen also gets the client so the new entry belongs to it.
                switch (currentTab) {
                    case 0: {
                        Intent intent = new Intent(AddItemActivityTab.this, NewItemActivityTab.class);
                        AddItemActivityTab.this.startActivityForResult(intent, 858);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(AddItemActivityTab.this, NewExpenseActivityTab.class);
                        AddItemActivityTab.this.startActivityForResult(intent, 859);
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(AddItemActivityTab.this, NewTimeActivityTab.class);
                        intent.putExtra("fromInvoice", true);
                        intent.putExtra("client_id", AddItemActivityTab.this.clientId);
                        intent.putExtra("client_name", AddItemActivityTab.this.clientName);
                        intent.putExtra("avatar", AddItemActivityTab.this.clientAvatar);
                        AddItemActivityTab.this.startActivityForResult(intent, 860);
                        break;
                    }
                }
            }
        });
    }

    /**
     * The flag is cleared before launching the lock screen so one restart prompts once; when no
     * password is stored the flag stays set and nothing is shown.
     */
    public final void onRestart() {
        super.onRestart();
        // Ask for the password again when a lock is set
        if (MyApplication.needsPasswordCheck) {
            SharedPreferences preferences = this.getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
            String password = preferences.getString("password", null);
            if (!TextUtils.isEmpty(password)) {
                MyApplication.needsPasswordCheck = false;
                Intent intent = new Intent();
                intent.setClass(this, SecurityRestartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        }
    }

    /**
     * The menu item is handled as back, and the call still falls through to the superclass.
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 889 is the configure screen's request code; its result is dropped here whatever the
        // result code.
        if (requestCode == 889) {
            return;
        }
        // 888 is accepted as a success code as well as RESULT_OK. The result is forwarded
        // to the fragment of the tab that is current now.
        if (resultCode == RESULT_OK || resultCode == 888) {
            // Each create request sets listType on the fragment of its own tab, but the result
            // itself goes to the fragment at currentTab, which matches as long as the tab has not
            // changed since the add button was pressed.
            switch (requestCode) {
                case 858: {
                    ((ItemListFragment)this.fragments.get(0)).listType = 0;
                    break;
                }
                case 859: {
                    ((ItemListFragment)this.fragments.get(1)).listType = 1;
                    break;
                }
                case 860: {
                    ((ItemListFragment)this.fragments.get(2)).listType = 2;
                    break;
                }
            }
            ((ItemListFragment)this.fragments.get(this.currentTab)).onActivityResult(requestCode, resultCode, data);
        }
    }

    public SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener(){

        @Override
        public final boolean onQueryTextChange(String text) {
            // Storing the text lets a later tab switch re-run the same filter on the new tab.
            AddItemActivityTab.this.searchQuery = text;
            ((ItemListFragment)AddItemActivityTab.this.fragments.get(AddItemActivityTab.this.currentTab)).search(text);
            return true;
        }

        @Override
        public final boolean onQueryTextSubmit(String query) {
            // Returning false leaves submission to the SearchView's default handling; adding typed
            // text is done in the editor action listener instead.
            return false;
        }
    };

    @Override
    public final void onItemAdded(InvoiceItem item) {
        // A type 2 pick locks the time tab to that entry's client, so later time picks come from
        // the same client.
        if (item.type != 0 && item.type != 1) {
            this.selectedItemKey = item.clientId;
            ((ItemListFragment)this.fragments.get(2)).setClientFilter(this.selectedItemKey);
        } else {
            // Item and expense picks always start at quantity 1; time entries keep the quantity
            // they arrive with.
            item.quantity = 1.0;
        }
        this.noDataText.setVisibility(View.GONE);
        item.taxInclusive = this.taxInclusive;
        // Discount and tax defaults overwrite whatever the item carried, but only when the
        // matching settings JSON was present in the intent.
        if (!TextUtils.isEmpty(this.discountInfo)) {
            item.discountStyle = this.discountType;
            item.discountCurrencyStyle = this.discountLimit;
            item.discountValue = this.discountValue;
        }
        if (!TextUtils.isEmpty(this.taxInfo)) {
            item.taxId = this.taxId;
            item.taxRate = this.taxRate;
            item.taxName = this.taxName;
        }
        // The same list instance is handed to the adapter again and then fully refreshed, so the
        // chips always mirror selectedItems.
        this.selectedItems.add(item);
        this.selectedItemAdapter.setItems(this.selectedItems);
        this.selectedItemAdapter.notifyDataSetChanged();
        this.selectCountText.setText(this.getResources().getString(R.string.select_items) + " (" + this.selectedItems.size() + ")");
        this.configureButton.setBackground(this.getResources().getDrawable(R.drawable.blue_bt_bg));
        this.configureButton.setClickable(true);
    }

    /**
     * Called by a fragment when an entry is unchecked; item.id must not be null because equals is
     * called on it.
     */
    @Override
    public final void onItemRemoved(InvoiceItem item) {
        boolean hasRemoteService = false;
        int n = item.type;
        String key = item.id;
        // Only the first entry with a matching id is removed; the break also ends the loop right
        // after the removal, before the iterator advances again.
        for (InvoiceItem invoiceItem : this.selectedItems) {
            if (!key.equals(invoiceItem.id)) continue;
            this.selectedItems.remove(invoiceItem);
            break;
        }
        if (this.selectedItems.size() <= 0) {
            this.noDataText.setVisibility(View.VISIBLE);
            this.configureButton.setBackground(this.getResources().getDrawable(R.drawable.light_gray_bg));
            this.configureButton.setClickable(false);
        } else {
            this.noDataText.setVisibility(View.GONE);
        }
        this.selectedItemAdapter.setItems(this.selectedItems);
        this.selectedItemAdapter.notifyDataSetChanged();
        this.selectCountText.setText(this.getResources().getString(R.string.select_items) + " (" + this.selectedItems.size() + ")");
        // When time entries remain, the time tab's marks are refreshed and its client filter is
        // kept; when none remain, the filter and selectedItemKey are cleared.
        if (n == 2) {
            for (InvoiceItem invoiceItem : this.selectedItems) {
                if (invoiceItem.type != 2) continue;
                hasRemoteService = true;
                break;
            }
            if (!hasRemoteService) {
                this.selectedItemKey = null;
                ((ItemListFragment)this.fragments.get(2)).setClientFilter(null);
            } else {
                ((ItemListFragment)this.fragments.get(2)).refreshSelection(this.selectedItems);
            }
        }
    }

    /**
     * getResources is called here for its side effect of resetting the font scale before the
     * superclass handles the change.
     */
    public final void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1.0f) {
            this.getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    // Ignore the system font scale so the layout keeps its default text size
    public final Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // For a system scale of 1.3, the whole configuration is replaced by defaults, whose font
        // scale is 1.0; other values in it are reset to defaults too, not only the scale.
        if (configuration.fontScale != 1.0f) {
            configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

}
