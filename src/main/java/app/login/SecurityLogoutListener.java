/*
 * Logs the user out when the dialog button is clicked. It clears all saved preferences, resets the
 * global login state and the currency symbol to their defaults, and logs out the local database.
 * It then opens the start screen and finishes the current activity.
 */
package app.login;

import android.content.DialogInterface;
import android.content.Intent;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.SecurityLoginActivity;
import com.elnovel.invoice.ui.login.StartActivity;

// --- Listener: SecurityLogoutListener ---
public final class SecurityLogoutListener implements DialogInterface.OnClickListener {

    public final SecurityLoginActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.sp.edit().clear().commit();
        MyApplication.userEmail = null;
        MyApplication.userId = null;
        MyApplication.loginState = 0;
        MyApplication.setupState = 0;
        MyApplication.currencySymbol = "$";
        activity.databaseHelper.logOut();
        Intent startIntent = new Intent(activity, StartActivity.class);
        activity.startActivity(startIntent);
        activity.finish();
    }

    public SecurityLogoutListener(SecurityLoginActivity activity) {
        this.activity = activity;
    }
}
