/*
 * Background job that stores one key in the cloud for the current user: it reads the network time,
 * then passes the key, MyApplication.userEmail and that time to CloudSync.saveValue.
 */
package app.settings;

import cloud.CloudSync;
import app.util.AppUtils;
import com.elnovel.invoice.MyApplication;

public final class SaveRunnable implements Runnable {
    public final String key;

    public SaveRunnable(String key) {
        this.key = key;
    }

    @Override
    public final void run() {
        long oldTime = AppUtils.getNetworkTime();

        try {
            // Any exception is printed and dropped, so whoever runs this job gets no sign that the
            // save failed.
            CloudSync.saveValue(key, MyApplication.userEmail, oldTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
