/*
 * Background job that passes a null setting value, the current user id and a network timestamp to
 * CloudSync.syncSetting, printing any exception thrown by the sync call.
 */
package app.settings;

import cloud.CloudSync;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;

public final class ClearSettingTask implements Runnable {

    @Override
    public void run() {
        long network = AppUtils.getNetworkTime();
        try {
            CloudSync.syncSetting(null, MyApplication.userId, network);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
