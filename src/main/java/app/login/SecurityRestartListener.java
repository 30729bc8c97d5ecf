/*
 * On a dialog click, clears all saved preferences and resets the global user, login, setup and
 * currency state. It then opens the start screen and finishes this activity. Unlike the logout
 * listener, it leaves the local database untouched.
 */
package app.login;

import android.content.DialogInterface;
import android.content.Intent;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.SecurityRestartActivity;
import com.elnovel.invoice.ui.login.StartActivity;

// --- Listener: SecurityRestartListener ---
public final class SecurityRestartListener implements DialogInterface.OnClickListener {

    public final SecurityRestartActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.prefs.edit().clear().commit();
        MyApplication.userEmail = null;
        MyApplication.userId = null;
        MyApplication.loginState = 0;
        MyApplication.setupState = 0;
        MyApplication.currencySymbol = "$";
        Intent startIntent = new Intent(activity, StartActivity.class);
        activity.startActivity(startIntent);
        activity.finish();
    }

    public SecurityRestartListener(SecurityRestartActivity activity) {
        this.activity = activity;
    }
}
