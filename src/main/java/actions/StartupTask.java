package actions;

import android.text.TextUtils;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import app.invoice.SyncHelper;
import app.util.AppUtils;
import cloud.CloudSync;

/**
 * The phone's sync when the main screen opens (the tablet repeats the same pass in SyncLoopTask):
 * checks that the cloud account still exists with the same password, pulls what changed since
 * five hours before the last sync, pushes local rows not yet uploaded, then asks the screen to
 * reload (message 0). A missing account sends 1, a changed password 2; both sign the user out.
 * Local-only users (login state 0) are not synced.
 */
public final class StartupTask implements Runnable {

    public final MainActivity activity;

    public StartupTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (MyApplication.loginState == 0 || TextUtils.isEmpty(MyApplication.userId)) {
            return;
        }
        boolean checked = false;
        try {
            InvoiceTable account = CloudSync.getInvoiceTable(MyApplication.userId);
            if (account == null) {
                activity.messageHandler.sendEmptyMessage(1);
                return;
            }
            String cloudPassword = account.getPassword();
            String password = activity.repository.getPassword(MyApplication.userId);
            if (!TextUtils.isEmpty(cloudPassword) && !TextUtils.isEmpty(password) && !cloudPassword.equals(password)) {
                activity.messageHandler.sendEmptyMessage(2);
                return;
            }
            checked = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (checked) {
            long syncTime = AppUtils.getNetworkTime();
            long lastTime = activity.preferences.getLong("last_sync_time", 0);
            try {
                SyncHelper.syncFromCloud(activity, activity.repository, MyApplication.userId, lastTime - 5 * 60 * 60 * 1000, false);
                SyncHelper.uploadPendingData(activity, activity.repository, MyApplication.userId, syncTime);
                activity.preferences.edit().putLong("last_sync_time", syncTime).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        activity.messageHandler.sendEmptyMessage(0);
    }
}
