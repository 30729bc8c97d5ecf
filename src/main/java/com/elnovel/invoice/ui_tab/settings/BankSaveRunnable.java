/*
 * Uploads a payment-info text for the current user to the cloud, stamped with network time, on
 * whichever thread runs it; upload exceptions are printed and swallowed.
 */
package com.elnovel.invoice.ui_tab.settings;

import app.util.AppUtils;
import com.elnovel.invoice.MyApplication;

import cloud.CloudSync;

public final class BankSaveRunnable implements Runnable {

    private final String text;

    public BankSaveRunnable(String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        long time = AppUtils.getNetworkTime();
        try {
            CloudSync.uploadPaymentInfo(MyApplication.userId, this.text, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
