/*
 * Background job that sends a setting string for the current user to CloudSync.syncSetting.
 * Network time is fetched before the try, so only exceptions from the sync call are caught and
 * printed.
 */
package app.settings;

import cloud.CloudSync;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;

public final class SaveSettingTask implements Runnable {

    public final String value;

    public SaveSettingTask(String value) {
        this.value = value;
    }

    @Override
    public void run() {
        long network = AppUtils.getNetworkTime();
        try {
            CloudSync.syncSetting(value, MyApplication.userId, network);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
