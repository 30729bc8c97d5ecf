/*
 * Checks an email and password against the cloud user table and, on a match, makes that account
 * the current user both in memory and in preferences. The outcome goes to the activity's handler
 * as a message code: 0 wrong password, 1 signed in, 2 signed in with local data bound and synced,
 * 3 no user for the email, -1 any exception. When bindEmail is set, local data is moved to the
 * cloud account and a full sync runs before success is reported.
 */
package app.settings;

import android.text.TextUtils;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.util.AppUtils;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.settings.SettingLogInActivity;

public final class LogInRunnable implements Runnable {
    public final SettingLogInActivity activity;

    public LogInRunnable(SettingLogInActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        app.invoice.AppUtils.logAppend(new StringBuilder(), activity.emailText, "", "log in");
        // With an empty email nothing is looked up and the handler gets no message.
        if (!TextUtils.isEmpty(activity.emailText)) {
            try {
                InvoiceTable table = CloudSync.findUserByEmail(activity.emailText);

                if (table != null) {
                    String string = table.getPassword();
                    if (activity.passwordText.equals(string)) {
                        String newUserID = table.getUserID();
                        if (!TextUtils.isEmpty(newUserID)) {
                            if (activity.bindEmail) {
                                // This must run while MyApplication.userId still holds the old
                                // local id, because that is the id being replaced in the database.
                                activity.database.replaceUserId(MyApplication.userId, newUserID);
                                MyApplication.userId = newUserID;
                                MyApplication.userEmail = activity.emailText;
                                activity.preferences3.edit().putString("userID", newUserID).commit();
                                activity.preferences3.edit().putString("email", activity.emailText).commit();
                                SettingLogInActivity.bindCompanyData(activity, table, newUserID);
                                MyApplication.loginState = 1;
                                long now = AppUtils.getNetworkTime();

                                try {
                                    // Downloads from the cloud with 0L as the time argument, then
                                    // uploads pending local data using the network time now, the
                                    // same value that is then saved as last_sync_time.
                                    SyncHelper.syncFromCloud(activity, activity.database, newUserID, 0L, true);
                                    SyncHelper.uploadPendingData(activity, activity.database, newUserID, now);
                                    activity.preferences3.edit().putLong("last_sync_time", now).commit();
                                    activity.preferences3.edit().putBoolean("show_sign_dialog", false).commit();
                                    // show_sign_dialog is turned off only after both sync steps
                                    // succeed. If they fail, -1 is reported with the user already
                                    // switched.
                                    activity.handler.sendEmptyMessage(2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    activity.handler.sendEmptyMessage(-1);
                                }
                            } else {
                                MyApplication.userId = newUserID;
                                MyApplication.userEmail = activity.emailText;
                                MyApplication.loginState = 1;
                                activity.preferences3.edit().putString("userID", newUserID).commit();
                                activity.preferences3.edit().putString("email", activity.emailText).commit();
                                activity.preferences3.edit().putBoolean("show_sign_dialog", false).commit();
                                SettingLogInActivity.bindCompanyData(activity, table, newUserID);
                                // The sync time and settings rows for this user are created only
                                // where absent, so an account logged into before keeps its
                                // existing values.
                                if (!activity.database.hasSyncTime(newUserID)) {
                                    activity.database.setSettingsSyncTime(newUserID, System.currentTimeMillis());
                                }

                                if (!activity.database.hasUserSettings(newUserID)) {
                                    activity.database.createUserSettings(activity, newUserID);
                                }

                                activity.handler.sendEmptyMessage(1);
                            }
                        }
                    } else {
                        activity.handler.sendEmptyMessage(0);
                    }
                } else {
                    activity.handler.sendEmptyMessage(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.handler.sendEmptyMessage(-1);
            }
        }
    }
}
