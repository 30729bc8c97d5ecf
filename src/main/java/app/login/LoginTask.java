/*
 * Checks an email and password login against the cloud user record and, on a match, switches the
 * app's global user state and saved preferences to the cloud account. run reports its outcome to
 * the activity's handler as a message code: 0 for a password mismatch, 3 for no such user, -1 for
 * any exception, 1 for a plain login, and 2 for a login that first binds local data to the account
 * and syncs it. An empty email, or a cloud record with no user id, ends run without sending any
 * message.
 */
package app.login;

import android.text.TextUtils;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui.login.LogInActivity;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.util.AppUtils;
import org.json.JSONObject;

public final class LoginTask implements Runnable {

    public final LogInActivity activity;

    @Override
    public final void run() {
        if (!TextUtils.isEmpty(activity.email)) {
            try {
                InvoiceTable userData = CloudSync.findUserByEmail(activity.email);
                if (userData != null) {
                    String storedPassword = userData.getPassword();
                    // The typed password is compared with equals to the stored one; a null typed
                    // password throws, and the outer catch reports that as -1.
                    if (activity.password.equals(storedPassword)) {
                        final String cloudUserId = userData.getUserID();
                        if (!TextUtils.isEmpty(cloudUserId)) {
                            // In the binding branch, local rows are moved to the cloud id and a
                            // full sync runs before success is reported.
                            if (activity.bindEmail) {
                                // Must run before MyApplication.userId is overwritten, since it is
                                // passed the old id to find the rows to reassign.
                                activity.dbHelper.replaceUserId(
                                        MyApplication.userId, cloudUserId);
                                MyApplication.userId = cloudUserId;
                                MyApplication.userEmail = activity.email;
                                activity.prefs.edit()
                                        .putString("userID", cloudUserId)
                                        .commit();
                                activity.prefs.edit()
                                        .putString("email", activity.email)
                                        .commit();
                                LogInActivity.saveLoginData(activity, userData, cloudUserId);
                                MyApplication.loginState = 1;
                                long emailLoginTime = AppUtils.getNetworkTime();
                                try {
                                    // Pulls cloud data first, passing 0L and true. It then pushes
                                    // local pending data stamped with the login time, and saves
                                    // that same time as last_sync_time.
                                    SyncHelper.syncFromCloud(activity, activity.dbHelper,
                                            cloudUserId, 0L, true);
                                    SyncHelper.uploadPendingData(activity, activity.dbHelper,
                                            cloudUserId, emailLoginTime);
                                    activity.prefs.edit()
                                            .putLong("last_sync_time", emailLoginTime)
                                            .commit();
                                    activity.prefs.edit()
                                            .putBoolean("show_sign_dialog", false)
                                            .commit();
                                    activity.handler.sendEmptyMessage(2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    activity.handler.sendEmptyMessage(-1);
                                }
                            } else {
                                MyApplication.userId = cloudUserId;
                                MyApplication.userEmail = activity.email;
                                MyApplication.loginState = 1;
                                activity.prefs.edit()
                                        .putString("userID", cloudUserId)
                                        .commit();
                                activity.prefs.edit()
                                        .putString("email", activity.email)
                                        .commit();
                                activity.prefs.edit()
                                        .putBoolean("show_sign_dialog", false)
                                        .commit();
                                LogInActivity.saveLoginData(activity, userData, cloudUserId);
                                // If a company record exists for the account, its id becomes the
                                // selected company both in prefs and in MyApplication.
                                JSONObject companyData = activity.dbHelper.getCompanyInfo(cloudUserId);
                                if (companyData != null) {
                                    String companyId = companyData.optString("company_id");
                                    activity.prefs.edit()
                                            .putString("company_chose_id", companyId)
                                            .commit();
                                    MyApplication.companyId = companyId;
                                }
                                // Seeds the settings sync time only when none exists for the
                                // account, and default categories only when its data isn't loaded
                                // yet.
                                if (!activity.dbHelper.hasSyncTime(cloudUserId)) {
                                    activity.dbHelper.setSettingsSyncTime(
                                            cloudUserId, System.currentTimeMillis());
                                }
                                if (!activity.dbHelper.isDataLoaded(cloudUserId)) {
                                    activity.dbHelper.insertDefaultCategories(activity, cloudUserId);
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

    public LoginTask(LogInActivity activity) {
        this.activity = activity;
    }
}
