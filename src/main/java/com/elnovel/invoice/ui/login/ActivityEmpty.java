/*
 * Routes each launch to the right first screen and shows no layout of its own. It first sets
 * MyApplication.isTablet from the physical screen size. It then reads optional login type and
 * invoice-detail extras from the launching intent. Next it loads the user's settings row from the
 * local database into MyApplication's static email, state and currency fields. Finally it starts
 * the security login screen when a password is stored, the start screen when no user id is stored,
 * or the main screen otherwise, picks the tablet or phone class of each from isTablet, and
 * finishes itself.
 */
package com.elnovel.invoice.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import app.outline.StringAndPrefsUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.login.SecurityLoginActivityTab;
import com.elnovel.invoice.ui_tab.login.StartActivityTab;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

import java.util.Arrays;
import java.util.List;

public class ActivityEmpty extends BaseActivity {
    /**
     * -1 means the launching intent had no login_type extra; only values of 0 or more are
     * forwarded to the next screen.
     */
    public int loginType = -1;
    public boolean showInvoiceDetails = false;
    public String dataId;
    public InvoiceDao dbHelper;
    public SharedPreferences prefs;
    public long remindDate = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        dbHelper = new InvoiceDao(ActivityEmpty.this);
        prefs.getBoolean("show_policy", true);

        // Masking screenLayout isolates the size bucket, so small and normal screens skip the
        // measurement below and are treated as phones.
        boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        // Large screens with a diagonal above 7 inches use the tablet screens
        if ((xlarge || large)) {
            WindowManager windowManager = (WindowManager) ActivityEmpty.this.getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            Display display = windowManager.getDefaultDisplay();
            // getRealSize reports the whole display in pixels, including areas covered by system
            // bars, so the diagonal reflects the full panel.
            display.getRealSize(point);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int densityDpi = dm.densityDpi;
            // Each side in inches is its pixel count divided by the dpi on that axis, and the
            // diagonal follows from Pythagoras. For example, 1600 x 2560 pixels at 320 dpi gives 5
            // and 8 inches, and sqrt(25 + 64) is about 9.43.
            double x = Math.pow(point.x / dm.xdpi, 2);
            double y = Math.pow(point.y / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);
            if (screenInches > 7.0) {
                MyApplication.isTablet = true;
            } else {
                MyApplication.isTablet = false;
            }
        } else {
            MyApplication.isTablet = false;
        }


        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("login_type")) {
                loginType = intent.getIntExtra("login_type", -1);
            }
            if (intent.hasExtra("action")) {
                // The constant comes first in equals, so a null action simply fails the test; the
                // data id and reminder time are read only for this action.
                if ("show_invoice_details".equals(intent.getStringExtra("action"))) {
                    showInvoiceDetails = true;
                    dataId = intent.getStringExtra("data_id");
                    remindDate = intent.getLongExtra("remindDate", 0);

                }
            }
        }


        final String[] currency_name = getResources().getStringArray(R.array.currency_name);
        final String[] currency_symbol = getResources().getStringArray(R.array.currency_symbol);
        // The name and symbol arrays are parallel, so a currency name's position in this list is
        // also the index of its symbol.
        final List<String> currencyList = Arrays.asList(currency_name);

        MyApplication.userId = prefs.getString("userID", null);
        MyApplication.companyId = prefs.getString("company_chose_id", null);

        Cursor loginCursor = dbHelper.getSettingsCursor(MyApplication.userId);
        if (loginCursor.getCount() > 0) {
            MyApplication.userEmail = StringAndPrefsUtils.firstRowString(loginCursor, "data_user_email");
            MyApplication.loginState = loginCursor.getInt(loginCursor.getColumnIndex("login_state"));
            MyApplication.setupState = loginCursor.getInt(loginCursor.getColumnIndex("setup_state"));
            String getCurrency = loginCursor.getString(loginCursor.getColumnIndex("data_currency"));
            if (!TextUtils.isEmpty(getCurrency)) {
                // A stored currency equal to the third name yields index 2 and symbol
                // currency_symbol[2]. An unknown name gives -1 and leaves the symbol unchanged,
                // while the name itself is still stored.
                int currencyIndex = currencyList.indexOf(getCurrency);
                if (currencyIndex >= 0 && currencyIndex < currency_symbol.length) {
                    MyApplication.currencySymbol = currency_symbol[currencyIndex];
                }
                MyApplication.currencyName = getCurrency;
            }
            // A stored email turns off the show_sign_dialog flag.
            if (!TextUtils.isEmpty(MyApplication.userEmail)) {
                StringAndPrefsUtils.commitBoolean(prefs, "show_sign_dialog", false);
            }
        }

        loginCursor.close();


        // A stored app password takes precedence on every launch, and the security screen receives
        // both the login type and the invoice-detail extras.
        if (prefs.getString("password", null) != null) {
            Intent intentSecurity;
            if (MyApplication.isTablet) {
                intentSecurity = new Intent(ActivityEmpty.this, SecurityLoginActivityTab.class);
            } else {
                intentSecurity = new Intent(ActivityEmpty.this, SecurityLoginActivity.class);
            }
            if (loginType >= 0) {
                intentSecurity.putExtra("login_type", loginType);
            }
            if (showInvoiceDetails) {
                intentSecurity.putExtra("action", "show_invoice_details");
                intentSecurity.putExtra("data_id", dataId);
                intentSecurity.putExtra("remindDate", remindDate);
            }
            startActivity(intentSecurity);
            finish();
        } else {
            // With no password and a null or empty user id, the start screen opens; only the login
            // type is forwarded, not the invoice-detail extras.
            if ("".equals(MyApplication.userId) || TextUtils.isEmpty(MyApplication.userId)) {

                Intent intentSignUp;
                if (MyApplication.isTablet) {
                    intentSignUp = new Intent(ActivityEmpty.this, StartActivityTab.class);
                } else {
                    intentSignUp = new Intent(ActivityEmpty.this, StartActivity.class);
                }
                if (loginType >= 0) {
                    intentSignUp.putExtra("login_type", loginType);
                }
                startActivity(intentSignUp);
                finish();
            } else {
                // A known user goes straight to the main screen, which receives the invoice-detail
                // extras but not the login type.
                Intent mainIntent;
                if (MyApplication.isTablet) {
                    mainIntent = new Intent(ActivityEmpty.this, MainActivityTab.class);
                } else {
                    mainIntent = new Intent(ActivityEmpty.this, MainActivity.class);
                }
                if (showInvoiceDetails) {
                    mainIntent.putExtra("action", "show_invoice_details");
                    mainIntent.putExtra("data_id", dataId);
                    mainIntent.putExtra("remindDate", remindDate);
                }
                startActivity(mainIntent);
                finish();
            }
        }


    }


}
