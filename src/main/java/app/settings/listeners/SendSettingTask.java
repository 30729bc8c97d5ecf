/*
 * Background job that uploads its stored payment info string for the current user through
 * CloudSync.uploadPaymentInfo, stamped with network time. Failures are only printed.
 */
package app.settings.listeners;

import com.elnovel.invoice.MyApplication;

import cloud.CloudSync;
import app.util.AppUtils;

public final class SendSettingTask implements Runnable {

    public final String value;

    public SendSettingTask(String value) {
        this.value = value;
    }

    @Override
    public final void run() {
        long updateTime = AppUtils.getNetworkTime();
        try {
            CloudSync.uploadPaymentInfo(MyApplication.userId, value, updateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
