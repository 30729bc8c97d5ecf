/*
 * Signs the user out when the dialog button is pressed. It clears the preferences, resets the
 * session fields in MyApplication, logs out of the local database, and opens StartActivityTab.
 */
package app.login;

import android.content.DialogInterface;
import android.content.Intent;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.login.SecurityLoginActivityTab;
import com.elnovel.invoice.ui_tab.login.StartActivityTab;

public final class SecurityLoginClickListener implements DialogInterface.OnClickListener {
    public final SecurityLoginActivityTab activity;
    public SecurityLoginClickListener(SecurityLoginActivityTab activity) {
        this.activity=activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // clear removes every key in these preferences, not just the login ones, and commit writes
        // that change synchronously before the next screen opens.
        activity.prefs.edit().clear().commit();
        MyApplication.userEmail = null;
        MyApplication.userId = null;
        MyApplication.loginState = 0;
        MyApplication.setupState = 0;
        MyApplication.currencySymbol = "$";
        activity.dbHelper.logOut();
        Intent loginIntent = new Intent(activity, StartActivityTab.class);
        activity.startActivity(loginIntent);
        // The activity is finished after the new screen starts, which removes this screen from the
        // back stack.
        activity.finish();
    }
}
