package com.elnovel.invoice.ui.settings;

import com.elnovel.invoice.MyApplication;

import app.util.AppUtils;

import cloud.CloudSync;

/**
 * Uploads a payment-info JSON string for the current user, stamped with the network time, on
 * whatever thread runs it.
 */
public final class SaveAccountTask implements Runnable {
    public final String json;

    @Override
    public final void run() {
        // The timestamp comes from the network time rather than the device clock used for the
        // local save.
        long networkTime = AppUtils.getNetworkTime();

        try {
            CloudSync.uploadPaymentInfo(MyApplication.userId, this.json, networkTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public SaveAccountTask(String json) {
        this.json = json;
    }
}
