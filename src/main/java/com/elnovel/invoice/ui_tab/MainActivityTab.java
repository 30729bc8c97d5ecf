/*
 * Hosts the main screen: a drawer menu that can be reordered, five main list fragments in
 * main_frame switched by show and hide, and detail fragments tagged "detail" in detail_frame. The
 * drawer order is saved as JSON with "shown" and "hidden" arrays in the Settings table. When
 * editing ends, that JSON is uploaded on the executor. Companies are read on a background thread
 * in loadCompanies and applied on the main thread through messageHandler, which also requeues
 * SyncLoopTask and runs logout. Fragments call back through the listener methods (showDetail,
 * navigate and the refresh calls), and results from started activities are routed by request code
 * in onActivityResult.
 */
package com.elnovel.invoice.ui_tab;

import app.adapter.CompanyListAdapter;
import app.adapter.DrawerMenuAdapter;
import app.adapter.MenuAdapter;
import base.BaseActivity;
import app.callback.ActivityCallback;
import app.callback.BundleListener;
import app.callback.DataChangeListener;
import app.callback.ListRefresher;
import app.callback.ProgressListener;
import app.callback.RefreshListener;
import app.callback.ResultCallback;
import app.drabeza.ClientDetailFragment;
import app.dslv.DragSortController;
import app.expense.ExpenseDetailFragment;
import app.expense.ItemDetailFragment;
import app.expense.ItemListFragment;
import app.expense.TimeDetailsFragment;
import app.invoice.actions.InvoiceDetailFragment;
import app.invoice.actions.InvoiceListFragment;
import app.invoice.actions.InvoiceRefreshTask;
import app.list.AddCompanyClickListener;
import app.list.AppSettingsResultListener;
import app.list.CompanyEditListener;
import app.list.CompanyItemClickListener;
import app.list.DragSortListener;
import app.list.DrawerItemClickListener;
import app.list.DrawerListClickListener;
import app.list.DrawerStateListener;
import app.list.NoOpDialogListener;
import app.list.OpenAppSettingsListener;
import app.list.SyncLoopTask;
import app.list.UnreadSyncTask;
import model.CompanyInfo;
import model.DrawerItem;
import app.report.CategoryExpenseFragment;
import app.report.ClientAgingReportFragment;
import app.report.ReportDataFragment;
import app.report.SalesReportFragment;
import cloud.CloudSync;
import app.util.AppUtils;
import estimate.EstimateDetailFragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import app.invoice.InvoiceDao;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.client.ClientFragment;
import com.elnovel.invoice.ui.estimate.EstimatesFragment;
import com.elnovel.invoice.ui.invoice.InvoiceFragment;
import com.elnovel.invoice.ui.login.ActivityEmpty;
import com.elnovel.invoice.ui.report.ReportFragment;
import com.elnovel.invoice.ui_tab.invoice.InvoiceDetailActivityTab;
import com.elnovel.invoice.ui_tab.settings.SettingsActivityTab;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoice.view.dslv.DragSortListView;
import com.elnovel.invoicepro.a.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityTab extends BaseActivity implements View.OnClickListener, RefreshListener, ResultCallback, BundleListener, ProgressListener, DataChangeListener, ListRefresher, ActivityCallback {
    /**
     * Company picker popup, built once in onCreate and toggled by taps on companyLogo; its list is
     * companyListView with companyAdapter.
     */
    public PopupWindow mPopWindow;

    public List<String> menuTitles;
    public ImageView openDrawerIcon;
    public DrawerLayout drawerLayout;
    public DragSortListView listView;
    public DrawerMenuAdapter menuAdapter;
    public TextView editLabel;
    /**
     * True while the drawer is in reorder mode; the edit label then reads "done", and
     * menuAdapter.showReorder follows this flag.
     */
    public boolean editing = false;
    public DragController dragController;
    /**
     * Full drawer order: shown titles, then one separator item with type 1, then hidden titles.
     */
    public ArrayList<DrawerItem> menuItems;
    /**
     * A shallow copy of menuItems made in onCreate, holding the same DrawerItem objects. When
     * editing ends, menuItems is rebuilt from this list, and that order is what gets saved.
     */
    public ArrayList<DrawerItem> menuItemsBackup;
    public CircleImageView userLogo;
    public TextView companyNameText;
    public CircleImageView companyLogo;
    public LocalBroadcastManager localBroadcastManager;
    public SharedPreferences prefs;
    public InvoiceDao dbHelper;

    /**
     * In this class the list is changed only inside the runnable that loadCompanies posts to
     * messageHandler, so those writes happen on the main thread.
     */
    public ArrayList<CompanyInfo> companies;

    public FragmentManager fragmentManager;
    /**
     * Reused slot: onCreate and selectMenuItem each begin a new transaction here before filling
     * it.
     */
    public FragmentTransaction fragmentTransaction;
    public String imageRootDir;

    /**
     * Set in onDestroy. It stops messageHandler case 0 from queuing another SyncLoopTask, and it
     * makes refreshMainFragments return early.
     */
    public boolean destroyed = false;
    public View footerView;
    /**
     * True when at least one title sits after the separator. onCreate adds footerView to the
     * drawer list only when this is false.
     */
    public boolean hasHiddenItems = false;
    /**
     * Second menu list; it shows only the titles before the separator, through subMenuAdapter.
     */
    public ListView subMenuList;
    public MenuAdapter subMenuAdapter;
    public ArrayList<DrawerItem> visibleMenuItems;
    public String selectedMenuTitle;
    /**
     * Two worker threads shared by SyncLoopTask, UnreadSyncTask and the menu-order upload in
     * onClick.
     */
    public ExecutorService executor;
    /**
     * Fixed order: invoices, estimates, clients, item list, reports. selectMenuItem converts a
     * menu position into an index in this list.
     */
    public ArrayList<Fragment> mainFragments;
    public CompanyListAdapter companyAdapter;
    public TextView noSelectText;
    public ListView companyListView;
    /**
     * Position in companies of the entry whose id matches "company_chose_id". loadCompanies sets
     * it on the main thread and messageHandler case 3 reads it. It keeps its old value when no
     * company matches.
     */
    public int selectedCompanyIndex = 0;

    /**
     * Registered twice in onCreate: once with the local manager for both actions, and once with
     * the system for ACTION_CLOSE_SYSTEM_DIALOGS. onDestroy unregisters both.
     */
    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                // A password is set, so the app has to be unlocked again
                if (!TextUtils.isEmpty(prefs.getString("password", null))) {
                    MyApplication.needsPasswordCheck = true;
                }
            } else if ("new_notification".equals(action)) {
                // Flag 0: the company list and logo are refreshed, but no "company_change"
                // broadcast follows.
                loadCompanies(0);
            }
        }
    };

    // 0: sync finished, 1 and 2: log out, 3: company list loaded
    public Handler messageHandler = new Handler(Looper.myLooper()) {
        // The handler uses the looper of the thread that built the activity, which is the main
        // thread for an activity. That is why these cases can touch views, and why loadCompanies
        // posts to it.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // After a what=0 message, listeners are told to reload via "sync_data", companies
                // are reread, and one more SyncLoopTask is queued unless the activity is
                // destroyed.
                case 0:
                    Intent intent = new Intent("sync_data");
                    LocalBroadcastManager.getInstance(MainActivityTab.this).sendBroadcast(intent);
                    loadCompanies(0);
                    if (!destroyed) {
                        executor.execute(new SyncLoopTask(MainActivityTab.this));
                    }
                    break;
                case 1:
                    logout(MainActivityTab.this,0);
                    break;
                case 2:
                    logout(MainActivityTab.this,1);
                    break;
                // By the time this runs, the runnable posted just before by loadCompanies has
                // already filled companies and selectedCompanyIndex, because both went to this
                // handler's queue in that order.
                case 3:
                    // The adapter highlights the row whose id equals this saved id. A null id is
                    // passed on as null.
                    String compId = prefs.getString("company_chose_id", null);
                    if (companies.size() > 0) {
                        companyListView.setVisibility(View.VISIBLE);
                        companyAdapter.setCompanies(companies);
                        companyAdapter.selectedId = compId;
                        companyAdapter.notifyDataSetChanged();
                        // selectedCompanyIndex can be left over from a longer list. For example,
                        // an index of 3 with 2 companies returns here, skipping both the header
                        // update and the flag check below.
                        if (selectedCompanyIndex>=companies.size()){
                            return;
                        }
                        CompanyInfo companyInfo = companies.get(selectedCompanyIndex);
                        String comName = companyInfo.name;
                        companyNameText.setText(comName);

                        // The logo is loaded from disk on the main thread. userLogo and
                        // companyLogo get the default company_logo when there is no name, no file,
                        // or a file that cannot be decoded.
                        String imageName = companyInfo.logo;
                        if (!TextUtils.isEmpty(imageName)) {
                            Bitmap bitmap = loadCompanyLogo(imageName);
                            if (bitmap != null) {
                                userLogo.setImageBitmap(bitmap);
                                companyLogo.setImageBitmap(bitmap);
                            } else {
                                userLogo.setImageResource(R.mipmap.company_logo);
                                companyLogo.setImageResource(R.mipmap.company_logo);
                            }
                        } else {
                            userLogo.setImageResource(R.mipmap.company_logo);
                            companyLogo.setImageResource(R.mipmap.company_logo);
                        }
                    } else {
                        companyListView.setVisibility(View.GONE);
                    }

                    // msg.obj holds the boxed int that loadCompanies was called with. Only flag 1
                    // (from onCreate and from results 907 and 909) announces a company change.
                    int flag = (int) msg.obj;
                    if (flag == 1) {
                        Intent companyChange = new Intent("company_change");
                        LocalBroadcastManager.getInstance(MainActivityTab.this).sendBroadcast(companyChange);
                    }
                    break;
            }
        }
    };

    /**
     * Builds the path <imageRootDir>/Image/photos/<imageName>.png. It returns null for an empty
     * name or a missing file, and BitmapFactory.decodeFile also returns null when the file cannot
     * be decoded.
     */
    public final Bitmap loadCompanyLogo(String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }
        File file = new File(imageRootDir + "/Image/photos", imageName + ".png");
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        return null;
    }

    @SuppressLint("Range")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        destroyed = false;
        // The same preference file holds the session keys used here: "password", "userID",
        // "company_chose_id" and "show_open_notifi".
        prefs = getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        dbHelper = new InvoiceDao(this);
        imageRootDir = AppUtils.getStorageDirPath(this);

        companies = new ArrayList<>();
        IntentFilter notifyFilter = new IntentFilter();
        notifyFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        notifyFilter.addAction("new_notification");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(notificationReceiver, notifyFilter);
        // Home sends ACTION_CLOSE_SYSTEM_DIALOGS, a system broadcast: the local manager never gets it.
        registerReceiver(notificationReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Fixed title order from resources. selectMenuItem uses each title's position in this
        // list, not its position in the drawer.
        menuTitles = Arrays.asList(getResources().getStringArray(R.array.menu_title_array));

        // On recreation, the static session fields in MyApplication are reloaded from the Settings
        // row of the stored "userID" before anything else reads them.
        if (savedInstanceState != null) {
            String[] currentSymbols = getResources().getStringArray(R.array.currency_symbol);
            String[] currentCurrencys = getResources().getStringArray(R.array.currency_name);
            List<String> currencys = Arrays.asList(currentCurrencys);
            MyApplication.userId = prefs.getString("userID", null);
            Cursor cursor = dbHelper.getSettingsCursor(MyApplication.userId);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                MyApplication.userEmail = cursor.getString(cursor.getColumnIndex("data_user_email"));
                MyApplication.loginState = cursor.getInt(cursor.getColumnIndex("login_state"));
                MyApplication.setupState = cursor.getInt(cursor.getColumnIndex("setup_state"));
                String currency = cursor.getString(cursor.getColumnIndex("data_currency"));
                if (!TextUtils.isEmpty(currency)) {
                    // currency_name and currency_symbol are parallel arrays: the symbol at the
                    // stored name's position is used. An unknown name leaves currencySymbol
                    // unchanged.
                    int index = currencys.indexOf(currency);
                    if (index >= 0) {
                        MyApplication.currencySymbol = currentSymbols[index];
                    }
                }
            }
            cursor.close();
        }


        // Fixed pool of two threads; long sync work can occupy one thread while uploads use the
        // other.
        executor = Executors.newFixedThreadPool(2);


        openDrawerIcon = findViewById(R.id.open_drawer_iv);
        drawerLayout = findViewById(R.id.drawer_layout);
        noSelectText = findViewById(R.id.no_select_tv);
        userLogo = findViewById(R.id.logo_iv);
        companyNameText = findViewById(R.id.company_name_tv);
        companyLogo = findViewById(R.id.company_logo);
        editLabel = findViewById(R.id.edit_tv);
        listView = findViewById(R.id.listView);
        subMenuList = findViewById(R.id.sub_menu_list);
        listView.setDividerHeight(0);
        subMenuList.setDividerHeight(0);

        // String.valueOf turns a null userId into the text "null", and that text is then what gets
        // bound to the query.
        String sql = "select data_menu_sort from Settings where data_user_id = ?";
        Cursor menuCursor = dbHelper.database.rawQuery(sql, new String[]{String.valueOf(MyApplication.userId)});
        String menuSort;
        if (menuCursor.getCount() > 0) {
            menuCursor.moveToFirst();
            menuSort = menuCursor.getString(0);
            menuCursor.close();
        } else {
            menuCursor.close();
            menuSort = null;
        }
        // A null result (no row, a null column or unparsable JSON) falls through to the default
        // order built below.
        menuItems = stringToDrawerList(menuSort);
        visibleMenuItems = new ArrayList<>();
        menuItemsBackup = new ArrayList<>();

        // Default order: every title shown, in resource order, followed by the separator as the
        // last item, so nothing is hidden.
        if (menuItems == null) {
            menuItems = new ArrayList<>();
            for (String title : menuTitles) {
                DrawerItem item = new DrawerItem();
                item.type = 0;
                item.title = title;
                menuItems.add(item);
            }
            DrawerItem item = new DrawerItem();
            item.type = 1;
            menuItems.add(item);
        }
        // visibleMenuItems collects titles up to the first separator. hasHiddenItems is set from
        // whether the separator is the last item. Example: 8 titles with the separator at index 8
        // of 9 gives false.
        for (DrawerItem item : menuItems) {
            if (item.type == 1) {
                if (menuItems.indexOf(item) < menuItems.size() - 1) {
                    hasHiddenItems = true;
                } else {
                    hasHiddenItems = false;
                }
                break;
            } else {
                visibleMenuItems.add(item);
            }
        }
        // ArrayList.clone copies only the list, so both lists share the same DrawerItem objects.
        menuItemsBackup.addAll((ArrayList<DrawerItem>) menuItems.clone());

        // This expects at least one item before the separator; the first shown title starts
        // selected in both adapters.
        selectedMenuTitle = visibleMenuItems.get(0).title;
        subMenuAdapter = new MenuAdapter(this);
        subMenuAdapter.items.clear();
        subMenuAdapter.items.addAll(visibleMenuItems);
        subMenuAdapter.selectedTitle = selectedMenuTitle;
        subMenuList.setAdapter(subMenuAdapter);

        menuAdapter = new DrawerMenuAdapter(this);
        menuAdapter.setItems(menuItems);
        menuAdapter.selectedTitle = selectedMenuTitle;
        listView.setAdapter(menuAdapter);

        // The footer is added only when nothing is hidden; the false argument makes it
        // unselectable.
        footerView = getLayoutInflater().inflate(R.layout.menu_foot_view, null);
        if (!hasHiddenItems) {
            listView.addFooterView(footerView, null, false);
        }

        // Drags start only from a row's reorder handle. Long-press, click and drop callbacks are
        // handled by the listener classes set below.
        dragController = new DragController(listView, menuAdapter);
        dragController.dragEnabled = true;
        listView.setFloatViewManager(dragController);
        listView.setOnTouchListener(dragController);
        listView.setOnItemLongClickListener(new TabItemLongClickListener(this));
        listView.setOnItemClickListener(new DrawerItemClickListener(this));
        listView.setDragSortListener(new DragSortListener(this));

        subMenuList.setOnItemClickListener(new DrawerListClickListener(this));
        drawerLayout.addDrawerListener(new DrawerStateListener(this));

        companyLogo.setOnClickListener(this);
        editLabel.setOnClickListener(this);
        openDrawerIcon.setOnClickListener(this);


        // The company popup is inflated once here. Its list, adapter and listeners are wired
        // before the first loadCompanies call fills it.
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_company, null);
        RelativeLayout addCompanyBT = contentView.findViewById(R.id.add_company_bt);
        TextView titleTV = contentView.findViewById(R.id.company_title_tv);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/ROBOTO_MEDIUM.TTF");
        titleTV.setTypeface(tf);
        // The popup is 300dp wide, and its height wraps the company list.
        int width = AppUtils.dpToPx(this, 300);
        mPopWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.company_pop_bg));
        // Outside-touchable and focusable together make a tap outside the popup dismiss it.
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setFocusable(true);
        companyListView = contentView.findViewById(R.id.listView);
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.transparent));
        companyListView.setDivider(colorDrawable);
        // The transparent divider, 16dp high, only adds space between company cards.
        companyListView.setDividerHeight(AppUtils.dpToPx(this, 16));
        companyAdapter = new CompanyListAdapter(this);
        companyListView.setAdapter(companyAdapter);
        companyListView.setOnItemClickListener(new CompanyItemClickListener(this));
        companyAdapter.listener = new CompanyEditListener(this);
        addCompanyBT.setOnClickListener(new AddCompanyClickListener(this));


        // A launch with action "show_invoice_details" switches to the invoice's company and opens
        // its detail screen.
        Intent intent = this.getIntent();
        if (intent != null && intent.hasExtra("action")) {
            String action = intent.getStringExtra("action");
            if ("show_invoice_details".equals(action)) {
                String invoiceId = intent.getStringExtra("data_id");
                long remindDate = intent.getLongExtra("remindDate", 0);
                Cursor invoiceCursor = dbHelper.getInvoiceCursor(invoiceId);
                if (invoiceCursor.getCount() > 0) {
                    invoiceCursor.moveToFirst();
                    // Column 0 of getInvoiceCursor is read as the invoice's company id, which
                    // becomes the chosen company.
                    String company_id = invoiceCursor.getString(0);
                    prefs.edit().putString("company_chose_id", company_id).apply();
                    MyApplication.companyId = company_id;
                    Intent detailIntent = new Intent(this, InvoiceDetailActivityTab.class);
                    detailIntent.putExtra("data_id", invoiceId);
                    // Request code 801 is not matched in onActivityResult, so its result is
                    // forwarded to every fragment.
                    startActivityForResult(detailIntent, 801);
                    // The reminder at remindDate is marked read locally first; UnreadSyncTask then
                    // runs on the executor for the same invoice.
                    dbHelper.markReminderRead(remindDate, invoiceId);
                    UnreadSyncTask unreadSyncTask = new UnreadSyncTask(this, invoiceId);
                    executor.execute(unreadSyncTask);
                }
                invoiceCursor.close();
            }
        }


        // This runs after the notification branch, so a company chosen there is the one matched.
        // Flag 1 also broadcasts "company_change" once the list is applied.
        loadCompanies(1);


        // The insertion order here has to match the index mapping in selectMenuItem.
        Fragment invoiceFragment = new InvoiceFragment();
        Fragment estimateFragment = new EstimatesFragment();
        Fragment clientFragment = new ClientFragment();
        Fragment contentFragment = new ItemListFragment();
        Fragment reportFragment = new ReportFragment();
        mainFragments = new ArrayList<>();
        mainFragments.add(invoiceFragment);
        mainFragments.add(estimateFragment);
        mainFragments.add(clientFragment);
        mainFragments.add(contentFragment);
        mainFragments.add(reportFragment);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        for (int i = 0; i < mainFragments.size(); i++) {
            Fragment fragment = mainFragments.get(i);
            // All five fragments share the tag "main", so removals that look for "mainChild" or
            // "detail" never touch them.
            fragmentTransaction.add(R.id.main_frame, fragment, "main");
            if (i == 0) {
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.hide(fragment);
            }
        }
        fragmentTransaction.commit();

        // From API 33, notifications need the runtime POST_NOTIFICATIONS permission, requested
        // with code 30010. A rationale dialog appears first when the system reports the user has
        // already declined.
        if (Build.VERSION.SDK_INT >= 33 ) {
            boolean isGranted = AppUtils.checkPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS);
            if (!isGranted) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    showPermissionRationale(this, getString(R.string.permissions_notifi), 30010);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 30010);
                }
            }
        } else {
            // Below API 33, AppUtils.checkLicense decides. When it returns false, a dialog
            // offering app settings appears only on the first such launch.
            boolean notiGranted = AppUtils.checkLicense(this);
            if (!notiGranted) {
                boolean showNoti = prefs.getBoolean("show_open_notifi", true);
                if (showNoti) {
                    // The flag is cleared with commit, which writes synchronously, before the
                    // dialog shows, so the dialog is not offered again even if the app is closed
                    // at once.
                    prefs.edit().putBoolean("show_open_notifi", false).commit();
                    AlertDialog.Builder openBuilder = new AlertDialog.Builder(this);
                    openBuilder.setTitle(R.string.open_notifi_title);
                    openBuilder.setMessage(R.string.open_notifi_msg);
                    openBuilder.setNegativeButton(R.string.cancel, null);
                    openBuilder.setPositiveButton(R.string.go_setting, new OpenAppSettingsListener(this));
                    openBuilder.create().show();
                }
            }
        }

        // This starts the sync chain; later links are queued by messageHandler case 0.
        if (!destroyed) {
            executor.execute(new SyncLoopTask(this));
        }
    }

    // Rebuilds the menu from the stored JSON; the separator item (type 1) goes between shown and hidden entries.
    private static ArrayList<DrawerItem> stringToDrawerList(String menuSort) {
        // A null string gives null, which tells onCreate to build the default order.
        if (menuSort == null) {
            return null;
        }
        ArrayList<DrawerItem> list = new ArrayList<>();
        try {
            // Example: {"shown":["A","B"],"hidden":["C"]} becomes A, B, separator, C. A missing
            // array just leaves that side empty, so the separator is always present.
            JSONObject object = new JSONObject(menuSort);
            JSONArray shown = object.optJSONArray("shown");
            JSONArray hidden = object.optJSONArray("hidden");
            if (shown != null) {
                for (int i = 0; i < shown.length(); i++) {
                    DrawerItem item = new DrawerItem();
                    item.type = 0;
                    item.title = shown.getString(i);
                    list.add(item);
                }
            }
            DrawerItem separator = new DrawerItem();
            separator.type = 1;
            list.add(separator);
            if (hidden != null) {
                for (int i = 0; i < hidden.length(); i++) {
                    DrawerItem item = new DrawerItem();
                    item.type = 0;
                    item.title = hidden.getString(i);
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    // Items before the separator are stored as shown, the ones after it as hidden.
    private static String drawerListToString(ArrayList<DrawerItem> items) {
        try {
            JSONObject object = new JSONObject();
            JSONArray shown = new JSONArray();
            JSONArray hidden = new JSONArray();
            // Until the separator is reached, an item counts as shown when its index is below 8.
            // After the separator, the comparison uses its real index. Example: a separator at 5
            // puts items 0 to 4 in "shown" and items 6 and up in "hidden".
            int separatorIndex = 8;
            for (DrawerItem item : items) {
                if (item.type == 1) {
                    separatorIndex = items.indexOf(item);
                    continue;
                }
                if (items.indexOf(item) < separatorIndex) {
                    shown.put(item.title);
                } else {
                    hidden.put(item.title);
                }
            }
            object.put("shown", shown);
            object.put("hidden", hidden);
            // The separator itself is never written; stringToDrawerList inserts it again between
            // the two arrays.
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 30010 (notifications) is handled; nothing happens once the permission is
        // granted.
        if (requestCode == 30010) {
            if (!AppUtils.checkPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS)) {
                // No rationale after a denial means the system will not prompt again, so the user
                // is pointed to app settings. Otherwise the rationale dialog is shown once more.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    String text = getResources().getString(R.string.set_permissions_notofi);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(text);
                    builder.setNegativeButton(getResources().getString(R.string.not_now), new NoOpDialogListener());
                    builder.setPositiveButton(getResources().getString(R.string.go_set), new AppSettingsResultListener(this,this));
                    builder.create().show();
                } else {
                    showPermissionRationale(this, getResources().getString(R.string.permissions_notifi), 30010);
                }
            }
        }
    }

    /**
     * Two-button dialog: "not now" just closes it, and "try again" asks for POST_NOTIFICATIONS
     * again through PermissionRetryListener.
     */
    public final void showPermissionRationale(final Context context, final String rationaleMsg, final int code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(rationaleMsg);
        builder.setNegativeButton(getResources().getString(R.string.not_now), new EmptyClickListener());
        builder.setPositiveButton(getResources().getString(R.string.try_again), new PermissionRetryListener(this, context));
        builder.create().show();
    }

    /**
     * Static, so listener classes can call it with the activity. It updates the empty-detail text,
     * clears child and detail fragments, and shows the matching main fragment.
     */
    public static void selectMenuItem(MainActivityTab mainActivity, String title) {
        // A title not in menuTitles gives -1. No text case matches, and the loop below then hides
        // every main fragment.
        int index = mainActivity.menuTitles.indexOf(title);
        switch (index) {
            case 0:
                mainActivity.noSelectText.setText(mainActivity.getResources().getString(R.string.no_invoice_select));
                break;
            case 1:
                mainActivity.noSelectText.setText(mainActivity.getResources().getString(R.string.no_estimate_select));
                break;
            case 2:
                mainActivity.noSelectText.setText(mainActivity.getResources().getString(R.string.no_client_select));
                break;
            case 3:
                mainActivity.noSelectText.setText(mainActivity.getResources().getString(R.string.no_item_select));
                break;
            case 4:
                mainActivity.noSelectText.setText(mainActivity.getResources().getString(R.string.no_expense_select));
                break;
            case 5:
                mainActivity.noSelectText.setText(mainActivity.getResources().getString(R.string.no_time_tracking_select));
                break;
            case 6:
                mainActivity.noSelectText.setText(mainActivity.getResources().getString(R.string.no_content_select));
                break;
        }

        // One transaction both removes "mainChild" and "detail" fragments and switches the shown
        // main fragment. The removals only take effect through the commit in the else branch.
        mainActivity.fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
        List<Fragment> childFragments = mainActivity.getSupportFragmentManager().getFragments();
        for (Fragment fragment : childFragments){
            String tag = fragment.getTag();
            if ("mainChild".equals(tag) || "detail".equals(tag)) {
                mainActivity.fragmentTransaction.remove(fragment);
            }
        }
        // Position 7 opens settings with request code 882; onActivityResult then reloads companies
        // without a change broadcast.
        if (index == 7) {
            mainActivity.startActivityForResult(new Intent(mainActivity, SettingsActivityTab.class), 882);
        } else {
            // Items, expenses and time tracking share one fragment
            int selectIndex;
            if (index == 4 || index == 5) {
                selectIndex = 3;
            } else if (index > 5){
                selectIndex = index -2;
            }else {
                selectIndex = index;
            }
            for (int i = 0; i< mainActivity.mainFragments.size(); i++){
                Fragment fragment = mainActivity.mainFragments.get(i);
                if (i==selectIndex) {
                    mainActivity.fragmentTransaction.show(fragment);
                    if (selectIndex == 3){
                        ItemListFragment itemFragment = (ItemListFragment) fragment;
                        // mode 0 is items, 1 expenses, 2 time tracking (positions 3, 4, 5
                        // minus 3).
                        int contentIndex = index -3;
                        itemFragment.mode = contentIndex;
                        // The toolbar is null before the fragment has built its views. The title
                        // and search box are then left alone, but mode is still set and
                        // reloadItems still runs.
                        if (itemFragment.toolbar!=null){
                            if (contentIndex==0){
                                itemFragment.toolbar.setTitle(((ItemListFragment) fragment).context.getResources().getString(R.string.items));
                            } else if (contentIndex==1){
                                itemFragment.toolbar.setTitle(((ItemListFragment) fragment).context.getResources().getString(R.string.expenses));
                            } else if (contentIndex==2){
                                itemFragment.toolbar.setTitle(((ItemListFragment) fragment).context.getResources().getString(R.string.time_tracking));
                            }
                            // The search box is shown for items (mode 0) only.
                            if (contentIndex==0){
                                itemFragment.searchView.setVisibility(View.VISIBLE);
                            } else {
                                itemFragment.searchView.setVisibility(View.GONE);
                            }
                        }
                        itemFragment.reloadItems();
                    }
                } else {
                    mainActivity.fragmentTransaction.hide(fragment);
                }
            }
            mainActivity.fragmentTransaction.commit();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 302 restarts the app at ActivityEmpty in a fresh task, clearing this activity's
        // stack.
        if (requestCode == 302) {
            Intent restartIntent = new Intent();
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            restartIntent.setClass(this, ActivityEmpty.class);
            startActivity(restartIntent);
        } else {
            if (requestCode == 882) {
                loadCompanies(0);
            } else if (requestCode == 907) {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String companyId = data.getStringExtra("company_id");
                        MyApplication.companyId = companyId;
                        prefs.edit().putString("company_chose_id", companyId).apply();
                    }
                    loadCompanies(1);
                }
            } else if (requestCode == 908) {
                if (resultCode == RESULT_OK) {
                    loadCompanies(0);
                } else if (resultCode == 909) {
                    loadCompanies(1);
                }
            } else {
                // Every other request code, such as 801, is forwarded to all fragments the manager
                // holds.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both registrations from onCreate are undone here. Setting destroyed stops the sync chain
        // at its next what=0 message.
        localBroadcastManager.unregisterReceiver(notificationReceiver);
        unregisterReceiver(notificationReceiver);
        try {
            destroyed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 0 comes from handler message 1 and type 1 from message 2; ActivityEmpty receives it as
     * "login_type".
     */
    public static void logout(MainActivityTab activityTab, int type) {
        // clear is committed synchronously first, so the following edit sets "show_policy" on an
        // already empty file.
        activityTab.prefs.edit().clear().commit();
        activityTab.prefs.edit().putBoolean("show_policy", false).apply();
        MyApplication.userEmail = null;
        MyApplication.userId = null;
        MyApplication.loginState = 0;
        MyApplication.setupState = 0;
        // Session fields return to their logged-out values, including the default "$" symbol,
        // before the database logOut runs.
        MyApplication.currencySymbol = "$";
        activityTab.dbHelper.logOut();
        Intent intent = new Intent();
        // NEW_TASK with CLEAR_TASK drops this activity and everything else in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("login_type", type);
        intent.setClass(activityTab, ActivityEmpty.class);
        activityTab.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.open_drawer_iv) {
            drawerLayout.open();
        } else if (id == R.id.edit_tv) {
            // Leaving edit mode: the drawer is rebuilt from menuItemsBackup, the visible list is
            // recomputed, and the order is saved locally and then uploaded.
            if (editing) {
                editing = false;
                editLabel.setText(getResources().getString(R.string.edit));
                listView.setLongClickable(true);
                dragController.dragEnabled = false;
                menuItems.clear();
                menuItems.addAll(menuItemsBackup);
                menuAdapter.setItems(menuItems);
                menuAdapter.notifyDataSetChanged();
                // As in onCreate, visible items are those before the first item whose type is not
                // 0.
                visibleMenuItems.clear();
                for (DrawerItem item : menuItems) {
                    if (item.type == 0) {
                        visibleMenuItems.add(item);
                    } else {
                        break;
                    }
                }
                subMenuAdapter.items.clear();
                subMenuAdapter.items.addAll(visibleMenuItems);
                subMenuAdapter.notifyDataSetChanged();
                String menuString = drawerListToString(menuItems);
                InvoiceDao dbHelper = this.dbHelper;
                String currentUserId = MyApplication.userId;
                // Writing upload = 0 marks the local Settings row as changed, before the
                // background upload runs.
                String sql = "update Settings set data_menu_sort = ?, upload = 0 where data_user_id = ?";
                dbHelper.database.execSQL(sql, new Object[]{String.valueOf(menuString), String.valueOf(currentUserId)});
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The network time stamps both the cloud record's sync time and the
                            // local synced mark, so both carry the same value.
                            long updateTime = AppUtils.getNetworkTime();
                            String userName = MyApplication.userEmail;
                            String menuSort = menuString;
                            // Logged-out users skip the cloud save, and the local row is still
                            // marked synced.
                            if (MyApplication.loginState != 0) {
                                AmazonDynamoDBClient client = MyApplication.clientManager.getDynamoDBClient();
                                DynamoDBMapper mapper = new DynamoDBMapper(client);
                                // The cloud user record is looked up by email. If the lookup or
                                // save throws, the catch skips markSettingsSynced, and the row
                                // keeps upload = 0.
                                InvoiceTable user = CloudSync.findUserByEmail(userName);
                                String uploadTime = AppUtils.formatIsoDateGmt(updateTime);
                                user.setMenuSort(menuSort);
                                user.setSyncAt(uploadTime);
                                mapper.save(user);
                            }
                            dbHelper.markSettingsSynced(MyApplication.userId, updateTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Entering edit mode turns off long-click and turns on dragging, so a long-press
                // does not compete with drag gestures.
                editing = true;
                editLabel.setText(getResources().getString(R.string.done));
                listView.setLongClickable(false);
                dragController.dragEnabled = true;
            }
            menuAdapter.showReorder = editing;
            menuAdapter.notifyDataSetChanged();
        } else if (id == R.id.company_logo) {
            if (mPopWindow != null) {
                if (!mPopWindow.isShowing()) {
                    // The popup drops below the logo, shifted 26dp right and 52dp up; a second tap
                    // on the logo dismisses it.
                    mPopWindow.showAsDropDown(companyLogo, AppUtils.dpToPx(this, 26), AppUtils.dpToPx(this, -52));
                } else {
                    mPopWindow.dismiss();
                }
            }
        }
    }

    /**
     * Any open detail fragment is removed first. The list is added over main_frame with tag
     * "mainChild", which the next selectMenuItem call removes.
     */
    @Override
    public void showInvoiceList(int status, double totalBalance) {
        removeDetailFragments();

        Fragment invoiceListFragment = new InvoiceListFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("total_balance", totalBalance);
        bundle.putInt("status", status);
        invoiceListFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_frame, invoiceListFragment, "mainChild");
        transaction.show(invoiceListFragment);
        transaction.commit();
    }

    @Override
    public void refreshAllFragments() {
        List<Fragment> childFragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : childFragments){
            fragment.onActivityResult(1000, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void refreshMainFragments() {
        // Same signal, sent only to the five main fragments and skipped after onDestroy.
        if (destroyed) return;
        for (Fragment fragment : mainFragments){
            fragment.onActivityResult(1000, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void refreshCompanies() {
        loadCompanies(0);
    }

    /**
     * Runs on a new thread each call. The company matching "company_chose_id" is found there, then
     * the list and index are handed to the main thread before message 3 updates the UI.
     */
    public final void loadCompanies(final int flag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<CompanyInfo> temp = dbHelper.getCompanies(MyApplication.userId);
                String compId = prefs.getString("company_chose_id", null);
                int foundIndex = -1;
                for (CompanyInfo company : temp) {
                    String cId = company.companyId;
                    // A null saved id matches a company whose id is also null. Example: saved id
                    // "b" with ids [a, b, c] gives index 1; no match leaves foundIndex at -1.
                    if ((compId == null && cId == null) || (compId != null && compId.equals(cId))) {
                        foundIndex = temp.indexOf(company);
                        break;
                    }
                }
                final int matchIndex = foundIndex;
                // The runnable is posted before the message is sent, and the handler runs them in
                // that order. Case 3 therefore reads the new list.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (matchIndex >= 0) {
                            selectedCompanyIndex = matchIndex;
                        }
                        companies.clear();
                        // The list object held by companies is kept, because
                        // companyAdapter.setCompanies receives this same object in case 3.
                        companies.addAll((ArrayList<CompanyInfo>) temp.clone());
                    }
                });

                Message msg = new Message();
                msg.obj = flag;
                msg.what = 3;
                messageHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void refreshDetail() {
        List<Fragment> childFragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : childFragments){
            String tag = fragment.getTag();
            if ("detail".equals(tag)) {
                if (fragment instanceof InvoiceDetailFragment) {
                    InvoiceDetailFragment detailFragment = (InvoiceDetailFragment) fragment;
                    InvoiceRefreshTask refreshTask = new InvoiceRefreshTask(detailFragment);
                    detailFragment.executor.execute(refreshTask);
                } else if (fragment instanceof EstimateDetailFragment) {
                    EstimateDetailFragment detailFragment = (EstimateDetailFragment) fragment;
                } else if (fragment instanceof ItemDetailFragment) {
                    ItemDetailFragment detailFragment = (ItemDetailFragment) fragment;
                    detailFragment.loadItem();
                } else if (fragment instanceof ExpenseDetailFragment) {
                    ExpenseDetailFragment detailFragment = (ExpenseDetailFragment) fragment;
                    detailFragment.loadExpense(detailFragment.dataId);
                } else if (fragment instanceof TimeDetailsFragment) {
                    TimeDetailsFragment detailFragment = (TimeDetailsFragment) fragment;
                } else if (fragment instanceof ClientDetailFragment) {
                    ClientDetailFragment detailFragment = (ClientDetailFragment) fragment;
                }
            }
        }

    }

    @Override
    public void refreshReportDetail() {
        // fragmentManager is the support manager saved in onCreate, so it lists the same fragments
        // as getSupportFragmentManager().
        List<Fragment> childFragments = fragmentManager.getFragments();
        for (Fragment fragment : childFragments){
            String tag = fragment.getTag();
            if ("detail".equals(tag)) {
                if (fragment instanceof ReportDataFragment) {
                    ReportDataFragment reportDataFragment = (ReportDataFragment) fragment;
                    reportDataFragment.loadReport();
                } else if (fragment instanceof SalesReportFragment) {
                    ((SalesReportFragment) fragment).onDismiss();
                }
            }
        }

    }

    /**
     * Any existing detail fragment is removed first, then one new fragment is added to
     * detail_frame with tag "detail". Unknown dataType values only remove.
     */
    @Override
    public void showDetail(int dataType, Bundle bundle) {
        removeDetailFragments();

        Fragment itemDetailsFragment;
        if (dataType == 0) {
            itemDetailsFragment = new InvoiceDetailFragment();
            itemDetailsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detail_frame, itemDetailsFragment, "detail");
            transaction.show(itemDetailsFragment);
            transaction.commit();
        } else if (dataType == 1) {
            itemDetailsFragment = new EstimateDetailFragment();
            itemDetailsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detail_frame, itemDetailsFragment, "detail");
            transaction.show(itemDetailsFragment);
            transaction.commit();
        } else if (dataType == 2) {
            itemDetailsFragment = new ClientDetailFragment();
            itemDetailsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detail_frame, itemDetailsFragment, "detail");
            transaction.show(itemDetailsFragment);
            transaction.commit();
        } else if (dataType == 3) {
            // For reports, select_item 5 opens client aging. Any other value opens ReportDataFragment
            // with that value as dataType in a fresh bundle.
            int type = bundle.getInt("select_item");
            // Example: select_item 2 opens ReportDataFragment with dataType 2 in a new bundle, and
            // the caller's bundle is not passed on. Value 5 opens client aging with no arguments.
            if (type == 5) {
                itemDetailsFragment = new ClientAgingReportFragment();
            } else {
                itemDetailsFragment = new ReportDataFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putInt("dataType", type);
                itemDetailsFragment.setArguments(bundle2);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detail_frame, itemDetailsFragment, "detail");
            transaction.show(itemDetailsFragment);
            transaction.commit();
        } else if (dataType == 4) {
            itemDetailsFragment = new ReportDataFragment();
            // Unlike type 3, the caller's own bundle is changed and passed on, with dataType 4
            // added.
            bundle.putInt("dataType", dataType);
            itemDetailsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detail_frame, itemDetailsFragment, "detail");
            transaction.show(itemDetailsFragment);
            transaction.commit();
        }
    }

    @Override
    public void navigate(int dataType, Bundle bundle) {
        Fragment itemDetailsFragment;
        if (dataType == 0) {
            itemDetailsFragment = new InvoiceDetailFragment();
            itemDetailsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detail_frame, itemDetailsFragment, "detail");
            transaction.show(itemDetailsFragment);
            transaction.commit();
        } else if (dataType == 1) {
            itemDetailsFragment = new CategoryExpenseFragment();
            itemDetailsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detail_frame, itemDetailsFragment, "detail");
            transaction.show(itemDetailsFragment);
            transaction.commit();
        } else if (dataType == 2) {
            itemDetailsFragment = new ExpenseDetailFragment();
            itemDetailsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detail_frame, itemDetailsFragment, "detail");
            transaction.show(itemDetailsFragment);
            transaction.commit();
        } else if (dataType == 3) {
            itemDetailsFragment = new TimeDetailsFragment();
            itemDetailsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detail_frame, itemDetailsFragment, "detail");
            transaction.show(itemDetailsFragment);
            transaction.commit();
        } else if (dataType == 4) {
            itemDetailsFragment = new SalesReportFragment();
            itemDetailsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detail_frame, itemDetailsFragment, "detail");
            transaction.show(itemDetailsFragment);
            transaction.commit();
        }
    }

    @Override
    public void removeDetailFragments() {
        List<Fragment> childFragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : childFragments){
            String tag = fragment.getTag();
            if ("detail".equals(tag)) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                // commitAllowingStateLoss does not throw after the activity's state is saved; the
                // removal may then be missing after a restore.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        List<Fragment> childFragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : childFragments){
            Bundle outState = new Bundle();
            fragment.onSaveInstanceState(outState);
        }
    }

    /**
     * Drag setup for the drawer list: a drag starts only on the row's reorder_iv handle, and the
     * dragged view is a fresh row built by the adapter.
     */
    public final class DragController extends DragSortController {

        public DragSortListView dragListView;
        public DrawerMenuAdapter menuAdapter;

        public DragController(DragSortListView dslv, DrawerMenuAdapter adapter) {

            super(dslv, 0,
                    0,
                    1,
                    0,
                    0);

            dragHandleId = R.id.reorder_iv;
            this.dragListView = dslv;
            this.menuAdapter = adapter;
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            // Returns the row position whose reorder_iv view is under the touch; a touch elsewhere
            // in the row does not start a drag.
            int position = viewIdHitPosition(ev, dragHandleId);
            this.dragListView.getWidth();
            return position;
        }

        @Override
        public View onCreateFloatView(int position) {
            // A null convertView makes the adapter build a new row view, rather than reuse one
            // that is still on screen.
            return this.menuAdapter.getView(position, null, this.dragListView);
        }

        @Override
        public void onDragFloatView(Point size) {
        }

        @Override
        public void onDestroyFloatView(View floatView) {
        }
    }

}
