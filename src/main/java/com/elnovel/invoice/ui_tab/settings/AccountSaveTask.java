/*
 * Uploads one prepared payment-info JSON string for the current user to cloud sync, stamped with
 * network time, on whichever thread runs it; upload exceptions are printed and not rethrown.
 */
package com.elnovel.invoice.ui_tab.settings;

import com.elnovel.invoice.MyApplication;

import app.util.AppUtils;
import cloud.CloudSync;

public final class AccountSaveTask implements Runnable {

    /**
     * Already-serialized payment info, sent as given.
     */
    public final String json;

    public AccountSaveTask(String s) {
        this.json = s;
    }

    @Override
    public final void run() {
        // The timestamp is read before the try, so an exception here is not caught below.
        long networkTime = AppUtils.getNetworkTime();
        try {
            CloudSync.uploadPaymentInfo(MyApplication.userId, this.json, networkTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
