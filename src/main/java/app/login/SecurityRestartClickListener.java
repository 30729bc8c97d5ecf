/*
 * Resets the session when the dialog button is pressed, as the sign-out listener does, but without
 * the database logout, and it restarts at StartActivity.
 */
package app.login;

import android.content.DialogInterface;
import android.content.Intent;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.StartActivity;
import com.elnovel.invoice.ui_tab.login.SecurityRestartActivityTab;

public final class SecurityRestartClickListener implements DialogInterface.OnClickListener {

    public final SecurityRestartActivityTab activity;
    public SecurityRestartClickListener(SecurityRestartActivityTab activity) {
        this.activity=activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every key in these preferences is wiped and written synchronously, so the next screen
        // opens with nothing stored.
        activity.preferences.edit().clear().commit();
        MyApplication.userEmail = null;
        MyApplication.userId = null;
        MyApplication.loginState = 0;
        MyApplication.setupState = 0;
        MyApplication.currencySymbol = "$";
        Intent i = new Intent(activity, StartActivity.class);
        activity.startActivity(i);
        // The activity is finished so that Back cannot return to the secured screen.
        activity.finish();
    }
}
