package com.elnovel.invoice.ui_tab.settings;

import com.elnovel.invoice.MyApplication;

import common.AppUtils;
import sync.CloudSync;

/**
 * Uploads payment JSON for the current sync user.
 */
public final class BankSaveRunnable implements Runnable {

    private final String text;

    public BankSaveRunnable(String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        // Uses network time, not device time, for the upload timestamp.
        long time = AppUtils.getNetworkTime();
        try {
            CloudSync.uploadPaymentInfo(MyApplication.syncUser, this.text, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
