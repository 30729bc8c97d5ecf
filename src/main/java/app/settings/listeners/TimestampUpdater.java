/*
 * Fetches network time and passes it, with key and the current user id, to
 * CloudSync.syncDiscountMarkup; any failure, including in the time lookup, is printed and dropped.
 */
package app.settings.listeners;

import com.elnovel.invoice.MyApplication;

import cloud.CloudSync;
import app.util.AppUtils;

public final class TimestampUpdater implements Runnable {
    public final String key;

    public TimestampUpdater(String key) {
        this.key = key;
    }

    @Override
    public final void run() {
        try {
            long time = AppUtils.getNetworkTime();
            CloudSync.syncDiscountMarkup(MyApplication.userId, key, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
