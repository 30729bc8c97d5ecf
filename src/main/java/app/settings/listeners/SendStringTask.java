/*
 * Background job that passes its stored value to CloudSync.syncSetting for the current user,
 * stamped with network time. Failures are only printed.
 */
package app.settings.listeners;

import com.elnovel.invoice.MyApplication;

import cloud.CloudSync;
import app.util.AppUtils;

public final class SendStringTask implements Runnable {

    public final String value;

    public SendStringTask(String value) {
        this.value = value;
    }

    @Override
    public final void run() {
        long updateTime = AppUtils.getNetworkTime();
        try {
            CloudSync.syncSetting(value, MyApplication.userId, updateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
