/*
 * Screen for picking items, expenses and time entries to put on an invoice. onCreate reads client,
 * tax and discount extras from the launching intent, looks up the default tax rate through the
 * DAO, and builds three ItemListFragment tabs that get the same arguments except their type index.
 * The fragments report picks through onItemAdded and onItemRemoved, which stamp the tax and
 * discount defaults onto each item. These callbacks also keep selectedItems, the chip list, the
 * count label and the configure button in step. The configure button passes the selection on, and
 * results from the create screens are forwarded to the current tab's fragment.
 */
package com.elnovel.invoice.ui.invoice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.tools.FlowLayoutManager;
import com.elnovel.invoice.ui.item.ItemListConfigureActivity;
import com.elnovel.invoice.ui.item.NewExpenseActivity;
import com.elnovel.invoice.ui.item.NewItemActivity;
import com.elnovel.invoice.ui.item.NewTimeActivity;
import com.elnovel.invoice.ui.login.SecurityRestartActivity;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import base.BaseActivity;

import app.adapter.ChooseItemAdapter;
import app.adapter.MainPagerAdapter;

import model.DiscountInfo;
import model.InvoiceItem;

import app.callback.ItemChangeListener;
import app.invoice.SyncHelper;
import app.invoice.listeners.ItemListFragment;
import app.util.AppUtils;

import java.util.ArrayList;

public class AddItemActivity extends BaseActivity implements ItemChangeListener {
    public SearchView searchView;
    public TextView selectCountText;
    public RecyclerView recyclerView;
    public ChooseItemAdapter selectedAdapter;
    /**
     * The current selection. The same list object is handed to the chip adapter after every change
     * and sent as the "data" extra to the configure screen.
     */
    public ArrayList<InvoiceItem> selectedItems;
    public TextView noDataText;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Raw list of the three ItemListFragment instances, indexed by tab position (0 items, 1
     * expenses, 2 times, matching the search hints and create screens), so every access needs a
     * cast.
     */
    public ArrayList tabFragments;
    public FloatingActionButton addButton;
    /**
     * Index of the selected tab, updated in onTabSelected. It decides which fragment gets search
     * text, which create screen the add button opens, and which fragment receives forwarded
     * results.
     */
    public int currentTab = 0;
    public TextView configureButton;
    public LinearLayout itemContentLayout;
    public InvoiceDao dbHelper;

    public String clientId, clientName, avatar, taxInfo, discountInfo;
    /**
     * Defaults to 2 when the extra is missing; discountInfo is only read when this is 0 or 2.
     */
    public int allowDiscount = 2;
    /**
     * Defaults to 1 when the extra is missing; taxInfo is only read when this is 1.
     */
    public int allowTax = 1;

    /**
     * taxRate, taxName and taxCode come from the tax row matching the default rate code in
     * taxInfo. They stay 0/null when no row matches.
     */
    public double taxRate;
    public String taxName;
    public String taxCode;
    public String searchQuery;
    public SearchView.SearchAutoComplete searchSrcText;
    /**
     * Copied onto every item passed to onItemAdded.
     */
    public int taxInclusive=0;
    /**
     * discountType, discountRate and discountUnit are parsed from discountInfo and only applied to
     * items when discountInfo is non-empty.
     */
    public int discountType = 0;
    public double discountRate = 0;
    public int discountUnit = 0;


    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        float fontsize = newConfig.fontScale;
        // Calling the overridden getResources here resets the font scale to 1 before the
        // superclass handles the change.
        if (fontsize!=1){
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Pins text size regardless of system settings. If fontScale is not 1 (e.g. 1.3), a fresh
     * default Configuration is pushed into the resources, so later calls see 1.0 and skip the
     * update. Because the whole default Configuration is applied, fields other than fontScale are
     * replaced too.
     */
    @Override
    public final Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1) {
            Configuration newConfiguration = new Configuration();
            newConfiguration.setToDefaults();//设置默认
            resources.updateConfiguration(newConfiguration,resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_item);
        // Created before the intent is parsed because the tax lookup below needs it.
        dbHelper = new InvoiceDao(this);

        Intent intent = getIntent();
        if (intent != null) {
            clientId = intent.getStringExtra("client_id");
            clientName = intent.getStringExtra("client_name");
            avatar = intent.getStringExtra("avatar");
            allowDiscount = intent.getIntExtra("allowDiscount", 2);
            allowTax = intent.getIntExtra("allowTax", 1);
            if (allowTax == 1) {
                taxInfo = intent.getStringExtra("taxInfo");
            }
            if (allowDiscount == 0 || allowDiscount == 2) {
                discountInfo = intent.getStringExtra("discountInfo");
            }
            taxInclusive=intent.getIntExtra("tax_inclusive",0);
            // The local taxCode shadows the field; the field is only set when a matching tax row
            // exists.
            if (!TextUtils.isEmpty(taxInfo)) {
                String taxCode = SyncHelper.taxSettingsFromJson(taxInfo).defaultRate;
                // If the cursor is empty, taxRate stays 0 and taxName/taxCode stay null.
                // onItemAdded still copies them onto items, because it checks taxInfo and not the
                // lookup result.
                Cursor cursor = dbHelper.queryTax(taxCode);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // getColumnIndex relies on the tax table having tax_rate and tax_name columns.
                    taxRate = cursor.getDouble(cursor.getColumnIndex("tax_rate"));
                    taxName = cursor.getString(cursor.getColumnIndex("tax_name"));
                    this.taxCode = taxCode;
                }
                cursor.close();
            }
            if (!TextUtils.isEmpty(discountInfo)) {
                DiscountInfo discount = SyncHelper.discountFromJson(discountInfo);
                discountType = discount.style;
                discountUnit = discount.amountStyle;
                discountRate = discount.value;
            }
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The selection starts empty on every creation; nothing is restored from
        // savedInstanceState.
        selectedItems = new ArrayList<>();

        ArrayList<InvoiceItem> filterItems = new ArrayList<>();

        searchView = findViewById(R.id.searchView);//搜索框
        selectCountText = findViewById(R.id.select_count_tv);
        recyclerView = findViewById(R.id.recycle_view);
        noDataText = findViewById(R.id.no_data_tv);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);

        addButton = findViewById(R.id.floatBtn);
        itemContentLayout = findViewById(R.id.item_content);//商品内容layout
        //去设置
        configureButton = findViewById(R.id.configure);
        // Stays disabled until the first item is selected; the add and remove paths switch it back
        // and forth.
        configureButton.setClickable(false);
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                // The result of request 889 is deliberately ignored in onActivityResult, so
                // nothing comes back into this list.
                intent.putParcelableArrayListExtra("data", selectedItems);
                intent.setClass(AddItemActivity.this, ItemListConfigureActivity.class);
                startActivityForResult(intent, 889);
            }
        });

        FlowLayoutManager flowLayoutManager = new FlowLayoutManager();
        // Caps the chip area: once the flow layout reports more than 98dp of content, the
        // container is fixed at 152dp (e.g. 120dp of chips gives 152dp); otherwise it wraps its
        // content.
        flowLayoutManager.heightListener = new FlowLayoutManager.OnHeightChangedListener() {
            @Override
            public void onHeightChanged(int dy) {
                if (dy > AppUtils.dpToPx(AddItemActivity.this, 98F)) {
                    itemContentLayout.getLayoutParams().height = AppUtils.dpToPx(AddItemActivity.this, 152F);
                } else {
                    itemContentLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
            }
        };
        recyclerView.setLayoutManager(flowLayoutManager);

        selectedAdapter = new ChooseItemAdapter(AddItemActivity.this);
        recyclerView.setAdapter(selectedAdapter);

        // Position-based removal from the chip list. The type is read before the item is removed
        // because the item is gone afterwards.
        selectedAdapter.deleteListener = new ChooseItemAdapter.ItemDeleteListener() {
            @Override
            public void onDelete(int pos) {
                int type = selectedItems.get(pos).type;
                selectedItems.remove(pos);
                if (selectedItems.size() <= 0) {
                    noDataText.setVisibility(View.VISIBLE);
                }
                selectedAdapter.setItems(selectedItems);
                selectedAdapter.notifyDataSetChanged();

                if (selectedItems.size() <= 0) {
                    configureButton.setBackground(getResources().getDrawable(R.drawable.light_gray_bg));
                    configureButton.setClickable(false);
                }

                selectCountText.setText(getResources().getString(R.string.select_items) +  " (" + selectedItems.size() + ")");
                // Removing a time entry refreshes the time tab's checkmarks, and clears its filter
                // once no time entries remain.
                if (type == 2) {
                    boolean hasTime = false;
                    for (InvoiceItem item : selectedItems) {
                        if (item.type == 2) {
                            hasTime = true;
                            break;
                        }
                    }
                    ((ItemListFragment) tabFragments.get(2)).refreshSelection(selectedItems);
                    if (!hasTime) {
                        chosenTaxId = null;
                        ((ItemListFragment) tabFragments.get(2)).setClientFilter(null);
                    }
                }

            }
        };

        // Linked before the adapter exists; the tabs are filled in when the adapter is set below.
        tabLayout.setupWithViewPager(viewPager);//设置viewpage
        tabFragments = new ArrayList();
        // Creates one fragment per tab. Each gets its type index, action 1 and the same client,
        // tax and discount arguments.
        for (int i = 0; i < 3; i++) {
            ItemListFragment itemListFragment = new ItemListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", i);
            bundle.putInt("action", 1);
            bundle.putString("client_id", clientId);
            bundle.putString("client_name", clientName);
            bundle.putInt("allowTax", allowTax);
            bundle.putInt("allowDiscount", allowDiscount);
            bundle.putInt("tax_inclusive",taxInclusive);
            bundle.putString("taxInfo", taxInfo);
            bundle.putString("discountInfo", discountInfo);
            bundle.putBoolean("show_chose_bt", true);
            itemListFragment.setArguments(bundle);
            tabFragments.add(itemListFragment);

        }
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        mainPagerAdapter.fragments = tabFragments;
        viewPager.setAdapter(mainPagerAdapter);

        // Clearing the search plate background hides the default underline of the SearchView.
        View searchPlate = searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }
        searchView.setQueryHint(getResources().getString(R.string.search_items));

        // searchListener is a field initializer, so it is already set when onCreate runs.
        searchView.setOnQueryTextListener(searchListener);
        searchSrcText = searchView.findViewById(R.id.search_src_text);
        // On the items tab, pressing Done with text adds an ad-hoc item (e.g. "Repair" at price 0,
        // quantity 1, type 0). It skips onItemAdded, so no tax or discount defaults are stamped on
        // it. Other tabs use IME_ACTION_SEARCH, so this branch does not run there. Returning true
        // consumes every editor action.
        searchSrcText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppUtils.hideKeyboard(AddItemActivity.this, searchSrcText.getWindowToken());//搜索 及搜索之中关闭键盘
                    if (currentTab == 0 && !TextUtils.isEmpty(searchQuery)) {//如果输入的是商品
                        InvoiceItem item = new InvoiceItem();
                        item.name = searchQuery;
                        item.unitPrice = 0;
                        item.quantity = 1;
                        item.type = 0;
                        noDataText.setVisibility(View.GONE);
                        selectedItems.add(item);
                        selectedAdapter.setItems(selectedItems);
                        selectedAdapter.notifyDataSetChanged();

                        configureButton.setBackground(getResources().getDrawable(R.drawable.blue_bt_bg));
                        configureButton.setClickable(true);
                        selectCountText.setText(getResources().getString(R.string.select_items) +  " (" + selectedItems.size() + ")");
                        // Clearing the text fires onQueryTextChange with "", which resets
                        // searchQuery and the fragment's filter.
                        searchSrcText.setText("");
                    }

                }
                return true;
            }
        });

        // On each tab switch, the arguments are set again, listType is updated, and the stored
        // query is rerun so the new tab shows the same filter. Only the items tab uses
        // IME_ACTION_DONE, because only there can typed text become a new item.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                currentTab = position;
                ItemListFragment fragment = (ItemListFragment) tabFragments.get(position);
                Bundle bundle = new Bundle();
                bundle.putInt("type", position);
                bundle.putInt("action", 1);
                bundle.putString("client_id", clientId);
                bundle.putString("client_name", clientName);
                bundle.putInt("allowTax", allowTax);
                bundle.putInt("allowDiscount", allowDiscount);
                bundle.putInt("tax_inclusive",taxInclusive);
                bundle.putString("taxInfo", taxInfo);
                bundle.putString("discountInfo", discountInfo);
                bundle.putBoolean("show_chose_bt", true);
                fragment.setArguments(bundle);
                fragment.listType = position;
                fragment.search(searchQuery);

                if (position == 0) {
                    searchView.setQueryHint(getResources().getString(R.string.search_items));
                    searchSrcText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else if (position == 1) {
                    searchView.setQueryHint(getResources().getString(R.string.search_expenses));
                    searchSrcText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                } else {
                    searchView.setQueryHint(getResources().getString(R.string.search_times));
                    searchSrcText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                }
                // Input type and single-line mode are set again after changing the IME options so
                // the field stays a one-line text input.
                searchSrcText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                searchSrcText.setSingleLine(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Each tab opens its own create screen with its own request code (858, 859, 860), which
        // onActivityResult maps back to a tab. The time screen also gets the client details and
        // the fromInvoice flag.
        addButton.setOnClickListener(new View.OnClickListener() {//添加商品/费用/时间
            @Override
            public void onClick(View v) {
                //启动所有条目的创建界面


                switch (currentTab) {
                    case 0: {
                        Intent goItem = new Intent(AddItemActivity.this, NewItemActivity.class);
                        startActivityForResult(goItem, 858);
                        break;
                    }
                    case 1: {
                        Intent goExpense = new Intent(AddItemActivity.this, NewExpenseActivity.class);
                        startActivityForResult(goExpense, 859);
                        break;
                    }
                    case 2: {
                        Intent goTime = new Intent(AddItemActivity.this, NewTimeActivity.class);//创建时间-
                        goTime.putExtra("fromInvoice",true);
                        goTime.putExtra("client_id", clientId);
                        goTime.putExtra("client_name", clientName);
                        goTime.putExtra("avatar", avatar);
                        startActivityForResult(goTime, 860);
                        break;
                    }
                }
            }
        });

    }

    /**
     * Stores every query change and forwards it to the current tab's fragment, so filtering
     * happens as the user types. Returning false on submit leaves submit handling to the
     * SearchView.
     */
    public SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public final boolean onQueryTextChange(String newQuery) {
            searchQuery = newQuery;//记录型搜索框输入的字符
            ((ItemListFragment) tabFragments.get(currentTab)).search(newQuery);
            return true;
        }

        @Override
        public final boolean onQueryTextSubmit(String query) {
            return false;
        }
    };


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves like Back; the event still falls through to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Holds the taxId of the last time entry added. It is passed to the time tab as its client
     * filter and set back to null when the last time entry is removed.
     */
    public String chosenTaxId = null;

    @Override
    public final void onItemAdded(InvoiceItem item) {
        int type = item.type;
        if (type == 0 || type == 1) {
            item.quantity = 1;
        } else {
            chosenTaxId = item.taxId;
            ((ItemListFragment) tabFragments.get(2)).setClientFilter(chosenTaxId);
        }
        noDataText.setVisibility(View.GONE);
        // Invoice-level defaults override whatever the item carried, but only when the matching
        // tax or discount JSON was supplied.
        item.taxInclusive=taxInclusive;
        if (!TextUtils.isEmpty(discountInfo)) {
            item.discountStyle = discountType;
            item.discountCurrencyStyle = discountUnit;
            item.discountValue = discountRate;
        }
        if (!TextUtils.isEmpty(taxInfo)) {
            item.taxId = taxCode;
            item.taxRate = taxRate;
            item.taxName = taxName;
        }
        selectedItems.add(item);
        selectedAdapter.setItems(selectedItems);
        selectedAdapter.notifyDataSetChanged();

        selectCountText.setText(getResources().getString(R.string.select_items) +
                " (" + selectedItems.size() + ")");
        configureButton.setBackground(getResources().getDrawable(R.drawable.blue_bt_bg));
        configureButton.setClickable(true);
    }

    /**
     * Matches by id, so item.id must not be null. Only the first match is removed, and the break
     * right after remove avoids a ConcurrentModificationException from the for-each.
     */
    @Override
    public final void onItemRemoved(InvoiceItem item) {
        int type = item.type;
        String id = item.id;
        for (InvoiceItem listItem : selectedItems) {
            if (id.equals(listItem.id)) {
                selectedItems.remove(listItem);
                break;
            }
        }

        // With nothing selected, the placeholder shows again and the configure button is disabled.
        if (selectedItems.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
            configureButton.setBackground(getResources().getDrawable(R.drawable.light_gray_bg));
            configureButton.setClickable(false);
        }
        selectedAdapter.setItems(selectedItems);
        selectedAdapter.notifyDataSetChanged();

        selectCountText.setText(getResources().getString(R.string.select_items) +  " (" + selectedItems.size() + ")");
        // Same rule as the chip delete path: once no time entries remain, the time tab's filter is
        // cleared.
        if (type == 2) {
            boolean hasTime = false;
            for (InvoiceItem invoiceItem : selectedItems) {
                if (invoiceItem.type == 2) {
                    hasTime = true;
                    break;
                }
            }
            if (!hasTime) {
                chosenTaxId = null;
                ((ItemListFragment) tabFragments.get(2)).setClientFilter(null);
            }
        }
    }


    /**
     * Ignores request 889 and accepts RESULT_OK or the custom code 888. listType is set on the tab
     * matching the create screen, but the result goes to the current tab. These are the same
     * because the add button launched from that tab.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the configure screen are not forwarded to the fragments
        if (requestCode != 889 && (resultCode == RESULT_OK || resultCode == 888)) {
            switch (requestCode){
                case 858:{
                    ((ItemListFragment)tabFragments.get(0)).listType=0;
                    break;
                }
                case 859:{
                    ((ItemListFragment)tabFragments.get(1)).listType=1;
                    break;
                }
                case 860:{
                    ((ItemListFragment)tabFragments.get(2)).listType=2;
                    break;
                }
            }
            ((ItemListFragment) tabFragments.get(currentTab)).onActivityResult(requestCode, resultCode, data);
        }

    }


    @Override
    public final void onRestart() {
        super.onRestart();
        // Only when the app-wide flag is set and a non-empty password is stored is the flag
        // cleared and the unlock screen opened. Without a password, the flag stays set for later
        // restarts.
        if (MyApplication.needsPasswordCheck) {
            final SharedPreferences sharedPref = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
            String savedPassword = sharedPref.getString("password", null);
            boolean isPasswordExist = !TextUtils.isEmpty(savedPassword);
            if (isPasswordExist) {
                MyApplication.needsPasswordCheck = false;
                Intent intent = new Intent();
                intent.setClass(AddItemActivity.this, SecurityRestartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
}
