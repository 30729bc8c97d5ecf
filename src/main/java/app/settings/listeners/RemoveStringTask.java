/*
 * Background job that sends its stored value to CloudSync.saveValue for the current user, stamped
 * with network time. Exceptions are only printed, and a failed save is not retried here.
 */
package app.settings.listeners;

import com.elnovel.invoice.MyApplication;

import cloud.CloudSync;
import app.util.AppUtils;

public final class RemoveStringTask implements Runnable {

    public final String value;

    public RemoveStringTask(String value) {
        this.value = value;
    }

    @Override
    public final void run() {
        long updateTime = AppUtils.getNetworkTime();
        try {
            CloudSync.saveValue(value, MyApplication.userId, updateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
