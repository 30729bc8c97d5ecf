/*
 * Uploads the given payment info text for the current user to the cloud, stamped with network
 * time; upload failures are only logged.
 */
package app.settings;

import cloud.CloudSync;
import app.util.AppUtils;
import com.elnovel.invoice.MyApplication;

public final class SyncTimeTask implements Runnable {
    public final String text;

    public SyncTimeTask(final String text) {
        this.text = text;
    }

    @Override
    public void run() {
        final long now = AppUtils.getNetworkTime();

        try {
            // update cloud
            CloudSync.uploadPaymentInfo(MyApplication.userId, text, now);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
