package app.settings;

import app.cloud.CloudSync;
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
            CloudSync.syncText(MyApplication.dataId, text, now);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
