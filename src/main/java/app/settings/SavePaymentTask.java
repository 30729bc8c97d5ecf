/*
 * Background upload of the payment JSON for MyApplication.userId, stamped with network time. Any
 * exception is printed and swallowed, so a failed upload leaves only the local copy written in
 * onDestroy.
 */
package app.settings;

import cloud.CloudSync;
import app.util.AppUtils;
import com.elnovel.invoice.MyApplication;

public final class SavePaymentTask implements Runnable {

    public final String payload;

    public SavePaymentTask(String payload) {
        this.payload = payload;
    }

    @Override
    public final void run() {
        long ts = AppUtils.getNetworkTime();
        try {
            CloudSync.uploadPaymentInfo(MyApplication.userId, payload, ts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
