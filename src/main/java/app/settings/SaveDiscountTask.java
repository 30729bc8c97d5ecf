/*
 * Background job that uploads a discount JSON string for the current user through
 * CloudSync.syncDiscountMarkup. Network time is fetched inside the try, so its failures are
 * printed too.
 */
package app.settings;

import cloud.CloudSync;
import app.util.AppUtils;

import com.elnovel.invoice.MyApplication;

public final class SaveDiscountTask implements Runnable {

    public final String value;

    public SaveDiscountTask(String value) {
        this.value = value;
    }

    @Override
    public void run() {
        try {
            long network = AppUtils.getNetworkTime();
            CloudSync.syncDiscountMarkup(MyApplication.userId, value, network);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
