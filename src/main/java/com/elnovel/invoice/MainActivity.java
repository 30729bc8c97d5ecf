/*
 * Runs the app's main screen: a bottom bar over a navigation host, a drawer listing the user's
 * companies, and a toolbar whose icon shows the chosen company's logo and whose menu holds search
 * and a notification badge. onCreate wires views, receivers and navigation, acts on the launch
 * intent, asks for the notification permission and then calls loadCompanies(1). loadCompanies
 * reads companies and decodes the chosen logo on a two-thread executor, then hands the list and a
 * message 3 to messageHandler, which updates the drawer and toolbar on the main thread. The chosen
 * company is kept both in the preference company_chose_id and in MyApplication.companyId, and each
 * screen started for a result comes back through onActivityResult keyed by its request code.
 */
package com.elnovel.invoice;

import permission.PermissionUtils;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import app.invoice.InvoiceDao;

import com.elnovel.invoice.ui.SearchActivity;
import com.elnovel.invoice.ui.invoice.InvoiceDetailActivity;
import com.elnovel.invoice.ui.invoice.NotificationActivity;
import com.elnovel.invoice.ui.item.ItemFragment;
import com.elnovel.invoice.ui.login.ActivityEmpty;
import com.elnovel.invoice.ui.settings.CompanyInfoActivity;
import com.elnovel.invoice.ui.settings.SettingsActivity;
import com.elnovel.invoice.view.NotificationButton;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import base.BaseActivity;

import app.adapter.CompanyListAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callback.ActivityCallback;
import app.callback.IndexListener;

import androidx.navigation.NavController;

import navigation.AppBarConfig;
import navigation.ActivityAppBarListener;
import navigation.NavItemSelectedListener;
import navigation.MenuItemCheckListener;
import navigation.NavigationItemHelper;

import com.elnovel.invoice.ui.item.DismissListener;
import app.list.AppSettingsResultListener;
import actions.InvoiceNotificationTask;
import app.list.OpenAppSettingsListener;
import actions.StartupTask;
import model.CompanyInfo;
import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;
import app.util.AppUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.view.ActionProvider;

/**
 * Implements ActivityCallback through refreshCompanies, which reloads the drawer without
 * announcing a company change.
 */
public class MainActivity extends BaseActivity implements ActivityCallback {
    public Toolbar toolbar;
    public BottomNavigationView bottomNav;
    public NavController navController;
    public SharedPreferences preferences;
    /**
     * Both are captured in onCreateOptionsMenu and stay null until the menu exists, so every use
     * checks them first.
     */
    public MenuItem searchItem,notifiItem;
	/**
	 * Search category for the current bottom tab: 0 invoices, 1 estimates, 2 clients, 3 items;
	 * picking reports leaves the previous value in place.
	 */
	public int selectedType = 0;
    public Typeface robotoTypeface;
    public DrawerLayout drawerLayout;
    /**
     * Refilled only on the main thread by the runnable that loadCompanies posts; the drawer click
     * and edit callbacks index into it by row position, so it has to line up with what the adapter
     * was given in message 3.
     */
    public ArrayList<CompanyInfo> companies;
    public ListView companyList;
    public CompanyListAdapter companyAdapter;
    public RelativeLayout addCompanyButton;
    public ImageView settingsButton;
    public InvoiceDao repository;
    public NotificationButton notificationButton;
    /**
     * Two worker threads shared by loadCompanies, StartupTask and InvoiceNotificationTask; shut
     * down in onDestroy.
     */
    public ExecutorService executor;
    /**
     * Logo of the current company, scaled to 112dp wide; written on a worker thread by
     * loadCompanies and by the drawer click and launch paths, and read by message 3 to set the
     * toolbar icon.
     */
    public Bitmap logoBitmap;
    /**
     * Last bottom tab the user picked; onActivityResult navigates back to it when settings (882)
     * or search (887) returns.
     */
    public int selectedNavId = R.id.nav_invoices;
    
    public String appDir;
    /**
     * Set in onDestroy so loadCompanies stops handing work to the executor once it has been shut
     * down.
     */
    public boolean destroyed;
    public LocalBroadcastManager localBroadcastManager;
	/**
	 * loadCompanies falls back to this row when the saved company id matches no company in the
	 * list.
	 */
	public static final int defaultIndex=0;//default company index

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be applied before setContentView inflates the layout; it has no action
        // bar, so the toolbar is installed as the support action bar instead.
        setTheme(R.style.AppTheme_no_actionbar);

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.company_default_logo);
        destroyed = false;
        // Every preference key used here (userID, company_chose_id, password, show_open_notifi,
        // show_policy) lives in this one private file, which logout wipes.
        preferences = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        repository = new InvoiceDao(this);
        executor = Executors.newFixedThreadPool(2);

        companies = new ArrayList<>();
        // Company logos are resolved as appDir + "/Image/photos/" + logo + ".png" in all three
        // places that decode them.
        appDir = AppUtils.getStorageDirPath(this);

        // The local receiver is registered for these three actions, but actionReceiver itself acts
        // only on close-system-dialogs and new_notification.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("item_type_change");
        filter.addAction("new_notification");

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(actionReceiver, filter);
        // Home sends ACTION_CLOSE_SYSTEM_DIALOGS, a system broadcast: the local manager never gets it.
        registerReceiver(actionReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Only when the activity is restored from saved state are MyApplication's user fields
        // rebuilt here, from the saved userID and that user's settings row; a fresh launch leaves
        // them as they already are.
        if (savedInstanceState!=null){
            String[] currency = getResources().getStringArray(R.array.currency_name);
            String[] currencySymbol = getResources().getStringArray(R.array.currency_symbol);
            List<String> currencyList = Arrays.asList(currency);
            MyApplication.userId = preferences.getString("userID", null);

            Cursor cursor = repository.getSettingsCursor(MyApplication.userId);
            if (cursor.getCount() > 0) {
                MyApplication.userEmail = StringAndPrefsUtils.firstRowString(cursor, "data_user_email");
                MyApplication.loginState = cursor.getInt(cursor.getColumnIndex("login_state"));
                MyApplication.setupState = cursor.getInt(cursor.getColumnIndex("setup_state"));
                // currency_name and currency_symbol are parallel arrays: a stored name found at
                // index 2 takes currencySymbol[2], while an empty or unknown name leaves the
                // current symbol untouched.
                String cur = cursor.getString(cursor.getColumnIndex("data_currency"));
                if (!TextUtils.isEmpty(cur)) {
                    int index = currencyList.indexOf(cur);
                    if (index >= 0) {
                        MyApplication.currencySymbol = currencySymbol[index];
                    }
                }
            }
            cursor.close();
        }

        // Medium Roboto for the drawer's company title.
        robotoTypeface = Typeface.createFromAsset(getAssets(), "fonts/ROBOTO_MEDIUM.TTF");

        companyList = findViewById(R.id.listView);
        addCompanyButton = findViewById(R.id.add_company_bt);
        settingsButton = findViewById(R.id.setting_iv);
        View header = findViewById(R.id.company_title_tv);
        ((TextView) header).setTypeface(robotoTypeface);
        drawerLayout = findViewById(R.id.container);
        // Added as a drawer listener, so opening and closing the drawer drives the toolbar
        // indicator.
        DrawerToggle drawerToggle = new DrawerToggle(this, drawerLayout, toolbar);
        drawerLayout.addDrawerListener(drawerToggle);

        bottomNav = findViewById(R.id.nav_view);
        // walk up from the host view to the controller kept in a view tag
        View hostView = PermissionUtils.findHostView(this);
        // Each view's tag under nav_controller_view_tag is checked, unwrapping a WeakReference
        // whose cleared value counts as no controller; the climb stops at the first controller or
        // when the parent is no longer a View.
        NavController foundController;
        while (true) {
            if (hostView == null) {
                foundController = null;
                break;
            }
            Object tag = hostView.getTag(R.id.nav_controller_view_tag);
            if (tag instanceof WeakReference) {
                foundController = (NavController) ((WeakReference) tag).get();
            } else if (tag instanceof NavController) {
                foundController = (NavController) tag;
            } else {
                foundController = null;
            }
            if (foundController != null) {
                break;
            }
            ViewParent parent = hostView.getParent();
            if (parent instanceof View) {
                hostView = (View) parent;
                continue;
            }
            hostView = null;
        }
        // No controller anywhere up the chain means the layout lacks a navigation host, and the
        // activity cannot start.
        if (foundController == null) {
            throw new IllegalStateException("Activity " + this + " does not have a NavController set on 2131296746");
        }
        navController = foundController;

        // The five bottom tabs are handed to the app bar listener as its top-level destinations.
        Set<Integer> topLevelDestinationIds = new HashSet<>();
        int[] topIds = {R.id.nav_invoices, R.id.nav_estimates, R.id.nav_clients, R.id.nav_items, R.id.nav_reports};
        for (int id : topIds) {
            topLevelDestinationIds.add(id);
        }
        AppBarConfig appBarConfiguration = new AppBarConfig(topLevelDestinationIds);
        ActivityAppBarListener activityAppBarListener= new ActivityAppBarListener(this,appBarConfiguration);
        navController.addOnDestinationChangedListener(activityAppBarListener);

        NavItemSelectedListener selectedListener = new NavItemSelectedListener(navController);
        BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = selectedListener;
        bottomNav.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);

        MenuItemCheckListener menuItemCheckListener = new MenuItemCheckListener(new WeakReference<>(bottomNav), navController);
        navController.addOnDestinationChangedListener(menuItemCheckListener);
        // Replaces the listener set just above, so this one both tracks the tab and performs the
        // navigation through NavigationItemHelper; its boolean result tells the bottom bar whether
        // to show the item as selected.
        BottomNavigationView.OnNavigationItemSelectedListener itemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                selectedNavId = item.getItemId();
                if (selectedNavId == R.id.nav_invoices) {
                    selectedType = 0;
                } else if (selectedNavId == R.id.nav_estimates) {
                    selectedType = 1;
                } else if (selectedNavId == R.id.nav_clients) {
                    selectedType = 2;
                } else if (selectedNavId == R.id.nav_items) {
                    selectedType = 3;
                }
                // Search is hidden only on the reports tab, and the notification bell is shown
                // only on the invoices tab.
                if (null != searchItem) {
                    if (selectedNavId == R.id.nav_reports) {
                        searchItem.setVisible(false);
                    } else {
                        searchItem.setVisible(true);
                    }
                }
                if (null!=notifiItem){
                    if (selectedNavId==R.id.nav_invoices){
                        notifiItem.setVisible(true);
                    }else {
                        notifiItem.setVisible(false);
                    }
                }
                return NavigationItemHelper.navigateToItem(item, navController);
            }
        };
        bottomNav.setOnNavigationItemSelectedListener(itemSelectedListener);

        // A 16dp transparent gap is used as the divider between company rows.
        int margin = AppUtils.dpToPx(this, 16.0F);
        ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.transparent));
        companyList.setDivider(drawable);
        companyList.setDividerHeight(margin);
        companyAdapter = new CompanyListAdapter(MainActivity.this);
        companyList.setAdapter(companyAdapter);

        companyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cleared first so that a company with no logo, or a missing logo file, falls back
                // to the default icon below.
                logoBitmap = null;
                String clicked_id = companies.get(position).companyId;
                String logo = companies.get(position).logo;
                // The choice is saved to preferences and to MyApplication before the badge refresh
                // below, so the unread count is taken for the newly chosen company.
                StringAndPrefsUtils.commitString(preferences, "company_chose_id", clicked_id);
                MyApplication.companyId = clicked_id;
                companyAdapter.selectedId = clicked_id;
                companyAdapter.notifyDataSetChanged();

                if (!TextUtils.isEmpty(logo)) {
                    File file = new File(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), appDir, "/Image/photos"), CommonUtils.concat(logo, ".png"));
                    if (file.exists()) {
                        Bitmap decodeSampledBitmapFromFile = BitmapFactory.decodeFile(file.getPath());
                        int sourceWidth = decodeSampledBitmapFromFile.getWidth();
                        // The scale factor makes the logo 112dp wide while keeping its aspect
                        // ratio: if 112dp is 336 px and the file is 672 px wide, the factor is 0.5
                        // and both sides are halved.
                        float no = AppUtils.dpToPx(MainActivity.this, 112.0F) * 1.0F / sourceWidth;
                        Matrix matrix = new Matrix();
                        matrix.setScale(no, no);
                        logoBitmap = Bitmap.createBitmap(decodeSampledBitmapFromFile, 0, 0, decodeSampledBitmapFromFile.getWidth(), decodeSampledBitmapFromFile.getHeight(), matrix, false);
                        decodeSampledBitmapFromFile.recycle();
                    }
                }
                if (logoBitmap != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(logoBitmap);
                    toolbar.setNavigationIcon(bitmapDrawable);
                } else {
                    toolbar.setNavigationIcon(R.mipmap.company_default_logo);
                }
				
				refreshNotificationBadge();

                // Other screens listen for company_change on the local broadcast manager to reload
                // for the new company.
                Intent intent = new Intent();
                intent.setAction("company_change");
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                drawerLayout.closeDrawers();
            }
        });
        // The adapter reports a row index here to open that company in the editor; its result
        // returns as 908.
        companyAdapter.listener = new IndexListener() {
            @Override
            public void onIndexChanged(int index) {
                String id = companies.get(index).companyId;
                Intent toCompanyEdit = new Intent(MainActivity.this, CompanyInfoActivity.class);
                toCompanyEdit.putExtra("isEdit", true);
                toCompanyEdit.putExtra("company_id", id);
                toCompanyEdit.putExtra("position", index);
				startActivityForResult(toCompanyEdit, 908);//edit for result
            }
        };
        // Settings returns as 882, which re-navigates the current tab and reloads both badge and
        // companies.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivityForResult(intent, 882);
                drawerLayout.closeDrawers();
            }
        });
        // A newly added company returns as 907 with its id in the result data.
        addCompanyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CompanyInfoActivity.class);
                startActivityForResult(intent, 907);
            }
        });

        // A "first_set" extra takes precedence over any "action" extra.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("first_set")) {
                AppUtils.showSignUpDialogIfDue(this);
            } else {
                if (!intent.hasExtra("action")) {
                    
                } else {
                    // Opening an invoice from a reminder switches the current company to the
                    // invoice's own company before the detail screen opens.
                    if ("show_invoice_details".equals(intent.getStringExtra("action"))) {
                        String id = intent.getStringExtra("data_id");
                        // A missing remindDate reads as 0.
                        long remindDate = intent.getLongExtra("remindDate", 0);
                        Cursor invoiceCursor = repository.getInvoiceCursor(id);
                        // An unknown invoice id yields an empty cursor, and nothing is opened or
                        // marked.
                        if (invoiceCursor.getCount() > 0) {
                            String companyId = StringAndPrefsUtils.firstRowString(invoiceCursor, "company_id");
                            Cursor companyCursor = repository.queryCompany(companyId);
                            String logo = null;
                            // With no matching company row the logo stays null, so no logo is
                            // decoded.
                            if (companyCursor.getCount() > 0) {
                                logo = StringAndPrefsUtils.firstRowString(companyCursor, "logo");
                            }
                            companyCursor.close();
                            // Committing the id here also steers the loadCompanies(1) at the end
                            // of onCreate, which picks this company, rebuilds the toolbar logo and
                            // broadcasts company_change.
                            StringAndPrefsUtils.commitString(preferences, "company_chose_id", companyId);
                            MyApplication.companyId = companyId;

                            if (!TextUtils.isEmpty(logo)) {
                                File file = new File(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), appDir, "/Image/photos"), CommonUtils.concat(logo, ".png"));
                                if (file.exists()) {
                                    Bitmap decodeSampledBitmapFromFile = BitmapFactory.decodeFile(file.getPath());
                                    int sourceWidth = decodeSampledBitmapFromFile.getWidth();
                                    float no = AppUtils.dpToPx(this, 112.0F) * 1.0F / sourceWidth;
                                    Matrix matrix = new Matrix();
                                    matrix.setScale(no, no);
                                    logoBitmap = Bitmap.createBitmap(decodeSampledBitmapFromFile, 0, 0, decodeSampledBitmapFromFile.getWidth(), decodeSampledBitmapFromFile.getHeight(), matrix, false);
                                    decodeSampledBitmapFromFile.recycle();
                                }
                            }

                            Intent detailIntent = new Intent(this, InvoiceDetailActivity.class);
                            detailIntent.putExtra("data_id", id);
                            this.startActivityForResult(detailIntent, 801);


                            // The reminder is marked read and a notification task is queued for
                            // the invoice only after the detail screen has been started.
                            repository.markReminderRead(remindDate, id);
                            executor.execute(new InvoiceNotificationTask(this, id));
                        }
                        invoiceCursor.close();
                    }
                }
            }
        }

        // From API 33 on, posting notifications needs the runtime POST_NOTIFICATIONS permission;
        // the result comes back to onRequestPermissionsResult under 30010.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean iPermitted = AppUtils.checkPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS);
            if (!iPermitted) {
                boolean showRationale = PermissionUtils.shouldShowRationale(this,
                        Manifest.permission.POST_NOTIFICATIONS);
                // When a rationale is due, the app's own dialog comes first and its retry button
                // makes the request; otherwise the system prompt is requested at once.
                if (showRationale) {
                    String contentStr =getString(R.string.permissions_notifi);
                    showPermissionDialog(this, contentStr, 30010);
                } else {
                    PermissionUtils.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            30010);
                }
            }
        } else {
            // Below API 33 there is no runtime permission, so a dialog that links to app settings
            // is offered instead, and only when AppUtils.checkLicense returns false.
            if (!AppUtils.checkLicense(this)){
                if (preferences.getBoolean("show_open_notifi",true)){
                    // The flag is cleared before the dialog shows, so it appears at most once
                    // until logout clears the preferences and the default true returns.
                    preferences.edit().putBoolean("show_open_notifi",false).commit();
                    androidx.appcompat.app.AlertDialog.Builder builder =new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.open_notifi_title);
                    builder.setMessage(R.string.open_notifi_msg);
                    builder.setNegativeButton(R.string.cancel,null);
                    builder.setPositiveButton(R.string.go_setting, new OpenAppSettingsListener(this));
                    builder.create().show();
                }
            }
        }

        // State 1 makes message 3 broadcast company_change after the drawer is filled.
        loadCompanies(1);
        // With two worker threads this can run alongside the company load, so neither task can
        // rely on the other having finished.
        executor.execute(new StartupTask(this));
    }
	
    /**
     * Built during field initialisation on the thread that constructs the activity, so its
     * messages run on the main thread and may touch views.
     */
    public Handler messageHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 0 announces sync_data to local listeners and then reloads the drawer
                // without a company_change broadcast.
                case 0:
                    Intent intent = StringAndPrefsUtils.newIntent("sync_data");
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                    refreshCompanies();
                    break;
                // Messages 1 and 2 both log out, passing login type 0 or 1 on to the login screen.
                case 1:
                    logout(MainActivity.this, 0);
                    break;
                case 2:
                    logout(MainActivity.this, 1);
                    break;
                // Message 3 follows the posted runnable from loadCompanies in the same queue, so
                // companies has already been refilled when this reads it.
                case 3:
                    if (logoBitmap != null) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(logoBitmap);
                        toolbar.setNavigationIcon(bitmapDrawable);
                    } else {
                        toolbar.setNavigationIcon(R.mipmap.company_default_logo);
                    }
                    // An empty company list hides the drawer list entirely.
                    if (companies.size() > 0) {
                        String companyId = preferences.getString("company_chose_id", null);
                        companyList.setVisibility(View.VISIBLE);
                        companyAdapter.setCompanies(companies);
                        companyAdapter.selectedId = companyId;
                        companyAdapter.notifyDataSetChanged();
                    } else {
                        companyList.setVisibility(View.GONE);
                    }
                    // msg.obj holds the boxed state passed to loadCompanies; only 1 broadcasts
                    // company_change.
                    int type = (int) msg.obj;
                    if (type == 1) {
                        Intent companyChange = StringAndPrefsUtils.newIntent("company_change");
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(companyChange);
                    }
                    break;
            }
        }
    };
	
    /**
     * Static so that handler messages can pass the activity in; the order matters because prefs
     * are wiped before the show_policy flag is written back.
     */
    public static void logout(MainActivity activity, int loginType) {
        // Clears every key in the file, including the chosen company, the password and the
        // notification-dialog flag.
        activity.preferences.edit().clear().commit();
        StringAndPrefsUtils.commitBoolean(activity.preferences, "show_policy", false);

        // Session fields return to their logged-out defaults, with the currency symbol back to
        // "$".
        MyApplication.userEmail = null;
        MyApplication.userId = null;
        MyApplication.loginState = 0;
        MyApplication.setupState = 0;
        MyApplication.currencySymbol = "$";

        activity.repository.logOut();
        Intent toLogin = new Intent();
        // NEW_TASK with CLEAR_TASK drops this activity and the whole back stack, so back cannot
        // return to the logged-out screen.
        toLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        toLogin.putExtra("login_type", loginType);
        toLogin.setClass(activity, ActivityEmpty.class);
        activity.startActivity(toLogin);
    }
	
    /**
     * One instance is registered twice, with the local manager and with the system, so both
     * sources arrive in this method.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Leaving the app while a password is saved sets MyApplication.needsPasswordCheck.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String password = preferences.getString("password", null);
                if (!TextUtils.isEmpty(password)) {
                    MyApplication.needsPasswordCheck = true;
                }
            } else if ("new_notification".equals(action)){
                if (notificationButton!=null){
				refreshNotificationBadge();
                }
            }
        }
    };
	
    @Override
    public final void refreshCompanies() {
        loadCompanies(0);
    }
	
    /**
     * Does nothing before the options menu exists; otherwise it asks the repository for the unread
     * reminder count of the current user and company, passing the current time in milliseconds,
     * and shows it on the button.
     */
    public final void refreshNotificationBadge(){
        if (notificationButton!=null){
            long currentTime = System.currentTimeMillis();
            int state = repository.countUnreadReminders(MyApplication.userId, currentTime, MyApplication.companyId);
            notificationButton.setCount(state);
        }
    }
	
    /**
     * "Not now" only closes the dialog; "try again" re-requests through PermissionRetryListener,
     * which always uses code 30010.
     */
    public final void showPermissionDialog(Context context, String content, int requestCode) {
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
        alertDialog.setMessage(content);
        alertDialog.setNegativeButton(getResources().getString(R.string.not_now), new NotNowListener());
        alertDialog.setPositiveButton(getResources().getString(R.string.try_again), new PermissionRetryListener(MainActivity.this, context));
        androidx.appcompat.app.AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Any saved state makes onCreate reload the user's settings on recreation.
        outState.putBoolean("restart", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Reused launches jump back to the invoices tab; setting the id runs the item-selected
        // listener, which also updates selectedType and the toolbar items.
        bottomNav.setSelectedItemId(R.id.nav_invoices);
        super.onNewIntent(intent);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Both registrations of actionReceiver are undone, matching the two made in onCreate.
        localBroadcastManager.unregisterReceiver(actionReceiver);
        unregisterReceiver(actionReceiver);
        // After shutdown the executor takes no new work, which is why loadCompanies checks
        // destroyed first.
        executor.shutdown();
        try {
            destroyed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    public final void loadCompanies(int state) {
        // Returns without loading once the activity is destroyed, since the executor no longer
        // accepts tasks.
        if (destroyed) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
				// Runs on a worker thread: only the database query, the preference read and the
				// bitmap decoding happen here, and all view work goes back through messageHandler.
				ArrayList<CompanyInfo> companyList = repository.getCompanies(MyApplication.userId);
                String chosen_id = preferences.getString("company_chose_id", null);
                int index=defaultIndex;
                for (CompanyInfo company : companyList) {
                    String companyId=company.companyId;
                    // A saved id of null matches a company whose id is also null; with ids [c1,
                    // c2, c3] and saved "c2" the index is 1, and with no match it stays 0.
                    if ((chosen_id==null&&companyId==null)
                                    ||
                            (chosen_id!=null&&chosen_id.equals(companyId))) {
                        index=companyList.indexOf(company);
                        break;
                    }
                }
				
                // The logo is decoded only when at least one company exists; index is always a
                // valid row in that case.
                if (companyList.size() > 0) {
                    CompanyInfo chosenCompany = companyList.get(index);
                    String logo = chosenCompany.logo;
                    Bitmap logoBitmap = null;
                    if (!TextUtils.isEmpty(logo)) {
                        File file = new File(app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), appDir, "/Image/photos"), CommonUtils.concat(logo, ".png"));
                        if (file.exists()) {
                            Bitmap decodeSampledBitmapFromFile = BitmapFactory.decodeFile(file.getPath());
                            int sourceWidth = decodeSampledBitmapFromFile.getWidth();
                            float no = AppUtils.dpToPx(MainActivity.this, 112.0F) * 1.0F / sourceWidth;
                            Matrix matrix = new Matrix();
                            matrix.setScale(no, no);
                            logoBitmap = Bitmap.createBitmap(decodeSampledBitmapFromFile, 0, 0, decodeSampledBitmapFromFile.getWidth(), decodeSampledBitmapFromFile.getHeight(), matrix, false);
                            decodeSampledBitmapFromFile.recycle();
                        }
                    }
                    // Written before message 3 is sent, so the handler sees the new bitmap when it
                    // sets the toolbar icon.
                    MainActivity.this.logoBitmap = logoBitmap;
                }
                // Posted and sent to the same handler in this order, so the list swap runs before
                // message 3 reads companies.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        companies.clear();
                        companies.addAll(companyList);
                    }
                });
                Message msg = new Message();
                msg.what = 3;
                msg.obj = state;
                messageHandler.sendMessage(msg);
            }
        });
    }


    @Override
    public final Resources getResources() {
        // Every resource lookup in this activity passes through here, including getString.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Any font scale other than 1.0 is replaced by a default configuration, so text sizes
        // ignore the system font size setting.
        if (config.fontScale != 1.0f) {
            Configuration newConfiguration = new Configuration();
            newConfiguration.setToDefaults();
            res.updateConfiguration(newConfiguration, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        int screenLayout = configuration.screenLayout;
        // large and extra large screens restart through the entry activity
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            Intent restart = new Intent();
            restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            restart.setClass(this, ActivityEmpty.class);
            startActivity(restart);
        }
        // Calling getResources resets the configuration again when the new one carries a changed
        // font scale.
        if (configuration.fontScale != 1.0f) {
            getResources();
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    public final void onAttachFragment(Fragment fragment) {

    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case matches a request code passed to startActivityForResult in this class or in
        // the listeners it creates.
        switch (requestCode) {
            // After settings the current tab is re-navigated and the badge and drawer reload
            // without a company_change broadcast.
            case 882:
                navController.navigate(selectedNavId, null);
                refreshNotificationBadge();
                loadCompanies(0);
                break;
            // Code 302 restarts at ActivityEmpty and clears the task.
            case 302:
                Intent int3 = new Intent();
                int3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                int3.setClass(this, ActivityEmpty.class);
                startActivity(int3);
				break;
            // A new company becomes the chosen one only when its id is returned; the reload with
            // state 1 broadcasts company_change either way.
            case 907:
                if (resultCode == RESULT_OK) {
                    if (null!=data){
                        String companyId=data.getStringExtra("company_id");
                        MyApplication.companyId = companyId;
                        StringAndPrefsUtils.commitString(preferences, "company_chose_id", companyId);
                    }
                    loadCompanies(1);
                }
				break;
            // An edit that returns OK reloads the drawer quietly; result 909 reloads it and also
            // broadcasts company_change.
            case 908:
                if (resultCode == RESULT_OK) {
                    loadCompanies(0);
                } else {
                    if (resultCode==909){
                        loadCompanies(1);
                    }
                }
				break;
            // Coming back from search re-navigates to the tab that was active.
            case 887:
                navController.navigate(selectedNavId, null);
                break;
            // Returning from the notification list refreshes the unread count.
            case 910:
                if (notificationButton!=null){
					refreshNotificationBadge();
				}
				break;
        }
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        searchItem = menu.findItem(R.id.search);
        notifiItem = menu.findItem(R.id.notifi);
        ActionProvider actionProvider;
        // The notification item's support action provider is the badge button.
        if (notifiItem instanceof SupportMenuItem) {
            actionProvider = ((SupportMenuItem) notifiItem).getSupportActionProvider();
        } else {
            Log.w("MenuItemCompat", "getActionProvider: item does not implement SupportMenuItem; returning null");
            actionProvider = null;
        }
        notificationButton = (NotificationButton) actionProvider;
        // Tapping the badge opens the notification list with 910, so the count refreshes when it
        // returns.
        notificationButton.clickListener = new NotificationButton.OnButtonClickListener() {
            @Override
            public void onButtonClick() {
                Intent intent=new Intent(MainActivity.this, NotificationActivity.class);
				startActivityForResult(intent,910);
            }
        };
        // The first badge count is drawn here, because refreshNotificationBadge skipped it while
        // the button was still null.
        refreshNotificationBadge();
        return super.onCreateOptionsMenu(menu);
    }

    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            Intent intent = new Intent(MainActivity.this, SearchActivity.class);
            // Tabs 0 to 2 pass selectedType through; on the items tab the type is 3 plus
            // ItemFragment.currentTab, so sub-tab 1 searches with type 4.
            int typeSearch=selectedType;
            if (selectedType==3){
                typeSearch=ItemFragment.currentTab+3;
            }
            intent.putExtra("type", typeSearch);
            startActivityForResult(intent, 887);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 30010: {
                // Nothing happens when the permission was granted.
                if (!AppUtils.checkPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    boolean showRationale = PermissionUtils.shouldShowRationale(this,
                            Manifest.permission.POST_NOTIFICATIONS);
                    // When PermissionUtils.shouldShowRationale reports false after a refusal,
                    // asking again shows no system prompt, so the dialog sends the user to app
                    // settings through AppSettingsResultListener.
                    if (!showRationale) {
                        String contentStr = getResources().getString(R.string.set_permissions_notofi);
                        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                        alertDialog.setMessage(contentStr);
                        alertDialog.setNegativeButton(getResources().getString(R.string.not_now), new DismissListener());
                        alertDialog.setPositiveButton(getResources().getString(R.string.go_set), new AppSettingsResultListener(this, this));
                        androidx.appcompat.app.AlertDialog dialog = alertDialog.create();
                        dialog.show();
                    } else {
                        // A due rationale gets the retry dialog again, which re-requests with
                        // 30010 and loops back here.
                        String contentStr = getResources().getString(R.string.permissions_notifi);
                        showPermissionDialog(this, contentStr, 30010);
                    }
                }
            }
        }
    }
}
