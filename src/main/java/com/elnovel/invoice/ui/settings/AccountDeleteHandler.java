/*
 * Turns account-deletion result codes into UI on the looper it was given. Codes 0, 1 and 2 each
 * show a long toast with a different failure message. Code 3 dismisses the activity's progress
 * dialog, runs the same logout teardown as AccountActivity's log-out button, and restarts the task
 * at ActivityEmpty. Any other code does nothing.
 */
package com.elnovel.invoice.ui.settings;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.outline.StringAndPrefsUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.ActivityEmpty;
import com.elnovel.invoicepro.a.R;

public final class AccountDeleteHandler extends Handler {
    /**
     * Holds the activity whose preferences, database and progressDialog fields the success path
     * reads.
     */
    public final AccountActivity accountActivity;

    public AccountDeleteHandler(AccountActivity accountActivity, Looper looper) {
        super(looper);
        this.accountActivity = accountActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        // 0 means deletion should be tried again, 1 means the account was not found, 2 means
        // deletion failed, and 3 means success.
        switch (message.what) {
            case 0:
                AccountActivity.showToast(accountActivity, accountActivity.getResources().getString(R.string.account_delete_again));
                return;
            case 1:
                AccountActivity.showToast(accountActivity, accountActivity.getResources().getString(R.string.account_delete_not_found));
                return;
            case 2:
                AccountActivity.showToast(accountActivity, accountActivity.getResources().getString(R.string.delete_account_failed));
                return;
            case 3:
                // Account deleted: clear local state and return to the login entry
                if (this.accountActivity.progressDialog != null && this.accountActivity.progressDialog.isShowing()) {
                    this.accountActivity.progressDialog.dismiss();
                }
                // Preferences are cleared before show_policy is written, so that flag is the only
                // key left.
                accountActivity.preferences.edit().clear().commit();
                StringAndPrefsUtils.commitBoolean(accountActivity.preferences, "show_policy", false);
                MyApplication.userEmail = null;
                MyApplication.userId = null;
                MyApplication.loginState = 0;
                MyApplication.setupState = 0;
                MyApplication.currencySymbol = "$";
                accountActivity.database.logOut();
                Intent intent = new Intent();
                // Clearing the task prevents back navigation into the deleted account's screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(accountActivity, ActivityEmpty.class);
                accountActivity.startActivity(intent);
        }
    }

}
