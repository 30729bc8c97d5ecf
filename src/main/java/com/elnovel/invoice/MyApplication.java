package com.elnovel.invoice;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elnovel.invoicepro.a.R;

import java.io.File;
import java.util.Arrays;

/**
 * The application class: holds the app-wide state that the screens read as statics.
 */
public class MyApplication extends Application {

    /** Makes the DynamoDB client (endpoint from the cloud endpoint setting). */
    public static final com.elnovel.invoice.aws.ClientManager clientManager = new com.elnovel.invoice.aws.ClientManager();

    /** The signed-in (or local) user's id: prefs "userID", the key of his Settings row and cloud rows. */
    public static String userId;
    /** The company the screens work in: prefs "company_chose_id". */
    public static String companyId;
    /** The symbol amounts are shown with (from the Settings row's currency). */
    public static String currencySymbol = "$";
    /** The currency's name as stored in Settings.data_currency (an entry of R.array.currency_name); "$" until one is chosen. */
    public static String currencyName = "US Dollar";
    /** The tablet screens are used (set by the launcher from the screen size). */
    public static boolean isTablet;
    public static String userEmail;
    /** Settings.login_state: 0 not signed in to the cloud. */
    public static int loginState;
    /** Settings.setup_state */
    public static int setupState;
    /** The passcode screen is shown when the app comes back. */
    public static boolean needsPasswordCheck;
    /** Read by the invoice list after a delete; nothing sets it. */
    public static boolean useListRefresher;
    /** Read by the new-client screen as the avatar of a new client; nothing sets it. */
    public static String avatarUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        // Screens can be started without the launcher (a restored task): the ids the launcher
        // would have read come from the same preferences, the user's state from his Settings row (the
        // database InvoiceDbHelper keeps).
        SharedPreferences prefs = getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        userId = prefs.getString("userID", null);
        companyId = prefs.getString("company_chose_id", null);
        if (userId == null) return;
        File dbFile = getDatabasePath("appxy_invoice.db");
        if (!dbFile.exists()) return;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(
                "select data_user_email, login_state, setup_state, data_currency from Settings where data_user_id = ?",
                new String[]{userId})) {
            if (c.moveToFirst()) {
                userEmail = c.getString(0);
                loginState = c.getInt(1);
                setupState = c.getInt(2);
                String currency = c.getString(3);
                if (!TextUtils.isEmpty(currency)) {
                    int index = Arrays.asList(getResources().getStringArray(R.array.currency_name)).indexOf(currency);
                    if (index >= 0) {
                        currencySymbol = getResources().getStringArray(R.array.currency_symbol)[index];
                        currencyName = currency;
                    }
                }
            }
        }
    }
}
