/*
 * Checks the email and password held by the login activity against the user record fetched from
 * the cloud, sets up the signed-in session, and reports the outcome as a message to the activity's
 * handler. Message 0 means the password did not match, 3 means no user was found, and -1 means an
 * exception. When email_binding is set, local data is moved to the fetched user id and synced both
 * ways before 2 is sent. Otherwise the fetched user's company, sync time and default categories
 * are prepared locally and 1 is sent.
 */
package app.login;

import android.text.TextUtils;
import android.util.Log;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.login.LogInActivityTab;

import org.json.JSONObject;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.util.AppUtils;

public final class LoginRunnable implements Runnable {
    public final LogInActivityTab activity;
    public LoginRunnable(LogInActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // An empty email sends no message, so the activity gets no reply.
        if (!TextUtils.isEmpty(activity.email)) {
            try {
                InvoiceTable table = CloudSync.findUserByEmail(activity.email);
                if (table != null) {
                    String password = table.getPassword();
                    // The entered password is compared as a plain string. A null activity.password
                    // throws here, and the outer catch sends -1.
                    if (activity.password.equals(password)) {
                        String userId = table.getUserID();
                        Log.e("login id", userId + " >>  " + MyApplication.userId+"   "+activity.email_binding);

                        // An empty user id after a matching password also sends no message.
                        if (!TextUtils.isEmpty(userId)) {
                            if (activity.email_binding) {
                                // Local rows are moved from the current user id to the fetched one
                                // before the global id is overwritten, because replaceUserId needs
                                // the old value.
                                activity.dbHelper.replaceUserId(MyApplication.userId, userId);
                                MyApplication.userId = userId;
                                MyApplication.userEmail = activity.email;
                                activity.preferences.edit().putString("userID", userId).commit();
                                activity.preferences.edit().putString("email", activity.email).commit();
                                LogInActivityTab.saveSyncedData(activity, table, userId);
                                MyApplication.loginState = 1;
                                // One network timestamp serves both as the upload time and as
                                // last_sync_time, so the stored time matches the sync just done.
                                final long nowTime = AppUtils.getNetworkTime();
                                try {
                                    SyncHelper.syncFromCloud(activity, activity.dbHelper, userId, 0L, true);
                                    SyncHelper.uploadPendingData(activity, activity.dbHelper, userId, nowTime);
                                    activity.preferences.edit().putLong("last_sync_time", nowTime).commit();
                                    activity.preferences.edit().putBoolean("show_sign_dialog", false).commit();
                                    activity.handler.sendEmptyMessage(2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    activity.handler.sendEmptyMessage(-1);
                                }
                            } else {
                                MyApplication.userId = userId;
                                MyApplication.userEmail = activity.email;
                                MyApplication.loginState = 1;
                                activity.preferences.edit().putString("userID", userId).commit();
                                activity.preferences.edit().putString("email", activity.email).commit();
                                activity.preferences.edit().putBoolean("show_sign_dialog", false).commit();

                                LogInActivityTab.saveSyncedData(activity, table, userId);

                                // If a local company record exists, its company_id becomes the
                                // chosen company for this session.
                                JSONObject chosen_company_id = activity.dbHelper.getCompanyInfo(userId);
                                if (chosen_company_id != null) {
                                    String temp = chosen_company_id.optString("company_id");
                                    activity.preferences.edit().putString("company_chose_id", temp).commit();
                                    MyApplication.companyId = temp;
                                }
                                if (!activity.dbHelper.hasSyncTime(userId))//如果本地数据库里还没有标志时间，就先加入一个
                                {
                                    long now = System.currentTimeMillis();
                                    activity.dbHelper.setSettingsSyncTime(userId, now);
                                }
                                // Default categories are inserted only when no data has been
                                // loaded yet for this user.
                                if (!activity.dbHelper.isDataLoaded(userId))
                                    activity.dbHelper.insertDefaultCategories(activity, userId);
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
