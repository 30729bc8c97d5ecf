/*
 * Background job that calls CloudSync.syncSetting with a null value for the current user, stamped
 * with network time. Any failure is only printed.
 */
package app.settings.listeners;

import com.elnovel.invoice.MyApplication;

import cloud.CloudSync;
import app.util.AppUtils;

public final class DefaultSyncTask implements Runnable {

    @Override
    public final void run() {
        long updateTime = AppUtils.getNetworkTime();
        try {
            CloudSync.syncSetting(null, MyApplication.userId, updateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
